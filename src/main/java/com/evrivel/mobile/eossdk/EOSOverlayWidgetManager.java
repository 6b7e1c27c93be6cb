package com.evrivel.mobile.eossdk;

import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The EOS Overlay Widget Manager class opens and closes overlay web browsers on the UI thread and routes javascript
 * callbacks between those browsers and the native EOS overlay code.
 */
public final class EOSOverlayWidgetManager {

    /**
     * The browsers currently opened, keyed by their overlay ID.
     */
    private final ConcurrentHashMap<EOSOverlayId, EOSOverlayBrowser> Browsers = new ConcurrentHashMap<>();

    /**
     * The ID number to be assigned when the next javascript callback to EOSSDK is made, to be used to identify the
     * callback to be executed later by EOSSDK.
     */
    private final AtomicLong NextJavascriptCallbackId = new AtomicLong();

    /**
     * For each javascript callback to EOSSDK, which webbrowser made it. Callbacks are sent as a ID number, and looked up
     * here to determine what instance and browser to return it to.
     */
    private final ConcurrentHashMap<Long, EOSOverlayId> CallbackBrowsers = new ConcurrentHashMap<>();

    /** Instantiates and registers a new web browser with the given display settings, replacing any open one with the same ID. */
    private EOSOverlayBrowser NewBrowser(EOSOverlayId id, String url, String cacheDir, EOSOverlayWebviewDisplaySettings displaySettings) {
        //the web browser that will be opened
        EOSOverlayBrowser browser;

        //does an overlay already exist? It should be closed if so
        if ((browser = FindBrowser(id)) != null) {
            // RegisterBrowser uses putIfAbsent, so the old browser must be closed and unregistered
            // first. If it stayed registered under the same ID, registering the replacement would
            // fail.
            EOSLog.Overlay.Warning(id + " EOSOverlayWidgetManager.NewBrowser, Received LoadURL request with browser already open. Closing existing browser, URL: " + EOSLog.Redact(url));
            browser.EndWebview(false);
            UnregisterBrowser(browser);
        }

        // Create a new overlay
        browser = new EOSOverlayBrowser(EOSSDK.GetActivity(), id, cacheDir, displaySettings);

        // Registration fails only when another browser already holds this ID. The new browser is
        // returned whether or not it was registered.
        if (!RegisterBrowser(browser, id)) {
            EOSLog.Overlay.Error(id + " EOSOverlayWidgetManager.NewBrowser, Failed to create new Browser");
        }

        return browser;
    }

    /** @return An open web browser with the given ID, null when there is no such web browser open. */
    public EOSOverlayBrowser FindBrowser(EOSOverlayId id) {
        // Returns null when no browser is registered under the ID. ConcurrentHashMap rejects null
        // keys, so a null id throws.
        return Browsers.get(id);
    }

    /** @return The display settings for a web browser of a certain ID, or null if none could be found. */
    public EOSOverlayWebviewDisplaySettings GetDisplaySettings(EOSOverlayId id) {
        EOSOverlayBrowser browser = FindBrowser(id);
        if (browser == null) {
            EOSLog.Overlay.Warning(id + " EOSOverlayWidgetManager.GetDisplaySettings, No such browser can be found");
            return null;
        }

        return browser.GetDisplaySettings();
    }

    /**
     * @return An ID to assign to a new Javascript callback to EOSSDK, which is for later identifying what
     * callback to execute.
     */
    public long GetNextJavascriptCallbackId() {
        // getAndIncrement returns the value before incrementing: the first call gives 0, the next
        // 1, and so on. Concurrent callers never receive the same value.
        return NextJavascriptCallbackId.getAndIncrement();
    }

