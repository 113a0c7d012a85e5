package com.zenrivio.batteryadvisor.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Looper;

import com.zenrivio.batteryoptimizer.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the system's part for the tests and the start example: resolves an intent through the
 * manifest, starts the screen it names, and keeps starting the screens the app starts until the
 * app rests, honouring a singleTask screen's launch mode. A screen whose class is not in the build
 * ends the flow.
 */
public final class Screens {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    /** The last intent the app started. */
    public Intent lastStarted;

    /** The system keeps a sticky battery state, which the splash's task reads. */
    public Screens() {
        if (app.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)) != null) {
            return;
        }
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    /** The launcher intent, as the home screen sends it. */
    public static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Opens the EULA screen as the splash does on a first run and taps its Accept, as a user does. */
    public static Screens acceptEula() {
        Screens screens = new Screens();
        Activity eula = screens.start(new Intent("com.zenrivio.batteryoptimizer.action.Eula")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        eula.findViewById(R.id.eula_accept).performClick();
        screens.settle();
        return screens;
    }

    /** Starts the intent and follows the app's flow; returns the screen in front. */
    public Activity start(Intent intent) {
        open(intent);
        return settle();
    }

    /** Runs the app's pending work and starts what it started, until it rests. */
    public Activity settle() {
        int quiet = 0;
        while (quiet < 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            dropFinished();
            if (next != null) {
                lastStarted = next;
            }
            if (next != null && open(next)) {
                quiet = 0;
            } else if (next == null) {
                quiet++;
            } else {
                break;
            }
        }
        return front();
    }

    /** The screen in front, or null when every screen has closed. */
    public Activity front() {
        dropFinished();
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The class the intent resolves to through the manifest, or null. */
    public String resolve(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent().getClassName();
        }
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        ActivityInfo activity = info == null ? null : info.activityInfo;
        return activity == null ? null : activity.name;
    }

    private boolean open(Intent intent) {
        String name = resolve(intent);
        Class<? extends Activity> cls;
        try {
            cls = name == null ? null : Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            cls = null;
        }
        if (cls == null) {
            System.out.println("start: " + intent.getAction() + " opens " + name + ", which is not in the build");
            return false;
        }
        ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (top != null && top.get().getClass() == cls
                && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            top.newIntent(intent);
            return true;
        }
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        for (int i = stack.size() - 1; i >= 0 && info != null
                && info.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK; i--) {
            // An open singleTask screen comes back: what stands above it finishes, it gets the intent.
            ActivityController<? extends Activity> open = stack.get(i);
            if (open.get().getClass() == cls) {
                while (stack.size() > i + 1) {
                    ActivityController<? extends Activity> above = stack.remove(stack.size() - 1);
                    above.get().finish();
                    if (above == top) {
                        above.pause().stop();
                    }
                    above.destroy();
                }
                (open == top ? open.pause() : open.restart()).newIntent(intent).resume();
                return true;
            }
        }
        if (top != null) {
            top.pause().stop();
        }
        stack.add(Robolectric.buildActivity(cls, intent).setup());
        return true;
    }

    private void dropFinished() {
        boolean frontGone = false;
        int frontIndex = stack.size() - 1;
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                if (i == frontIndex) {
                    c.pause().stop();
                    frontGone = true;
                }
                stack.remove(i);
                c.destroy();
            }
        }
        if (frontGone && !stack.isEmpty()) {
            stack.get(stack.size() - 1).restart().resume();
        }
    }
}
