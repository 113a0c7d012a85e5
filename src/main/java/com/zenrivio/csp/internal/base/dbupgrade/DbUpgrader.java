/*
 * Prepares the local database at startup. initialize runs an integrity check on the existing
 * csp.db, then the upgrade step, then a registration lookup, then starts CspManager and records a
 * first setup time. The upgrade step moves the database aside to csptemp.db and checks that path
 * with CspManager.isWhitelisted; on acceptance the temp file is deleted, otherwise it is renamed
 * back. The static dbReady flag and timestamp field hold shared state that isUpgradePending and
 * recordSetupTime read.
 */
package com.zenrivio.csp.internal.base.dbupgrade;

import android.content.Context;

import com.zenrivio.csp.event.CspModuleImpl;
import com.zenrivio.csp.internal.base.CspManager;
import com.zenrivio.csp.internal.base.database.CspDatabase;
import com.zenrivio.csp.internal.base.database.DatabaseHelper;
import com.zenrivio.csp.internal.base.enrollment.upload.CdcPropertyStore;
import com.zenrivio.debug.DebugLog;

import java.io.File;

/**
 * Db Upgradation class
 * <p>
 * If the SDK was upgraded, the existing "csp.db" is renamed to "csptemp.db"
 * and the upgrade is run from it. On success "csptemp.db" is deleted,
 * otherwise "csptemp.db" is renamed back to "csp.db".
 */
public class DbUpgrader {
    private static final String logTag = DbUpgrader.class.getSimpleName();

    /**
     * Set only by initialize from CspManager.start; while false, isUpgradePending returns false.
     */
    public static boolean dbReady = false;

    /**
     * Empty until setTimestamp is called; recordSetupTime stores whatever value is here at that
     * moment.
     */
    public static String timestamp = "";

    /**
     * The file steps run before CspManager.start, and the setup time is recorded after it; the
     * start result is both stored in dbReady and returned.
     */
    public static boolean initialize(Context ctx) {
        checkDbIntegrity(ctx);
        upgradeDatabase(ctx);
        verifyStoredKey(ctx);

        dbReady = CspManager.getInstance(ctx).start();
        //Set dbsetup time
        recordSetupTime(ctx);
        return dbReady;
    }

    /**
     * Reads the environment from EnvConfig and asks CspManager whether it is registered for that
     * environment.
     */
    private static boolean verifyStoredKey(Context ctx) {

        String env_p = EnvConfig.getEnv(ctx);
        return CspManager.getInstance(ctx).isRegistered(env_p);
    }

    /**
     * Runs only when csp.db exists in the database directory; exceptions from open or verify are
     * logged and swallowed, and release runs in every case.
     */
    private static void checkDbIntegrity(Context ctx) {
        DebugLog.debug(logTag, "performDBIntegrityCheck() called");
        File dbFile = ctx.getDatabasePath("csp.db");
        if (FileUtils.fileExists(ctx, dbFile)) {
            CspDatabase db = new CspDatabase();
            try {
                db.open(ctx);
                synchronized (DbUpgrader.class) {
                    db.verifyIntegrity(ctx);
                }

            } catch (Exception e) {
                DebugLog.error(logTag, "Exception during DB integrity check : " + e.getMessage());
            } finally {
                db.release();
            }
        }
    }

    /**
     * There are two sources: csp.db in the database directory when the SDK version changed, or
     * csp.db in the files directory. Either way the data ends up at csptemp.db, and dbPath names
     * where to restore it. If neither applies, both paths stay null and only the current version
     * is stored.
     */
    private static void upgradeDatabase(Context ctx) {
        String dbPath = null;
        String tempDbPath = null;
        File oldDb = ctx.getFileStreamPath("csp.db");
        File dbFile = ctx.getDatabasePath("csp.db");
        // preparation for upgradation
        if (FileUtils.fileExists(ctx, dbFile)) {
            // SDK upgraded
            if (SdkVersionStore.isSdkUpgraded(ctx)) {
                dbPath = dbFile.getAbsolutePath();
                // For example, .../databases/csp.db becomes .../databases/csptemp.db; replace
                // changes every occurrence of "csp.db" in the path.
                tempDbPath = dbPath.replace("csp.db",
                                            "csptemp.db");
                FileUtils.renameFile(dbPath, tempDbPath);
            }
        } else if (FileUtils.fileExists(ctx, oldDb)) {
            // The temp path comes from createTempDb, so it lies in the database directory, and
            // dbPath is derived from it; a failed upgrade therefore restores into the database
            // directory, not the files directory.
            tempDbPath = createTempDb(ctx);
            dbPath = tempDbPath.replace("csptemp.db",
                                        "csp.db");
            FileUtils.renameFile(oldDb.getAbsolutePath(), tempDbPath);

        }

        // Start DB upgration
        if (dbPath != null && tempDbPath != null) {
            DebugLog.info(logTag, "New Version Detected");
            // The version and dbupgrade_time are written only when commitUpgrade returns true.
            if (commitUpgrade(ctx, dbPath, tempDbPath)) {
                SdkVersionStore.setStoredSdkVersion(ctx, getVersionCode(ctx));
                CdcPropertyStore propertyStore = new CdcPropertyStore(ctx);
                propertyStore.setValue("dbupgrade_time", String.valueOf(CspClock.getCurrentUnixSeconds()));
            }
        } else {
            SdkVersionStore.setStoredSdkVersion(ctx, getVersionCode(ctx));

        }

    }

