package com.jalnorix.tech.core;

import android.app.Activity;
import android.content.Intent;

/**
 * A plug-in's handler of activity results, made once per class by the facade.
 */
public interface PluginActivityResultProcessor {

    /**
     * @return true when this processor claimed the result
     */
    boolean processResult(Activity activity, int requestCode, int resultCode, Intent data);
}
