package com.jalnorix.tech.core;

/**
 * What Unity's plug-ins see of the activity: a place to register for activity results.
 */
public interface UnityPluginFacade {

    <T extends PluginActivityResultProcessor> T registerActivityResultProcessor(Class<T> processorClass);
}
