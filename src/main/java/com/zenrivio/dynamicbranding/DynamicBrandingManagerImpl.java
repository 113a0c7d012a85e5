/*
 * Keeps dynamic branding content in step with the installed product version. At startup it
 * compares the product version with the versions last applied for the main and secondary content.
 * When they differ, a run on a background executor downloads the content and applies its JSON
 * settings to the setting stores, keeping backups that can be replayed later. A single lock guards
 * brandingState and branding-id updates: requestBranding marks a run as processing, and
 * doDynamicBranding ends it as success or required and schedules a retry on the shared handler
 * after a failure. The download transactions get this object as their listener, so their events
 * are stored here first and then forwarded to the optional listener set by addChild.
 */
package com.zenrivio.dynamicbranding;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.config.SettingBatchWriter;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.framework.StatefulDelegate;
import com.zenrivio.inflater.Inflatable;
import com.zenrivio.inflater.XmlInflater;
import com.zenrivio.settings.ProductInfo;
import com.zenrivio.utils.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as a StatefulDelegate with an init phase and as the DynamicBrandingListener passed to
 * the transactions, so every public listener method here may run on the background thread that
 * performs the download.
 */
public class DynamicBrandingManagerImpl extends StatefulDelegate implements DynamicBrandingListener, XmlInflater.InflateListener<Inflatable> {
    /**
     * Context
     */
    private final Context appContext;

    /**
     * Optional downstream listener; addChild keeps only the last inflated child that implements
     * DynamicBrandingListener, and every forwarding method checks it for null first.
     */
    private DynamicBrandingListener listener;

    /**
     * Branding callback items
     */
    private final BrandingCallbackDispatcher pendingItems = new BrandingCallbackDispatcher();

    /**
     * Holds -1 until onInitialize, is then compared with the BRANDING_* constants, and is read and
     * written only while holding lock.
     */
    private int brandingState = -1;

    /**
     * Shared background handler used to post autoBrandingTask, both right after initialization and
     * as the delayed retry after a failed run.
     */
    private final Handler handler = BackgroundExecutors.getBackgroundHandler();

    /**
     * Posted to handler rather than run inline; doDynamicBranding removes any pending copy before
     * it starts, so a queued retry does not fire again once a run has begun.
     */
    private final Runnable autoBrandingTask = new Runnable() {
        @Override
        public void run() {
            if (DebugLog.isLoggable(BrandingConstants.Thread_detect, Log.DEBUG)) {
                DebugLog.debug(BrandingConstants.Thread_detect, "mAutomaticDynamicBranding name="+Thread.currentThread().getName()+";id="+Thread.currentThread().getId());
            }
            // A null callback means this only starts a run when one is needed; nobody is notified
            // through the dispatcher for this request.
            requestBranding((BrandingCallback)null);
        }
    };

    /**
     * Monitor for brandingState and for branding-id changes; notifyAll is called on it after each
     * state change so any thread waiting on it can recheck the state.
     */
    private final Object lock = new Object();

    /**
     * Constructs a <code>DynamicBrandingManagerImpl</code>
     *
     * @param context A context
     */
    public DynamicBrandingManagerImpl(Context context, AttributeSet attrs) {
        // Keeps the application context rather than the one passed in, so a long-lived manager
        // does not hold on to a short-lived context.
        this.appContext = context.getApplicationContext();
    }

