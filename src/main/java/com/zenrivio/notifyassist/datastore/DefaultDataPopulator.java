package com.zenrivio.notifyassist.datastore;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.zenrivio.notifyassist.datastore.database.NotificationDbHelper;
import com.zenrivio.notifyassist.datastore.model.ConfigEntry;
import com.zenrivio.notifyassist.datastore.model.Label;
import com.zenrivio.notifyassist.datastore.model.RankedItem;
import com.zenrivio.notifyassist.setup.LabelFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Logic to populate the database with sensible default data when
 * the tables are empty.
 */
public class DefaultDataPopulator {

    /**
     * Invoke the following operations
     * <ul>
     * <li>Add all the installed app to the database</li>
     * <li>Add default buckets</li>
     * <li>Add default labels for each bucket</li>
     * <li>Move some known apps to the Hidden bucket</li>
     * </ul>
     *
     * @param context
     */
    public void populateDefaults(Context context) {

        NotificationDbHelper database = NotificationDbHelper.getInstance(context);
        long count = database.countSupportedApps();

        if (count <= 0) {

            addInstalledApps(database, context);
        }

        count = database.countBuckets();

        if (count <= 0) {

            addDefaultBuckets(database);
        }

        count = database.countLabels();

        if (count <= 0) {

            addLabels(database, context);
        }

        addHiddenApps(database, context);
    }

    /**
     * Move known apps to the Hidden bucket.
     *
     * @param database
     * @param context
     */
    private void addHiddenApps(NotificationDbHelper database, Context context) {

        Set<Integer> appIds = new HashSet<Integer>();

        String[] appPackages = new String[]{
                "com.outfit7.mytalkingtomfree",
                "net.peakgames.amy"
        };

        for (String pkg : appPackages) {

            ConfigEntry appInfo = database.getSupportedAppByPackage(pkg);

            if (appInfo != null && appInfo.getId() != -1) {

                appIds.add(appInfo.getId());

            }
        }

        HashMap<String, RankedItem> bucketMap = database.getBuckets();

        if (bucketMap != null) {

            RankedItem rankedItem = bucketMap.get("Hidden");
            database.moveAppsToBucket(appIds, rankedItem.getRank());
        }
    }

    /**
     * Add all the installed app to the database
     *
     * @param database
     * @param context
     */
    private void addInstalledApps(NotificationDbHelper database, Context context) {

        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        List<String> appLabels = new ArrayList<String>();

        for (ApplicationInfo app : installedApps) {
            if (app == null) {
                continue;
            }
            appLabels.add(pm.getApplicationLabel(app).toString());
        }

        appLabels.add("Android Telecom");
        // sort labels alphabetically
        Collections.sort(appLabels, String.CASE_INSENSITIVE_ORDER);

        // app array
        ApplicationInfo[] installedAppsArray = new ApplicationInfo[appLabels.size()];

        for (ApplicationInfo app : installedApps) {

            if (app == null) {
                continue;
            }

            int index = appLabels.indexOf(pm.getApplicationLabel(app).toString());

            if (index >= 0 && index < installedAppsArray.length) {

                installedAppsArray[index] = app;
                // taken: an app of the same label finds the next one
                appLabels.set(index, null);
            }
        }

        Set<Integer> appsSystem = new HashSet<Integer>();
        for (ApplicationInfo app : installedAppsArray) {

            if (app == null) {
                continue;
            }

            String appPackage = app.packageName;
            String appLabel = pm.getApplicationLabel(app).toString();

            if (appPackage != null && appLabel != null && appPackage.length() != 0 && appLabel.length() != 0) {

                ConfigEntry appDetails = new ConfigEntry(appLabel, appPackage, true);
                long newAppId = database.insertSupportedApp(appDetails);

                if (newAppId != -1) {
                    appsSystem.add((int) newAppId);
                }
            }
        }

        // add server telecom as well
        ConfigEntry app = new ConfigEntry("Android Server Telecom", "com.android.server.telecom", true);
        long newAppId = database.insertSupportedApp(app);

        if (newAppId != -1) {
            appsSystem.add((int) newAppId);
            // move the collected apps to bucket -1
            database.moveAppsToBucket(appsSystem, -1);
        }
    }

    /**
     * add default buckets
     *
     * @param database
     */
    private void addDefaultBuckets(NotificationDbHelper database) {

        List<RankedItem> ranks = LabelFactory.getStatuses();

        for (RankedItem item : ranks) {

            database.insertBucket(item);
        }
    }

    /**
     * add default lables for each bucket
     *
     * @param database
     * @param context
     */
    private void addLabels(NotificationDbHelper database, Context context) {

        HashMap<Integer, List<Label>> labelMap = LabelFactory.getLabelsByStatus(context);

        if (labelMap == null) {
            return;
        }

        for (int rank : labelMap.keySet()) {

            List<Label> labels = labelMap.get(rank);

            for (Label label : labels) {
                database.insertLabel(label);
            }
        }
    }
}
