/*
 * Checks that ResourceIds' string id equals the generated R id and that the id resolves in the
 * resource table to the expected app name.
 */
package com.zenrivio.batteryoptimizer;

import static org.junit.Assert.assertEquals;

import com.zenrivio.resources.ResourceIds;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void generatedRAndResourceTableAgreeWithTheCodesIds() {
        assertEquals(ResourceIds.StringIds.app_name, R.string.app_name);
        assertEquals("Battery Optimizer", RuntimeEnvironment.getApplication().getString(ResourceIds.StringIds.app_name));
    }
}
