/*
 * Runs the data counter end to end. A fake app is installed with a uid and INTERNET, the mobile
 * network is connected and the SIM is ready, and UidTrafficStats serves that uid's byte counters.
 * After the EULA is accepted, the test waits until TrafficMonitor is tracking, raises the counters
 * and sends a shutdown broadcast. It then polls the DAO for today's row and checks it against the
 * growth since the first reading.
 */
package com.zenrivio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.zenrivio.batteryadvisor.activity.Screens;
import com.zenrivio.data.db.BeanDataUsed;
import com.zenrivio.data.db.DataUsageDao;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;

/**
 * Counting: once the EULA is accepted the licensed DMComponent starts TrafficMonitor, which reads
 * per-uid traffic and stores it per day; the app was not in front, so it all counts as background.
 */
@RunWith(RobolectricTestRunner.class)
// Its own sandbox (instrumentedPackages), so the app's singletons start fresh as in a new process.
@Config(shadows = DataCountingTest.UidTrafficStats.class, instrumentedPackages = "com.zenrivio.data.db")
public class DataCountingTest {

    /** Robolectric's TrafficStats shadow with per-uid counters the test sets. */
    @Implements(TrafficStats.class)
    public static class UidTrafficStats extends ShadowTrafficStats {
        /**
         * Index 0 holds received bytes and index 1 sent bytes. A uid with no entry reads 0. The
         * map is static because the shadowed methods are static.
         */
        static final Map<Integer, long[]> uidBytes = new HashMap<>();

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return uidBytes.containsKey(uid) ? uidBytes.get(uid)[0] : 0;
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return uidBytes.containsKey(uid) ? uidBytes.get(uid)[1] : 0;
        }
    }

    @Test
    public void appTrafficIsStoredAsTheDaysUsageWhenTheDeviceShutsDown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        installApp(app, "com.example.video", 10077);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        // The baseline is set before tracking starts, so only later growth should be counted.
        UidTrafficStats.uidBytes.put(10077, new long[] {1000, 1000});

        Screens.acceptEula();
        waitFor(() -> com.zenrivio.data.sdk.TrafficMonitor.getInstance(app).isTracking());
        // Growth of 151000 - 1000 = 150000 received and 51000 - 1000 = 50000 sent, which sums to
        // the 200000 of background use asserted below.
        UidTrafficStats.uidBytes.put(10077, new long[] {151000, 51000});
        // The shutdown broadcast is what makes the counted traffic get stored, so the row is
        // looked for after it.
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));

        String today = LocalDate.now().toString();
        DataUsageDao dao = new DataUsageDao(app);
        // Storing happens after the broadcast, so the DAO is polled until the app's row for today
        // appears.
        waitFor(() -> !find(dao.queryByDateRange(today, today), "com.example.video").isEmpty());
        BeanDataUsed row = find(dao.queryByDateRange(today, today), "com.example.video").get(0);
        assertEquals(150000, row.getMobiRx());
        assertEquals(50000, row.getMobiTx());
        assertEquals(200000, row.getMobiBg());
        assertEquals(0, row.getMobiFg());
    }

    /**
     * Installs a package with the given uid, so the traffic shadow's counters belong to it, with
     * INTERNET requested and marked granted.
     */
    static void installApp(Application app, String pkg, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        info.requestedPermissions = new String[] {Manifest.permission.INTERNET};
        info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Filters in place with removeIf and returns the same list, so the list passed in must be
     * mutable and is changed.
     */
    static List<BeanDataUsed> find(List<BeanDataUsed> rows, String pkg) {
        rows.removeIf(r -> !pkg.equals(r.getPkgName()));
        return rows;
    }

    interface Check { boolean ok() throws Exception; }

    /**
     * Up to 200 tries, each idling the main looper and sleeping 50 ms, about 10 s. check runs once
     * more after the loop, and that last result decides the "timed out" assertion.
     */
    static void waitFor(Check check) throws Exception {
        for (int i = 0; i < 200 && !check.ok(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", check.ok());
    }
}
