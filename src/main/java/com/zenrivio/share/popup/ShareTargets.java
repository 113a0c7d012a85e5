/*
 * Resolves the activities that accept ACTION_SEND for one MIME type and keeps an ordered,
 * size-limited list of share targets with their labels and icons. load() posts loadTask to a
 * background handler. The task builds a fresh list, publishes it through the volatile items field,
 * then sets the loaded flag and wakes any thread blocked in awaitLoaded(). Packages named in the
 * share_default_list resource come first, and maxItems caps the result. Until the first load
 * finishes, getItems() returns an empty list, so callers check isLoaded() or call awaitLoaded()
 * first.
 */
package com.zenrivio.share.popup;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.resources.share.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

final class ShareTargets {
    /**
     * One resolved activity: the component to target, plus the label and icon loaded from the
     * package manager.
     */
    public class ShareTarget {
        ComponentName component;
        String label;
        Drawable icon;
    }

    private Context appContext;
    /**
     * A value of zero or less turns off both the cap and the fallback to non-preferred targets.
     */
    private int maxItems = 0;
    private int totalResolved = 0;
    private String mimeType = "text/plain";
    /**
     * This object is both the ready flag and the monitor used for wait and notifyAll.
     */
    private AtomicBoolean loaded = new AtomicBoolean(false);
    private volatile List<ShareTarget> items = new ArrayList<ShareTarget>();
    private Runnable loadTask = new Runnable() {
        @Override
        public void run() {
            if (DebugLog.isLoggable("Thread_detect", Log.DEBUG)) {
                DebugLog.debug("Thread_detect", "DataLoader  name=" + Thread.currentThread().getName() + ";id=" + Thread.currentThread().getId());
            }
            List<ShareTarget> items = new ArrayList<ShareTarget>();
            // The flag is cleared at the start so that, during a reload, isLoaded() is false and
            // awaitLoaded() blocks until this run publishes.
            loaded.set(false);
            ArrayList<ShareTarget> resolved = new ArrayList<ShareTarget>();
            // Any exception while querying activities or loading labels and icons ends resolution
            // silently, and the targets collected so far are kept.
            try {
                PackageManager packageManager = appContext.getPackageManager();
                if (packageManager != null) {
                    Intent intent = new Intent(Intent.ACTION_SEND).setType(mimeType);
                    List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);

                    for (ResolveInfo resolveInfo : resolveInfos) {
                        ShareTarget shareTarget = new ShareTarget();
                        shareTarget.component = new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                        shareTarget.label = resolveInfo.loadLabel(packageManager).toString();
                        shareTarget.icon = resolveInfo.loadIcon(packageManager);
                        resolved.add(shareTarget);
                    }
                }
            } catch (Exception e) {}
            totalResolved = resolved.size();
            // Preferred packages come first, in the order of the default list.
            String[] pkgs = appContext.getResources().getStringArray(R.array.share_default_list);
            // For each preferred package, only the first matching target moves from resolved into
            // items and is removed, so it cannot be taken twice; preferred packages with no match
            // are skipped.
            for (String pkg : pkgs) {
                for (Iterator<ShareTarget> it = resolved.iterator(); it.hasNext(); ) {
                    ShareTarget target = it.next();
                    if (pkg.equals(target.component.getPackageName())) {
                        items.add(target);
                        it.remove();
                        break;
                    }
                }
            }
            // Example with maxItems 6: eight preferred matches give delta 2, and the list is cut
            // to six. Two matches give delta -4, but the list is not empty, so it stays at two. No
            // matches give delta -6, and up to six resolved targets are appended, with delta
            // rising by one per add until it reaches 0.
            if (maxItems > 0) {
                int delta = items.size() - maxItems;
                if (delta > 0) {
                    items = items.subList(0, maxItems);
                } else if (delta < 0 && items.size() == 0) {
                    // No preferred package found: fall back to the first resolved targets.
                    for (ShareTarget target : resolved) {
                        items.add(target);
                        ++delta;
                        if (delta >= 0) {
                            break;
                        }
                    }
                }
            }
            // The list is finished before this write and the flag is set after it, so a thread
            // that sees loaded as true reads the complete list.
            ShareTargets.this.items = items;
            loaded.set(true);
            // notifyAll needs the monitor of loaded; it wakes the waiters in awaitLoaded(), which
            // then recheck the flag.
            synchronized (loaded) {
                loaded.notifyAll();
            }
        }
    };

    ShareTargets(Context context, String mime) {
        appContext = context.getApplicationContext();
        mimeType = mime;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMaxItems(int max) {
        maxItems = max;
    }

    public List<ShareTarget> getItems() {
        return items;
    }

    /**
     * Blocks the calling thread until a load completes. The loop rechecks the flag after each
     * wake-up, and interruptions are swallowed, so the thread keeps waiting.
     */
    public void awaitLoaded() {
        synchronized (loaded) {
            while (!loaded.get()) {
                try {
                    this.loaded.wait();
                } catch (Exception e) {}
            }
        }
    }

    public boolean isLoaded() {
        return loaded.get();
    }

    /**
     * Each call posts another run of loadTask, whose result replaces the current list when the run
     * ends.
     */
    public void load() {
        BackgroundExecutors.getBackgroundHandler().post(loadTask);
    }
}