    /** Delivers the result of a javascript callback to the browser that made it, on the UI thread. */
    public void InvokeJavascriptCallback(String WebMessage, long InstanceId, long CallbackId, boolean bTriggerEventListener) {
        // The lookups and delivery run later on the UI thread, so a browser can close between this
        // call and the task running.
        FutureTask<Boolean> task = new FutureTask<>(() -> {
            EOSOverlayId id;

            //determine if the callback belongs to an overlay
            if ((id = RetrieveOverlayIdForCallback(CallbackId)) == null) {
                // Retrieval removes the entry, so each callback ID is delivered at most once. A
                // repeated or unknown ID ends here.
                EOSLog.Overlay.Warning(EOSOverlayId.UnknownBrowserIdString(InstanceId) + "EOSOverlayWidgetManager.InvokeJavascriptCallback, No such callback can be found, CallbackId: " + CallbackId);
                return false;
            }

            //sanity check that the stored ID for the callback and the calling instance don't mismatched somehow
            if (id.InstanceId != InstanceId) {
                // The entry was already removed above, so a mismatched callback is dropped rather
                // than kept for a later caller.
                EOSLog.Overlay.Warning(EOSOverlayId.UnknownBrowserIdString(InstanceId) + "EOSOverlayWidgetManager.InvokeJavascriptCallback, Mismatch between stored InstanceId and calling InstanceId, Stored OverlayId: " + id + ", CallbackId: " + CallbackId);
                return false;
            }

            //the overlay should exist; the user opened it
            EOSOverlayBrowser Browser;
            // The overlay may have been closed after the callback was stored; in that case the
            // result is dropped.
            if ((Browser = FindBrowser(id)) == null) {
                EOSLog.Overlay.Warning(id + " EOSOverlayWidgetManager.InvokeJavascriptCallback, No such browser can be found");
                return false;
            }

            //trigger the event if the overlay was open
            return Browser.InvokeJavascriptCallback(WebMessage, CallbackId, bTriggerEventListener);
        });

        // Run the task on the UI thread
        EOSSDK.GetActivity().runOnUiThread(task);
    }

    /**
     * Loads a URL into a new instance of the overlay. If an instance is already open, it is closed and replaced by the
     * new one.
     */
    public void LoadURL(EOSOverlayId id, String url, String[] loadArguments, String identifierOverride, EOSOverlayWebviewDisplaySettings displaySettings) {
        // Handle a null display settings by creating a default instance
        if (displaySettings == null) {
            // Only the warning is issued here. The default is created below into a separate
            // variable because the lambda can capture only an effectively final value.
            EOSLog.Overlay.Warning(id + " EOSOverlayWidgetManager.LoadURL: no DisplaySettings, creating default ones instead");
        }

        // Store the reference for use in the task
        EOSOverlayWebviewDisplaySettings fDisplaySettings = (displaySettings == null) ? new EOSOverlayWebviewDisplaySettings() : displaySettings;

        // Define the load URL task
        FutureTask<Void> task = new FutureTask<>(() -> {
            // NewBrowser closes and replaces any browser already registered under this ID before
            // the URL is loaded.
            EOSOverlayBrowser browser = NewBrowser(id, url, identifierOverride, fDisplaySettings);
            browser.LoadURL(url, loadArguments, fDisplaySettings);
            return null;
        });

        // Run the load URL task on the UI thread
        EOSSDK.GetActivity().runOnUiThread(task);
    }

    /** Closes the overlay browser with the specified ID if it was open; only logs a warning if it was closed. */
    public void EndWebview(EOSOverlayId id, long overlayCloseMode) {
        // Define the end webview task
        FutureTask<Void> task = new FutureTask<>(() -> {
            // Fetch the web browser from the registry
            EOSOverlayBrowser browser = FindBrowser(id);
            // Ending an overlay that is not open only logs a warning.
            if (browser == null) {
                EOSLog.Overlay.Warning(id + " EOSOverlayWidgetManager.EndWebview, No such browser can be found");
                return null;
            }

            // End the web view interaction
            browser.EndWebview(false);
            // Unregistering happens after the webview has ended, so FindBrowser still returns the
            // browser until it has been closed.
            UnregisterBrowser(browser);
            return null;
        });

        // Run the EndWebview task on the UI thread
        EOSSDK.GetActivity().runOnUiThread(task);
    }

