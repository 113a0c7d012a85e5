package com.zenrivio.android.configurations.core.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zenrivio.android.configurations.core.ConfigurationHolder;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The sources the JSON lists (Firebase, priority 2, then Leanplum) answer in priority order;
 * a key no source holds comes from the JSON's own values.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigSourcesTest {

    @Test
    public void theHigherPriorityAnswersAndAMissingKeyFallsThrough() {
        // What a Firebase fetch would have brought: a value for a key that Leanplum holds too.
        Map<String, Object> firebase = new HashMap<>();
        firebase.put("notificationTitleOfJunk", "Clear the junk");
        FirebaseRemoteConfig.getInstance().setDefaults(firebase);

        ConfigRepository repository = ConfigurationHolder.getRepository();
        assertEquals("Clear the junk", repository.getString("notificationTitleOfJunk"));
        assertEquals("Hate a slow device?", repository.getString("notificationTitleOfMemory"));
        assertEquals(3, repository.getLong("fb_ads_max_count"));
        assertEquals(-999999, repository.getLong("no_such_key"));
    }

    /** A stored default config that lists no sources counts as synced, so waiting callbacks run. */
    @Test
    public void aStoredConfigWithoutSourcesCountsAsSynced() {
        ConfigurationHolder.getPreferences().putString("firebase_default_config", "{\"fb_ads_max_count\":3}");
        ConfigRepository repository = new ConfigRepository(RuntimeEnvironment.getApplication());
        repository.init(RuntimeEnvironment.getApplication());
        assertTrue(repository.getConfigManager().isSyncCompleted());
    }
}
