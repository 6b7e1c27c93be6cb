package com.jalnorix.tech.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Facade that routes activity results to the registered PluginActivityResultProcessor's.
 */

public class UnityPluginFacadeImpl implements Parcelable {

    /**
     * Parcel is needed to restore states of the activity if needed.
     */
    public static final String PARCEL_ID = "com.jalnorix.tech.core.UnityPluginFacadeImpl";
    /**
     * Required by Parcelable so the facade can be rebuilt from the activity's saved Bundle.
     */
    public static final Parcelable.Creator<UnityPluginFacadeImpl> CREATOR = new Parcelable.Creator<UnityPluginFacadeImpl>() {
        public UnityPluginFacadeImpl createFromParcel(Parcel parcel) {
            return new UnityPluginFacadeImpl(parcel);
        }

        public UnityPluginFacadeImpl[] newArray(int size) {
            return new UnityPluginFacadeImpl[size];
        }

    };
    /**
     * One processor instance per processor class
     */
    private ConcurrentHashMap<Class<? extends PluginActivityResultProcessor>, PluginActivityResultProcessor> mInstances = new ConcurrentHashMap<>();

    public UnityPluginFacadeImpl() {
    }

    /**
     * Processors are keyed again by their runtime class. Each must be a type Parcel.writeValue
     * accepts, such as Parcelable or Serializable, or writing fails.
     */
    private UnityPluginFacadeImpl(Parcel parcel) {
        ArrayList<PluginActivityResultProcessor> processors = new ArrayList<>();
        // The context class loader is used to resolve the processor classes while reading.
        parcel.readList(processors, Thread.currentThread().getContextClassLoader());

        for (PluginActivityResultProcessor processor : processors) {
            mInstances.put(processor.getClass(), processor);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ArrayList<PluginActivityResultProcessor> processors = new ArrayList<>(mInstances.size());
        processors.addAll(mInstances.values());

        dest.writeList(processors);
    }

    public boolean processActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

        // Stops at the first processor that claims the result. Map order is unspecified, so only
        // one processor should claim any request code.
        for (PluginActivityResultProcessor processorRequest : mInstances.values()) {
            if (processorRequest.processResult(activity, requestCode, resultCode, data)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The plugin will be stored here if it wasn't created before
     *
     * @param processorClass plugin
     * @param <T>            plugin type
     * @return the registered plugin, or null if it couldn't be created
     */
    public <T extends PluginActivityResultProcessor> T registerActivityResultProcessor(Class<T> processorClass) {
        if (processorClass == null) {
            throw new NullPointerException("processorClass shouldn't be empty");
        }

        //noinspection unchecked
        T instance = (T) mInstances.get(processorClass);
        if (instance == null) {
            try {
                // Needs an accessible no-argument constructor; if creation fails, null is returned
                // and nothing is stored.
                instance = processorClass.newInstance();

                // If another thread stored an instance first, that one is kept and this new object
                // is discarded.
                @SuppressWarnings("unchecked") T alreadyCreatedInstance = (T) mInstances.putIfAbsent(processorClass, instance);

                // unlikely, but just perform a double check
                if (alreadyCreatedInstance != null) {
                    instance = alreadyCreatedInstance;
                }
            } catch (InstantiationException | IllegalAccessException e) {
                // intentionally empty
                // if processor creation wasn't possible it is not registered
            }
        }

        return instance;
    }
}