    /**
     * Evaluates an arbitrary javascript string for an overlay instance only if that instance is opened. The provided
     * string must be properly escaped for use within the webview as the data is not processed before being passed
     * forward.
     */
    public void EvaluateJS(EOSOverlayId id, long instanceId, String javascript) {
        // Define the evaluate JS task
        FutureTask<Boolean> task = new FutureTask<>(() -> {
            // Fetch the web browser from the registry
            EOSOverlayBrowser browser = FindBrowser(id);
            if (browser == null) {
                // instanceId is logged as the request ID so the failed evaluation can be matched
                // to its request.
                EOSLog.Overlay.Warning(id + " EOSOverlayWidgetManager.EvaluateJS, Eval JS Failed because no such browser can be found, RequestId: " + instanceId);
                return false;
            }

            // Evaluate the javascript in the web view
            return browser.EvaluateJS(instanceId, true, javascript);
        });

        // Run the EvaluateJS task on the UI thread
        EOSSDK.GetActivity().runOnUiThread(task);
    }

    /**
     * Reassigns the display settings of an overlay, if it's open. If it is not already open, the settings are ignored.
     */
    public boolean SetDisplaySettings(EOSOverlayId id, EOSOverlayWebviewDisplaySettings displaySettings) {
        // Handle a null display settings by creating a default instance
        if (displaySettings == null) {
            // Unlike the other operations, this runs on the caller's thread rather than being
            // posted to the UI thread.
            displaySettings = new EOSOverlayWebviewDisplaySettings();
            EOSLog.Overlay.Warning(id + " EOSOverlayWidgetManager.SetDisplaySettings: no DisplaySettings, creating default ones instead");
        }

        // Fetch the web browser from the registry
        EOSOverlayBrowser browser = FindBrowser(id);
        // Returns false when no browser is open, and the settings are discarded.
        if (browser == null) {
            EOSLog.Overlay.Warning(id + " EOSOverlayWidgetManager.SetDisplaySettings, No such browser can be found");
            return false;
        }

        browser.SetDisplaySettings(displaySettings);
        return true;
    }

    /**
     * Stores the ID of a newly in progress javascript callback to the EOSSDK, so that when it finishes it can be
     * delivered to the correct place.
     */
    public boolean StoreOverlayIdForCallback(EOSOverlayId id, long InstanceId) {
        // Returns false if the callback ID is already pending. In that case the existing mapping
        // is kept, not overwritten.
        return (CallbackBrowsers.putIfAbsent(InstanceId, id) == null);
    }

    /**
     * Retrieves the ID of a javascript callback to EOSSDK; this is triggered when the callback has finished and is being
     * delivered.
     */
    public EOSOverlayId RetrieveOverlayIdForCallback(long InstanceId) {
        // Removes the mapping, so this returns null for an unknown ID or one that was already
        // delivered.
        return CallbackBrowsers.remove(InstanceId);
    }

    /** Called when a new instance of the webview is opened and should be tracked by the manager. */
    public boolean RegisterBrowser(EOSOverlayBrowser Browser, EOSOverlayId id) {
        // Never replaces an existing entry; returns false when the ID is already taken.
        return (Browsers.putIfAbsent(id, Browser) == null);
    }

    /** Called when a new instance of the webview is closed and should be untracked by the manager. */
    public boolean UnregisterBrowser(EOSOverlayBrowser Browser) {
        // Removes by the browser's OverlayId key. Whatever browser is registered under that ID is
        // removed, even if it is a different instance.
        return (Browsers.remove(Browser.OverlayId) != null);
    }

    /**
     * Called when javascript in an overlay wants to execute a function in the native SDK.
     */
    public void OnExecuteJavascriptFunction(EOSOverlayId id, long instanceId, String function) {
        /* In order to handle the response, we store the overlay id for the callback ID in a map,
         * so the returning message can be routed back to the right browser */
        if (!StoreOverlayIdForCallback(id, instanceId)) {
            // new Exception() is used only to capture the current call stack for the log. The
            // native function is not called.
            EOSLog.Overlay.Error(id + " EOSOverlayWidgetManager.OnExecuteJavascriptFunction, StoreOverlayIdForCallback failed, CallbackId: " + instanceId + ", \n" + Log.getStackTraceString(new Exception()));
            return;
        }
        // The mapping is stored before this call, so a result delivered through
        // InvokeJavascriptCallback can find its browser.
        EOSOverlay.OnExecuteJavascriptFunction(id.InstanceId, id.BrowserId, function);
    }
}
