/*
 * Decides when to offer a home-screen shortcut and installs one by sending a launcher install
 * broadcast. The decision state lives in the private preferences file "pre_short_cut" under three
 * keys: a boost counter, the time the prompt was last shown and a created flag. shouldShowShortcut
 * reads all three. Callers record progress through incrementBoostCount, setLastShownTime and
 * setShortcutCreated, because nothing else in this class updates those values. Installation runs
 * on a shared two-thread executor, and only after ShortcutChecker reports that no shortcut with
 * the same name exists.
 */
package com.zenrivio.batteryadvisor.shortcut;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public class ShortcutHelper {
    /**
     * Every call to addShortcutInBackground uses this executor, and its two worker threads let two
     * install requests run at once.
     */
    private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(2);

    /**
     * Returns true in two cases. On a first run, no shown time is stored (0) and the boost count
     * is exactly 2, so a count of 1 or 3 gives false. Later, a shown time exists, at least 60,000
     * ms (1000 * 60) have passed, and the created flag is still false. For example, a check at
     * shown time + 30,000 ms gives false.
     */
    public static boolean shouldShowShortcut(Context context) {
        long lastShownTime = getLastShownTime(context);
        long boostCount = getBoostCount(context);
        return lastShownTime == 0 && boostCount == 2 ||
                lastShownTime != 0 && System.currentTimeMillis() - lastShownTime >= 1000 * 60 && !isShortcutCreated(context);
    }

    /**
     * Reads the stored count and commits that value plus one; the read and the write are two
     * separate preference calls.
     */
    public static void incrementBoostCount(Context context) {
        long boostCount = getBoostCount(context);
        SharedPreferences sharedPreferences = context.getSharedPreferences("pre_short_cut", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("key_boost_count", ++boostCount);
        editor.commit();
    }

    public static long getBoostCount(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("pre_short_cut", Context.MODE_PRIVATE);
        return sharedPreferences.getLong("key_boost_count", 0);
    }

    /**
     * Returns 0 when nothing is stored, which shouldShowShortcut treats as never shown.
     */
    public static long getLastShownTime(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("pre_short_cut", Context.MODE_PRIVATE);
        return sharedPreferences.getLong("last_shown_time", 0);
    }

    public static void setLastShownTime(Context context, long time) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("pre_short_cut", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("last_shown_time", time);
        editor.commit();
    }

    /**
     * Stays false until setShortcutCreated runs; nothing in this class sets it back to false.
     */
    public static boolean isShortcutCreated(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("pre_short_cut", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("is_shortcut_created", false);
    }

    public static void setShortcutCreated(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("pre_short_cut", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("is_shortcut_created", true);
        editor.commit();
    }

    /**
     * for creating shortcuts
     *
     * @param shortcuts_name shortcuts' name
     * @param iconResId      shortcuts' icon
     * @param context        the context
     * @param intent         what the shortcuts will do
     */
    private static boolean createShortcut(String shortcuts_name, int iconResId, Context context, Intent intent) {
        // Sends an implicit broadcast with the launcher install-shortcut action; the "duplicate"
        // extra set to false asks the receiver not to add a second copy.
        Intent inShortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        inShortcut.putExtra("duplicate", false);
        inShortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcuts_name);

        // The icon is sent both as a decoded bitmap and as a resource reference, so the receiver
        // can use either form.
        Bitmap iconBmp = BitmapFactory.decodeResource(context.getResources(), iconResId);
        inShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, iconBmp);
        inShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, iconResId));
        inShortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.sendBroadcast(inShortcut);
        // Always reports success, because sending the broadcast gives no answer about whether the
        // launcher accepted it.
        return true;
    }

    public static void addShortcutInBackground(final String name, final int iconRes,
                                               final Intent intent, final Context context) {

        // The work runs off the caller's thread, so the ShortcutChecker lookup and the broadcast
        // happen later and the caller gets no result.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!ShortcutChecker.hasShortcut(context, name)) {
                    createShortcut(name, iconRes, context,intent);
                }
            }
        });
    }
}
