/*
 * Gives three NotificationLogProvider content URIs short shared names, as implicitly public static
 * final interface constants.
 */
package com.zenrivio.notifyassist.datastore.database;

import android.net.Uri;

import com.zenrivio.notifyassist.datastore.NotificationLogProvider;

public interface NotificationUris {
    Uri primaryUri = NotificationLogProvider.BUCKET_ID_URI;

    Uri secondaryUri = NotificationLogProvider.PRIVATE_CONTACT_URI;

    Uri tertiaryUri = NotificationLogProvider.MOVE_BY_APP_URI;
}