    private static String createTempDb(Context ctx) {
        DatabaseHelper.createDatabase(ctx, "csptemp.db", new String[]{ "CREATE TABLE tb_servicediscovery(appid TEXT, routing_params TEXT, sdjson TEXT, ttl TEXT);" } );
        File tempFile = ctx.getDatabasePath("csptemp.db");
        String tempDbPath = tempFile.getAbsolutePath();
        // Only the path is kept; the file itself is deleted
        tempFile.delete();
        return tempDbPath;
    }

    /**
     * Returns true only when the temp path is whitelisted and its delete succeeds; on rejection,
     * the file is renamed back to dbPath and false is returned.
     */
    private static boolean commitUpgrade(Context ctx, String dbPath, String tempDbPath) {
        boolean upgraded = false;
        CspManager cspManager = CspManager.getInstance(ctx);
        if (cspManager.isWhitelisted(tempDbPath)) {
            DebugLog.info(logTag, "DB Upgraded successfully");
            upgraded = FileUtils.deleteFile(tempDbPath);
        } else {
            DebugLog.info(logTag, "DB Upgradation fails, so renaming back");
            FileUtils.renameFile(tempDbPath, dbPath);
        }
        return upgraded;
    }

    /**
     * True only after a successful initialize, with csp.db present and the SDK version matching
     * the stored one.
     */
    public static boolean isUpgradePending(Context ctx) {

        File dbFile = ctx.getDatabasePath("csp.db");
        return (dbReady && FileUtils.fileExists(ctx, dbFile) && !SdkVersionStore
                .isSdkUpgraded(ctx));
    }

    public static int getVersionCode(Context applicationContext) {
        int versionCode = -1;
        try {
            String[] version_split = getVersionName().split("\\.");
            versionCode = (Integer.valueOf(version_split[0]) * 1000);
            versionCode += (Integer.valueOf(version_split[1]) * 100);
            versionCode += (Integer.valueOf(version_split[2]) * 10);
            versionCode += (Integer.valueOf(version_split[3]) * 1);
        }catch (Exception e){
            DebugLog.error("Constants", "Exception while forming version code for version name " + getVersionName() + ":"
                    + e.getMessage());
            versionCode = -1;
        }
        return versionCode;
    }


    public static String getVersionName() {
        return CspModuleImpl.INSTANCE.getVersion();
    }

    public static boolean isValidValue(String key) {

        // Accepts lengths 1 to 64.
        if(key == null || key.isEmpty() || key.length() > 64){
            return false;
        }
        return  true;
    }

    /**
     * Writes dbsetup_time only when open succeeds and no non-empty value is stored yet, so the
     * first recorded value persists; release runs even if open fails.
     */
    public static void recordSetupTime(Context context){
        CspDatabase cspDB = new CspDatabase();
        try {
        if (cspDB.open(context)) {
            CdcPropertyStore cdcPropertyStore = new CdcPropertyStore(context);
            String dbsetup_time = cdcPropertyStore.getValue("dbsetup_time");
            if (dbsetup_time==null||dbsetup_time.isEmpty())
                cdcPropertyStore.setValue("dbsetup_time",
                        getTimestamp());
        }
        } finally {
            cspDB.release();
        }
    }

    public static String getTimestamp() {
        return timestamp;
    }

    public static void setTimestamp(String timestamp) {
        DbUpgrader.timestamp = timestamp;
    }
}
