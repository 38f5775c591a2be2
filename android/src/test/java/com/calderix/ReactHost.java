package com.calderix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** Plays the host's part, as React Native inside an app does: the app's launcher icon, the bridge's context, the module as its package hands it on, settle-once promises and the main looper. */
class ReactHost {
    final ReactApplicationContext context;
    final NativeAdapter module;

    ReactHost() {
        Application app = RuntimeEnvironment.getApplication();
        // A real bitmap is registered as the app icon before the module is built, so code that
        // reads the icon gets a drawable.
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(),
                new BitmapDrawable(app.getResources(), BitmapFactory.decodeStream(ReactHost.class.getResourceAsStream("ic_launcher.png"))));
        context = new ReactApplicationContext(app);
        // The module is built through the package, as the bridge does, so the package's module
        // list is exercised too.
        module = (NativeAdapter) new NativeAdapterPackage().createNativeModules(context).get(0);
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Runs the main looper a task at a time, calling afterEachTask after each, until done (60 s at most). */
    static void waitFor(BooleanSupplier done, Runnable afterEachTask) throws InterruptedException {
        // On timeout this returns without failing, so the caller's assertions report the stuck
        // download.
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Work from other threads posts to the main looper later, so an idle looper is polled
            // rather than treated as done.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
                afterEachTask.run();
            }
        }
    }

    /** Waits until the download's final (not ongoing) notification is posted, then for the unzips that it queued. */
    void waitForDownload(Runnable afterEachTask) throws InterruptedException {
        // Only the final notification lacks the ongoing flag, whether the download succeeded or
        // failed.
        waitFor(() -> notifications().stream().anyMatch(n -> (n.flags & Notification.FLAG_ONGOING_EVENT) == 0), afterEachTask);
        CountDownLatch unzipped = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks in order, so this latch counts down only after the unzips
        // queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(unzipped::countDown);
        waitFor(() -> unzipped.getCount() == 0, afterEachTask);
        // Runs whatever the unzips posted back to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A promise as the bridge hands it in: the first resolve or reject counts. */
    static class Result extends PromiseImpl {
        boolean settled;
        Object value;
        String code;

        Result() {
            // No bridge callbacks are given; resolve and reject are overridden, so these are never
            // reached.
            super(null, null);
        }

        @Override
        public void resolve(Object resolved) {
            if (!settled) {
                settled = true;
                value = resolved;
            }
        }

        @Override
        public void reject(String rejectCode, String message, Throwable throwable, WritableMap userInfo) {
            if (!settled) {
                settled = true;
                code = rejectCode;
                value = message;
            }
        }

        @Override
        public String toString() {
            return code == null ? "resolved " + value : "rejected " + code + ": " + value;
        }
    }
}