    /**
     * Constructs a <code>DynamicBrandingManagerImpl</code>
     *
     * @param context A context
     */
    public DynamicBrandingManagerImpl(Context context) {
        this(context, null);
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.framework.StatefulDelegate#getKey()
     */
    @Override
    public String getKey() {
        // Key this delegate registers under with the framework.
        return "mfe.dynamic-branding";
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.framework.StatefulDelegate#onInitialize()
     */
    @Override
    public void onInitialize() {
        // The state is decided under lock and notifyAll is called before the lock is released, so
        // any waiting thread sees the decided state.
        synchronized(lock) {
            brandingState = -2;
            String curProdVer = ProductInfo.getString(appContext, BrandingConstants.BRANDING_PRODUCT_VERSION_NAME);
            // Both checks must pass to count as up to date: the stored content version equals the
            // product version, and either secondary branding is turned off (it counts as on when
            // unset) or the secondary version also matches. Example: product 2.1, content 2.1,
            // secondary on with version 2.0 leaves the state at -2.
            if (curProdVer.equals(BrandingConfigStore.getString(appContext, BrandingConstants.BRANDING_CONTENT_VERSION, null))
                    && (!BrandingConfigStore.getBoolean(appContext, BrandingConstants.secondary_branding, true)
                        || curProdVer.equals(BrandingConfigStore.getString(appContext, BrandingConstants.secondary_version, null)))) {
                brandingState = 0;
            }
            lock.notifyAll();
        }
        super.onInitialize();
        // The first automatic branding request; a failed one is retried by doDynamicBranding.
        if (BrandingConstants.BRANDING_REQUIRED == brandingState) {
            // Reads brandingState outside the lock; the post hands the work to the handler thread,
            // and autoBrandingTask then goes through requestBranding, which rechecks the state
            // under the lock.
            handler.post(autoBrandingTask);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.inflater.XmlInflater.InflateListener#addChild(java.lang.Object)
     */
    @Override
    public void addChild(Inflatable item) {
        // A child may be both a listener and a callback; both branches then apply, and the warning
        // is logged only when neither matched.
        boolean supported = false;
        if (item instanceof DynamicBrandingListener) {
            // Overwrites any earlier listener, so only the last such child receives forwarded
            // events.
            listener = (DynamicBrandingListener) item;
            supported = true;
        }

        // Assign callbacks
        if (item instanceof BrandingCallback) {
            supported = true;
            enqueueItem((BrandingCallback) item);
        }

        if (!supported) {
            if (DebugLog.isLoggable(BrandingConstants.LOG_TAG, Log.WARN)) {
                DebugLog.warn(BrandingConstants.LOG_TAG, "addItem() doens't support " + item.getClass());
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.inflater.XmlInflater.InflateListener#onChildrenDone()
     */
    @Override
    public void onChildrenDone() {
    }

    /**
     * Get current branding id
     *
     * @return Branding id; empty string if there is no branding.id
     */
    public String getBrandingId() {
        // Reads the id from the referrer store, with an empty string when no id has been saved;
        // checkInitialized runs first, which is also why setBrandingIdLocked and both fetch
        // methods depend on initialization.
        checkInitialized();
        return BrandingReferrerStore.getString(appContext, BrandingConstants.BRANDING_ID, "");
    }

    /**
     * Request branding
     *
     * @param callback The branding callback to be notified of the result
     */
    public void requestBranding(final BrandingCallback callback) {
        // Runs from autoBrandingTask with a null callback as well as from outside callers.
        checkInitialized();

        synchronized(lock) {
            if (callback != null) {
                // Tells the dispatcher about this callback under the lock; the flag is true
                // whenever the last known state is anything other than success.
                pendingItems.notifyListener(callback, BrandingConstants.BRANDING_SUCCESS != brandingState);
            }

            // The check and the switch to processing happen together under lock, so two concurrent
            // requests cannot both submit a run; later requests only register their callbacks
            // until the run sets the state again.
            if (BrandingConstants.BRANDING_REQUIRED == brandingState) {
                brandingState = BrandingConstants.BRANDING_PROCESSING;

                BackgroundExecutors.submit(new Runnable() {
                    @Override
                    public void run() {
                        if (DebugLog.isLoggable(BrandingConstants.Thread_detect, Log.DEBUG)) {
                            DebugLog.debug(BrandingConstants.Thread_detect, "DynamicBrandingManagerImpl name="+Thread.currentThread().getName()+";id="+Thread.currentThread().getId());
                        }
                        // Runs outside the lock on an executor thread; doDynamicBranding takes the
                        // lock itself only for its state-sensitive block.
                        doDynamicBranding();
                    }
                });
            }
        }
    }

    /**
     * Enqueue the branding callback item
     *
     * @param item The branding callback to be enqueued
     */
    public void enqueueItem(BrandingCallback item) {
        // Adds the callback to the dispatcher without changing state or starting a run; it takes
        // no lock, unlike requestBranding.
        pendingItems.addListener(item);
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.dynamicbranding.DynamicBrandingListener#onBrandingIdChanged(java.lang.String)
     */
    @Override
    public void onBrandingIdChanged(final String brandingId) {
        // The id is stored under lock, but the listener is called after the lock is released, so
        // downstream code never runs while this object holds it.
        boolean changed = false;

        // Uses no cleanup, so an id received during a download replaces the stored id without
        // clearing the referrer store, the applied versions or the downloaded files.
        synchronized(lock) {
            // Update the branding.id
            changed = setBrandingIdLocked(brandingId, false);
        }

        // Posting a branding-id-changed event
        if (changed && listener != null) {
            // Fires only when the stored id differed from the new one; setting the same id twice
            // gives one event.
            listener.onBrandingIdChanged(brandingId);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.dynamicbranding.DynamicBrandingListener#onSettingsChanged(java.util.Map)
     */
    @Override
    public void onSettingsChanged(Map<String, String> values) {
        // Pure pass-through; values are neither stored nor checked here.
        if (listener != null) {
            listener.onSettingsChanged(values);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.dynamicbranding.DynamicBrandingListener#onExtrasChanged(java.util.Map)
     */
    @Override
    public void onExtrasChanged(Map<String, Object> values) {
        if (listener != null) {
            listener.onExtrasChanged(values);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.dynamicbranding.DynamicBrandingListener#onConfigurationReceived(org.json.JSONObject, org.json.JSONObject)
     */
    @Override
    public void onConfigurationReceived(JSONObject json, JSONObject backup) {
        // Same three steps as provision and general info: apply json to the store named in config
        // (default legacy.config_manager), forward the event, then save the backup object to its
        // own file.
        if (DebugLog.isLoggable(BrandingConstants.LOG_TAG, Log.DEBUG)) {
            DebugLog.debug(BrandingConstants.LOG_TAG, "onReceiveConfiguration(): json = " + json);
        }

        // Write to property database
        storeSettings(appContext, json, BrandingConfigStore.getString(appContext, BrandingConstants.config_storage, "legacy.config_manager"), backup);

        // Forwarding the event
        if (listener != null) {
            listener.onConfigurationReceived(json, backup);
        }

        if (DebugLog.isLoggable(BrandingConstants.LOG_TAG, Log.DEBUG)) {
            DebugLog.debug(BrandingConstants.LOG_TAG, "onReceiveConfiguration(): backup = " + backup);
        }

        // Write to backup file
        try {
            // The backup object is the one handed to storeSettings; it is saved after the listener
            // runs and replaces any earlier file of the same name, and restoreBackups replays it
            // later.
            writeJsonFile(backup, new File(appContext.getFilesDir() + File.separator + BrandingConstants.CONFIG_BACKUP_FILE));
        }
        catch (Exception e) {
            // A failed backup write is logged and dropped; the settings already stored and the
            // event already forwarded stay in place.
            DebugLog.warnThrowable(BrandingConstants.LOG_TAG, "onReceiveConfiguration()", e);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.dynamicbranding.DynamicBrandingListener#onProvisionReceived(org.json.JSONObject, org.json.JSONObject)
     */
    @Override
    public void onProvisionReceived(JSONObject json, JSONObject backup) {
        // Looks up its storage tag under Keys.provision_storage with Keys.defaultStore as the
        // fallback, unlike the other two handlers, which fall back to the literal
        // legacy.config_manager.
        if (DebugLog.isLoggable(BrandingConstants.LOG_TAG, Log.DEBUG)) {
            DebugLog.debug(BrandingConstants.LOG_TAG, "onReceiveProvision(): json = " + json);
        }

        // Write to property database
        storeSettings(appContext, json, BrandingConfigStore.getString(appContext, BrandingConstants.Keys.provision_storage, BrandingConstants.Keys.defaultStore), backup);

        // Forwarding the event
        if (listener != null) {
            listener.onProvisionReceived(json, backup);
        }

        if (DebugLog.isLoggable(BrandingConstants.LOG_TAG, Log.DEBUG)) {
            DebugLog.debug(BrandingConstants.LOG_TAG, "onReceiveProvision(): backup = " + backup);
        }

        // Write to backup file
        try {
            // Writes the provision backup file, read back later by the provision step of
            // restoreBackups.
            writeJsonFile(backup, new File(appContext.getFilesDir() + File.separator + BrandingConstants.PROVISION_BACKUP_FILE));
        }
        catch (Exception e) {
            DebugLog.warnThrowable(BrandingConstants.LOG_TAG, "onReceiveProvision()", e);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.dynamicbranding.DynamicBrandingListener#onGeneralInfoReceived(org.json.JSONObject, org.json.JSONObject)
     */
    @Override
    public void onGeneralInfoReceived(JSONObject json, JSONObject backup) {
        // Looks up its storage tag under gen_storage, with legacy.config_manager when unset.
        if (DebugLog.isLoggable(BrandingConstants.LOG_TAG, Log.DEBUG)) {
            DebugLog.debug(BrandingConstants.LOG_TAG, "onReceiveGeneralInfo(): json = " + json);
        }

        // Write to property database
        storeSettings(appContext, json, BrandingConfigStore.getString(appContext, BrandingConstants.gen_storage, "legacy.config_manager"), backup);

        // Forwarding the event
        if (listener != null) {
            listener.onGeneralInfoReceived(json, backup);
        }

        if (DebugLog.isLoggable(BrandingConstants.LOG_TAG, Log.DEBUG)) {
            DebugLog.debug(BrandingConstants.LOG_TAG, "onReceiveGeneralInfo(): backup = " + backup);
        }

        // Write to backup file
        try {
            // Writes the general info backup file that restoreBackups replays with the gen_storage
            // tag.
            writeJsonFile(backup, new File(appContext.getFilesDir() + File.separator + BrandingConstants.GENERAL_BACKUP_FILE));
        }
        catch (Exception e) {
            DebugLog.warnThrowable(BrandingConstants.LOG_TAG, "onReceiveGeneralInfo()", e);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.dynamicbranding.DynamicBrandingListener#onBrandingDirectoryLoaded(java.lang.String)
     */
    @Override
    public void onBrandingDirectoryLoaded(String path) {
        // Restore any previous setting
        restoreBackups();

        // restoreBackups runs first, so values written from an earlier download are reverted and
        // their backup files deleted before the new files are applied.
        for (File file : new File(path).listFiles()) {
            // Matching is on the lowercased name with Locale.US, so names like CONFIG.JSON and
            // config.json match alike and the result does not change with the device language.
            String fileLowerCase = file.getName().toLowerCase(Locale.US);
            // Each file has its own try block, so one unreadable or malformed file is logged and
            // skipped while the others are still applied.
            try {
                if (BrandingConstants.CONFIG_INFO_FILE.equals(fileLowerCase)) {
                    // A fresh empty backup object is passed each time, and the handler then saves
                    // it as this type's new backup file.
                    onConfigurationReceived(readJsonFile(file), new JSONObject());
                }
                else if (BrandingConstants.PROVISION_INFO_FILE.equals(fileLowerCase)) {
                    onProvisionReceived(readJsonFile(file), new JSONObject());
                }
                else if (BrandingConstants.GENERAL_INFO_FILE.equals(fileLowerCase)) {
                    onGeneralInfoReceived(readJsonFile(file), new JSONObject());
                }
            }
            catch (Exception e) {
                if (DebugLog.isLoggable(BrandingConstants.LOG_TAG, Log.WARN)) {
                    DebugLog.warnThrowable(BrandingConstants.LOG_TAG, "Handling content: " + fileLowerCase, e);
                }
            }
        }

        // Forwarded only after all matching files are applied, so the listener sees the stores
        // already updated.
        if (listener != null) {
            listener.onBrandingDirectoryLoaded(path);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.dynamicbranding.DynamicBrandingListener#onSettingsUpdated(java.util.Map)
     */
    @Override
    public void onSettingsUpdated(Map<String, String> values) {
        if (listener != null) {
            listener.onSettingsUpdated(values);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.dynamicbranding.DynamicBrandingListener#onExtrasUpdated(java.util.Map)
     */
    @Override
    public void onExtrasUpdated(Map<String, Object> values) {
        if (listener != null) {
            listener.onExtrasUpdated(values);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.dynamicbranding.DynamicBrandingListener#onBrandingDirectoryChanged(java.lang.String)
     */
    @Override
    public void onBrandingDirectoryChanged(String path) {
        if (listener != null) {
            listener.onBrandingDirectoryChanged(path);
        }
    }

    /**
     * Runs on an executor thread after requestBranding set the state to processing; it fetches the
     * main content, then the secondary content when allowed, sets the final state and, on failure,
     * schedules a retry.
     */
    private final void doDynamicBranding() {
        DebugLog.debug(BrandingConstants.LOG_TAG, "doDynamicBranding() started.");

        // Remove all branding request
        handler.removeCallbacks(autoBrandingTask);

        // Notify the callback that we've started
        pendingItems.onStart();

        // Fetch the content
        int result = fetchBrandingContent();

        // Reports the main fetch result, which is also 0 when the content for this product version
        // was already applied and nothing was downloaded.
        pendingItems.onProgress(result);

        // The secondary fetch runs only after a main result of 0 and while secondary branding is
        // on (on when unset); its result replaces result, so the final state and retry depend on
        // the last step that ran.
        if (0 == result && BrandingConfigStore.getBoolean(appContext, BrandingConstants.secondary_branding, true)) {
            // Do secondary branding if enabled
            result = fetchSecondaryContent();
            // Called with the secondary fetch's result code, which may be non-zero.
            pendingItems.onSuccess(result);
        }

        // State-sensitive block
        boolean changed = false;
        // The id reset, the finish report and the state change share one lock hold, so no other
        // thread sees the state between them.
        synchronized(lock) {
            // Result 5 clears the existing branding-id and its related settings
            if (5 == result) {
                // Clears the id with cleanup, which also wipes the referrer store, blanks both
                // applied versions and deletes the downloaded files; changed is true only if an id
                // was stored before.
                changed = setBrandingIdLocked("", true);
            }

            // Callbacks learn the final code before brandingState leaves processing.
            pendingItems.onFinish(result);

            // Done with the dynamic branding
            brandingState = (0 == result) ? BrandingConstants.BRANDING_SUCCESS : BrandingConstants.BRANDING_REQUIRED;
            // Wakes threads waiting on lock now that the run has a final state.
            lock.notifyAll();
        }

        // Fired outside the lock, like onBrandingIdChanged, and only when the stored id really
        // changed.
        if (changed && listener != null) {
            listener.onBrandingIdChanged("");
        }

        // Any non-zero result leaves the state as required and posts autoBrandingTask after a
        // delay; the next run only starts through requestBranding, which checks that state.
        if (0 != result) {
            // Re-try branding if failed
            int delay = BrandingConfigStore.getInt(appContext, BrandingConstants.Keys.retry_interval, BrandingConstants.RETRY_INTERVAL);
            // Values below the minimum are raised to it, so a stored 0 or negative interval cannot
            // make the retry loop spin.
            if (delay < BrandingConstants.MIN_RETRY_INTERVAL) {
                delay = BrandingConstants.MIN_RETRY_INTERVAL;
            }
            // The interval is in seconds and postDelayed takes milliseconds: 30 becomes 30000 ms.
            // The long literal makes the multiplication run in long, so a large stored int does
            // not overflow.
            handler.postDelayed(autoBrandingTask, delay * 1000L);
        }

        DebugLog.debug(BrandingConstants.LOG_TAG, "doDynamicBranding() finished.");
    }

    /**
     * Fetch the branding content
     *
     * @return Error code
     */
    private final int fetchBrandingContent() {
        // Stays 0 when the stored content version already equals the product version, so skipping
        // the download counts as success.
        int rv = 0;

        String productVer = ProductInfo.getString(appContext, BrandingConstants.BRANDING_PRODUCT_VERSION_NAME);
        // The stored value may be null when nothing was applied yet; equals then returns false and
        // a download runs.
        if (!productVer.equals(BrandingConfigStore.getString(appContext, BrandingConstants.BRANDING_CONTENT_VERSION, null))) {
            // Current branding transformation
            String brandingId = getBrandingId();
            // Partner key from the referrer store, with an empty string when none was saved.
            String rkey = BrandingReferrerStore.getString(appContext, BrandingConstants.BRANDING_PARTNER_KEY, "");
            String brandingServer = BrandingConfigStore.getString(appContext, BrandingConstants.BRANDING_BRANDING_URL, BrandingConstants.DEFAULT_BRANDING_URL);
            String brandingDownloadDir = BrandingConfigStore.getString(appContext, BrandingConstants.BRANDING_DOWNLOAD_DIR, BrandingConstants.DEFAULT_BRANDING_DIR);
            // Downloads go under the app's private files directory, in the subdirectory named in
            // config; clearBrandingFiles deletes this same path.
            String brandingFilePath = appContext.getFilesDir().getAbsolutePath() + File.separator + brandingDownloadDir;

            // Passing this makes this object the transaction's listener, so the branding id and
            // download events it raises arrive at onBrandingIdReceived and
            // onInstallConfigDownloaded below.
            InstallConfigTransaction get = new InstallConfigTransaction(appContext, brandingServer, brandingId, brandingFilePath, rkey, this);
            rv = get.execute();
            // The version is recorded only on success, so a failed run tries the download again on
            // the next request.
            if (0 == rv) {
                // Update the applied product version on success
                BrandingConfigStore.putString(appContext, BrandingConstants.BRANDING_CONTENT_VERSION, productVer);
            }
        }

        return rv;
    }

    /**
     * Fetch the secondary content
     *
     * @return Error code
     */
    private final int fetchSecondaryContent() {
        // Mirrors fetchBrandingContent, but tracks the secondary version and uses the secondary
        // URL and directory keys.
        int rv = 0;

        String productVer = ProductInfo.getString(appContext, BrandingConstants.BRANDING_PRODUCT_VERSION_NAME);
        String curProdVer = BrandingConfigStore.getString(appContext, BrandingConstants.secondary_version, null);
        // A null stored version means nothing was applied yet and leads to a download.
        if (!productVer.equals(curProdVer)) {
            // Current branding transformation
            String brandingId = getBrandingId();
            String rkey = BrandingReferrerStore.getString(appContext, BrandingConstants.BRANDING_PARTNER_KEY, "");
            String brandingServer = BrandingConfigStore.getString(appContext, BrandingConstants.secondary_url, BrandingConstants.DEFAULT_RESOURCE_URL);
            String brandingDownloadDir = BrandingConfigStore.getString(appContext, BrandingConstants.secondary_dir, BrandingConstants.DEFAULT_RESOURCE_DIR);
            String brandingFilePath = appContext.getFilesDir().getAbsolutePath() + File.separator + brandingDownloadDir;

            // Events from this transaction also come back here; onProductBrandingDownloaded only
            // forwards the directory, it does not apply settings.
            ProductBrandingTransaction get = new ProductBrandingTransaction(appContext, brandingServer, brandingId, brandingFilePath, rkey, this);
            rv = get.execute();
            // Records the version only when the transaction returns 0.
            if (0 == rv) {
                // Update the applied secondary product version on success
                BrandingConfigStore.putString(appContext, BrandingConstants.secondary_version, productVer);
            }
        }

        return rv;
    }

    /**
     * Set branding id to database and cleanup existing data
     *
     * @param brandingId The branding id
     * @param cleanup Whether to cleanup existing data
     * @return True if branding id is changed
     */
    private final boolean setBrandingIdLocked(String brandingId, boolean cleanup) {
        // Callers must hold lock, because brandingState is changed and lock.notifyAll is called
        // here.
        if (DebugLog.isLoggable(BrandingConstants.LOG_TAG, Log.DEBUG)) {
            DebugLog.debug(BrandingConstants.LOG_TAG, "setBrandingIdLocked(" + brandingId + ", " + cleanup + ")");
        }

        boolean changed = false;
        // getBrandingId turns a missing id into an empty string, so clearing when no id exists
        // gives false and nothing is changed.
        if (!brandingId.equals(getBrandingId())) {
            changed = true;

            // The referrer store is cleared before the new id is written; in the other order the
            // clear would also erase the id just saved.
            if (cleanup) {
                // Clear all existing shared preferences and files
                BrandingReferrerStore.clear(appContext);
            }

            // Update branding. id
            BrandingReferrerStore.putString(appContext, BrandingConstants.BRANDING_ID, brandingId);

            // Blanking both applied versions means they no longer record the current product
            // version, so the next run downloads both contents again.
            if (cleanup) {
                // Clear any progress
                BrandingConfigStore.putString(appContext, BrandingConstants.BRANDING_CONTENT_VERSION, "");
                BrandingConfigStore.putString(appContext, BrandingConstants.secondary_version, "");
                clearBrandingFiles();
            }

            // Reset the status so dynamic branding will be triggered
            if (BrandingConstants.BRANDING_PROCESSING != brandingState) {
                // Skipped while a run is in progress, because doDynamicBranding sets the final
                // state itself at the end of that run.
                brandingState = BrandingConstants.BRANDING_REQUIRED;
                lock.notifyAll();
            }
        }

        return changed;
    }

    /**
     * Clear the downloaded branding files
     */
    private final void clearBrandingFiles() {
        // Both directories are resolved against the app's private files directory, the same base
        // the fetch methods download into.
        String filesDir = appContext.getFilesDir().getAbsolutePath() + File.separator;
        // Restore the previous setting first
        restoreBackups();

        // Then clear all branding files
        String brandingDir = BrandingConfigStore.getString(appContext, BrandingConstants.BRANDING_DOWNLOAD_DIR, BrandingConstants.DEFAULT_BRANDING_DIR);
        // Uses the same config key and default as fetchBrandingContent, so it removes the
        // directory that run downloaded into.
        FileUtils.deleteRecursively(new File(filesDir + brandingDir));

        // Deletes the secondary content directory, resolved as in fetchSecondaryContent.
        String productDir = BrandingConfigStore.getString(appContext, BrandingConstants.secondary_dir, BrandingConstants.DEFAULT_RESOURCE_DIR);
        FileUtils.deleteRecursively(new File(filesDir + productDir));
    }

    /**
     * Restore the backups
     */
    private final void restoreBackups() {
        // Replays the three backup files, each with its own store tag, and deletes each file
        // afterwards even if its restore failed, so a broken backup is not retried.
        String filesDir = appContext.getFilesDir().getAbsolutePath() + File.separator;

        // Read out the configuration backup
        File backup = new File(filesDir + BrandingConstants.CONFIG_BACKUP_FILE);
        // isFile is false when no backup was ever written, so that type is skipped.
        if (backup.isFile()) {
            try {
                // Restore all data to configuration
                JSONObject json = readJsonFile(backup);
                String storeTag = BrandingConfigStore.getString(appContext, BrandingConstants.config_storage, "legacy.config_manager");
                if (DebugLog.isLoggable(BrandingConstants.LOG_TAG, Log.DEBUG)) {
                    DebugLog.debug(BrandingConstants.LOG_TAG, "restoreDynamicBrandingSettings(): confi = " + json);
                }
                // Passes a null backup, so replaying a backup does not produce a new one.
                storeSettings(appContext, json, storeTag, null);
            }
            catch (Exception e) {
                DebugLog.warnThrowable(BrandingConstants.LOG_TAG, "restoring configurations", e);
            }

            // Delete the backup content
            backup.delete();
        }

        // Read out the provision backup
        backup = new File(filesDir + BrandingConstants.PROVISION_BACKUP_FILE);
        // Uses the same tag lookup as onProvisionReceived so the values go back into the store
        // they were written to.
        if (backup.isFile()) {
            try {
                // Restore all data to provision
                JSONObject json = readJsonFile(backup);
                // Provision tag lookup, with Keys.defaultStore when unset.
                String storeTag = BrandingConfigStore.getString(appContext, BrandingConstants.Keys.provision_storage, BrandingConstants.Keys.defaultStore);
                if (DebugLog.isLoggable(BrandingConstants.LOG_TAG, Log.DEBUG)) {
                    DebugLog.debug(BrandingConstants.LOG_TAG, "restoreDynamicBrandingSettings(): provision = " + json);
                }
                storeSettings(appContext, json, storeTag, null);
            }
            catch (Exception e) {
                DebugLog.warnThrowable(BrandingConstants.LOG_TAG, "restoring provision", e);
            }

            // Delete the backup content
            backup.delete();
        }

        // Read out the general info backup
        backup = new File(filesDir + BrandingConstants.GENERAL_BACKUP_FILE);
        // The general info backup is handled last, in the same way as the other two.
        if (backup.isFile()) {
            try {
                // Restore all data to general info
                JSONObject json = readJsonFile(backup);
                // General info tag lookup, falling back to legacy.config_manager.
                String storeTag = BrandingConfigStore.getString(appContext, BrandingConstants.gen_storage, "legacy.config_manager");
                if (DebugLog.isLoggable(BrandingConstants.LOG_TAG, Log.DEBUG)) {
                    DebugLog.debug(BrandingConstants.LOG_TAG, "restoreDynamicBrandingSettings(): gen = " + json);
                }
                storeSettings(appContext, json, storeTag, null);
            }
            catch (Exception e) {
                DebugLog.warnThrowable(BrandingConstants.LOG_TAG, "restoring general info", e);
            }

            // Delete the backup content
            backup.delete();
        }
    }

    /**
     * Write json to SharedPreference
     */
    private final static void storeSettings(Context ctx, JSONObject json, String storeTag, JSONObject backup) {
        // Values pass through a batch writer for the given store tag, and backup goes to the
        // writer together with json.
        SettingBatchWriter writer = new SettingBatchWriter(ctx);
        writer.writeJson(json, storeTag, backup);
        // The writes are committed only by this flush.
        writer.flush();
    }

    /**
     * Read the JSON data from file
     * @param file
     * @return JSON object
     * @throws IOException
     * @throws JSONException
     */
    private final static JSONObject readJsonFile(File file) throws IOException, JSONException {
        // Reads only the first line of the file and parses from its first brace, so text before
        // the brace on that line is skipped; an empty file gives an empty JSONObject.
        JSONObject json = null;
        FileInputStream fis = new FileInputStream(file);
        BufferedReader r = null;
        try {
            // UTF-8 is named explicitly, so decoding does not depend on the platform default
            // charset.
            r = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
            String data = r.readLine();
            json = null != data ? new JSONObject(data.substring(data.indexOf("{"))) : new JSONObject();
        }
        finally {
            // Closing the reader also closes fis; if building the reader failed, fis is closed
            // directly so the file handle is not leaked.
            if (null != r)
                r.close();
            else
                fis.close();
        }

        return json;
    }

    /**
     * Write the JSON data to file
     * @param json
     * @param file
     * @throws IOException
     */
    private final static void writeJsonFile(JSONObject json, File file) throws IOException {
        // FileOutputStream truncates an existing file, so each call replaces the previous backup
        // rather than appending.
        FileOutputStream fos = new FileOutputStream(file);
        BufferedWriter w = null;
        try {
            // UTF-8 matches the charset readJsonFile uses for reading.
            w = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
            // Written as a single line, which is what readJsonFile expects since it reads just one
            // line.
            w.write(json.toString());
        }
        finally {
            // Closing the writer flushes the buffered text to fos and closes it; otherwise fos is
            // closed directly.
            if (null != w)
                w.close();
            else
                fos.close();
        }
    }

    /**
     * Forwards the request headers to the listener, which may add to the map; with no listener it
     * is left unchanged.
     */
    @Override
    public void addInstallConfigHeaders(Map<String, String> headers) {
        if (listener != null) {
            listener.addInstallConfigHeaders(headers);
        }
    }

    /**
     * Forwards the request parameters in the same way as the headers.
     */
    @Override
    public void addInstallConfigParams(Map<String, Object> params) {
        if (listener != null) {
            listener.addInstallConfigParams(params);
        }
    }

    /**
     * Same forwarding for the product branding headers.
     */
    @Override
    public void addProductBrandingHeaders(Map<String, String> headers) {
        if (listener != null) {
            listener.addProductBrandingHeaders(headers);
        }
    }

    /**
     * Same forwarding for the product branding parameters.
     */
    @Override
    public void addProductBrandingParams(Map<String, Object> params) {
        if (listener != null) {
            listener.addProductBrandingParams(params);
        }
    }

    /**
     * A received id goes through onBrandingIdChanged, so it is stored without cleanup and
     * forwarded only if it differs.
     */
    @Override
    public void onBrandingIdReceived(String brandingId) {
        onBrandingIdChanged(brandingId);
    }

    /**
     * A finished install config download restores the old backups and then applies the JSON files
     * found in that directory.
     */
    @Override
    public void onInstallConfigDownloaded(String brandingDir) {
        onBrandingDirectoryLoaded(brandingDir);
    }

    /**
     * The product branding directory is only forwarded; no files are read here.
     */
    @Override
    public void onProductBrandingDownloaded(String brandingDir) {
        onBrandingDirectoryChanged(brandingDir);
    }
}
