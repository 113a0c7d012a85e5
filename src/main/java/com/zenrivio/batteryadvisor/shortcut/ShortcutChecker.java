package com.zenrivio.batteryadvisor.shortcut;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Asks the launcher's favorites provider whether a shortcut with the given title is already on the
 * home screen. A launcher without a readable provider counts as having none.
 */
public class ShortcutChecker {

    private static final String[] AUTHORITIES = {
            "com.android.launcher3.settings",
            "com.android.launcher2.settings",
            "com.android.launcher.settings"
    };

    public static boolean hasShortcut(Context context, String title) {
        ContentResolver resolver = context.getContentResolver();
        for (String authority : AUTHORITIES) {
            Cursor cursor = null;
            try {
                Uri uri = Uri.parse("content://" + authority + "/favorites?notify=true");
                cursor = resolver.query(uri, new String[]{"title"}, "title=?", new String[]{title}, null);
                if (cursor != null && cursor.getCount() > 0) {
                    return true;
                }
            } catch (Exception e) {
                // this launcher does not share its favorites
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return false;
    }
}
