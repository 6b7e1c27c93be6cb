/*
 * Base activity that keeps the screen immersive on every resume and routes activity results to a
 * UnityPluginFacadeImpl. The facade is created lazily by the first registerActivityResultProcessor
 * call, parcelled in onSaveInstanceState and restored in onRestoreInstanceState, so registered
 * processors survive activity recreation. onActivityResult offers each result to the facade first,
 * and calls the superclass only when no facade exists or no processor consumes the result.
 */
package com.jalnorix.tech.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class CoreActivity extends Activity implements UnityPluginFacade {

    private UnityPluginFacadeImpl mUnityPluginFacade;

    @Override
    protected void onResume()
    {
        super.onResume();
        View decorView = findViewById(android.R.id.content);
        // Sticky immersive mode lets a swipe show the hidden bars briefly before they hide again
        // on their own.
        int ui_flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        ui_flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        ui_flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(ui_flags);
    }

    @Override
    public <T extends PluginActivityResultProcessor> T registerActivityResultProcessor(Class<T> processorClass) {
        if (mUnityPluginFacade == null) {
            mUnityPluginFacade = new UnityPluginFacadeImpl();
        }
        return mUnityPluginFacade.registerActivityResultProcessor(processorClass);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mUnityPluginFacade != null) {
            outState.putParcelable(UnityPluginFacadeImpl.PARCEL_ID, mUnityPluginFacade);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        UnityPluginFacadeImpl facadeImpl = savedInstanceState.getParcelable(UnityPluginFacadeImpl.PARCEL_ID);

        if (facadeImpl != null) {
            mUnityPluginFacade = facadeImpl;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mUnityPluginFacade == null || !mUnityPluginFacade.processActivityResult(this, requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
