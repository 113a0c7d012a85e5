/*
 * Lists the non-system apps that register receivers for the boot-completed or user-present
 * broadcasts and reports whether each may start in the background. Each app's default state is
 * merged with user choices stored in the "user-autostart" SharedPreferences, keyed by package
 * name. enable() and disable() write those same keys, so a later getAutoStartApps() reflects them.
 * A single shared instance holds the application context.
 */
package com.zenrivio.autostart;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.zenrivio.utils.SystemUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 后台启动的事件管理
 * 
 */
public class AutoStartManager {

    private static AutoStartManager instance;
    private Context context;

    /**
     * The context argument is used only when the instance is first created; later calls return the
     * same instance whatever they pass.
     */
    public static AutoStartManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AutoStartManager.class) {
                if (instance == null) {
                    instance = new AutoStartManager(context);
                }
            }
        }
        return instance;
    }

    private AutoStartManager(Context context) {
        if (context != null) {
            // Holding the application context keeps the singleton from retaining a shorter-lived
            // caller context; a null context leaves the field null.
            this.context = context.getApplicationContext();
        }
    }

    /**
     * 获取所有可以后台启动的应用。
     * 
     * @return 后台启动的应用名称、包名与是否启用状态映射
     */
    public Map<String, AutoStartInfo> getAutoStartApps() {
        if (context == null) {
            return null;
        }

        Map<String, AutoStartInfo> autoStartList = new HashMap<String, AutoStartInfo>();

        // 先从本地读出用户设置
        SharedPreferences sp = context.getSharedPreferences(
                "user-autostart",
                Context.MODE_PRIVATE);
        // Maps package names to the stored choices written by setAutoStart.
        Map<String, ?> selections = sp.getAll();

        PackageManager packageManager = context.getPackageManager();

        Intent broadcastIntent = new Intent();

        // One Intent is reused and only its action changes between the two queries.
        broadcastIntent.setAction(Intent.ACTION_BOOT_COMPLETED);
        collectReceivers(packageManager, broadcastIntent, autoStartList,
                selections);
        // An app found in the first query is not added again, so its entry keeps the data from its
        // first receiver.
        broadcastIntent.setAction(Intent.ACTION_USER_PRESENT);
        collectReceivers(packageManager, broadcastIntent, autoStartList,
                selections);
        return autoStartList;
    }

    private void collectReceivers(
            PackageManager packageManager,
            Intent intent,
            Map<String, AutoStartInfo> autoStartList,
            Map<String, ?> selections) {

        // Including disabled components means apps whose receivers are turned off are still
        // listed.
        List<ResolveInfo> receives = packageManager.queryBroadcastReceivers(
                intent,
                PackageManager.GET_DISABLED_COMPONENTS);

        for (ResolveInfo res : receives) {
            ActivityInfo activityInfo = res.activityInfo;

            // Entries without receiver info, with an empty package or class name, or belonging to
            // system apps are skipped.
            if (activityInfo != null
                    && !TextUtils.isEmpty(activityInfo.applicationInfo.packageName)
                    && !TextUtils.isEmpty(activityInfo.name)
                    && !SystemUtils.isSystemApp(context, activityInfo.applicationInfo.packageName)) {

                if (!autoStartList
                        .containsKey(activityInfo.applicationInfo.packageName)) {
                    AutoStartInfo autoStartInfo = new AutoStartInfo();
                    autoStartInfo.packageName = activityInfo.applicationInfo.packageName;
                    autoStartInfo.label = String.valueOf(activityInfo.applicationInfo
                            .loadLabel(packageManager));
                    // The default is true only when bit 0x200000 of the application flags is
                    // clear.
                    autoStartInfo.defaultEnabled = (activityInfo.applicationInfo.flags & 0x200000) == 0;
                    autoStartInfo.enabled = autoStartInfo.defaultEnabled;
                    if (selections != null
                            && selections
                                    .containsKey(activityInfo.applicationInfo.packageName)) {
                        try {
                            // A stored choice overrides the default; a value that cannot be read
                            // as a Boolean is ignored and the default stays.
                            autoStartInfo.enabled = (Boolean) selections
                                    .get(activityInfo.applicationInfo.packageName);
                        } catch (Exception e) {

                        }
                    }

                    autoStartList.put(activityInfo.applicationInfo.packageName,
                            autoStartInfo);
                }
            }
        }
    }

    public void enable(String packageName) {
        setAutoStart(packageName, true);
    }

    public void disable(String packageName) {
        // The app is force-stopped before the false choice is recorded.
        SystemUtils.forceStopApp(context, packageName);
        setAutoStart(packageName, false);
    }

    private void setAutoStart(String packageName, boolean isStart) {
        SharedPreferences sp = context.getSharedPreferences(
                "user-autostart",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(packageName, isStart);
        // commit() writes synchronously, so the choice is on disk before this returns.
        editor.commit();
    }
}
