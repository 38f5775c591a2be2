/*
 * Runs a manual session under Robolectric against a real items file. It downloads the named module
 * through makeModuleOffline, prints each new notification as the main looper advances, and lists
 * the files written. It then passes every item URL to initVideo, initInteractiveActivityUrl and
 * getFileBlobFromUrl and prints what each promise settled to. With -Dremove=true it deletes the
 * module's files and lists the folder again. Nothing is asserted; all results go to standard
 * output.
 */
package com.calderix;

import android.app.Notification;
import android.os.Bundle;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

/**
 * Does React Native's part: run with -Ditems=FILE (the download items JSON) -Dmodule=NAME [-Dremove=true].
 * Not run by a plain `mvn test`; see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeAdapterExample {
    /**
     * Notification lines already printed. Every notification is rescanned after each looper task,
     * so this keeps each distinct title, text and progress line to one print.
     */
    private final Set<String> shown = new HashSet<>();
    private ReactHost host;

    @Test
    public void run() throws Exception {
        // Property items must be set; without it Path.of receives null and the run fails before
        // any download starts.
        String json = Files.readString(Path.of(System.getProperty("items")));
        // An absent module name becomes empty, which is still passed as the module argument and
        // used as the prefix of the success message.
        String moduleName = System.getProperty("module", "");
        host = new ReactHost();
        NativeAdapter module = host.module;
        System.out.println("module: " + module.getName() + ", storage path: " + module.getStoragePath());

        // The first argument comes back through the success callback, so module Maths prints
        // "onSuccess: Maths is available offline".
        module.makeModuleOffline(moduleName + " is available offline", json, moduleName, 0, true,
                args -> System.out.println("onSuccess: " + args[0]),
                args -> System.out.println("onError: " + args[0]));
        printNotifications();
        // Blocks until a non-ongoing notification is posted and the queued unzips finish, printing
        // notifications after each main-looper task so intermediate progress shows.
        host.waitForDownload(this::printNotifications);
        printFiles();

        // The JSON is parsed again only to reach each item's URLs; each URL gets three fresh
        // promises, so one lookup's result cannot hide another's.
        for (DownloadItem item : new Gson().fromJson(json, DownloadItem[].class)) {
            for (String url : item.urls) {
                ReactHost.Result video = new ReactHost.Result();
                ReactHost.Result activity = new ReactHost.Result();
                ReactHost.Result blob = new ReactHost.Result();
                module.initVideo(url, video);
                module.initInteractiveActivityUrl(url, activity);
                module.getFileBlobFromUrl(url, blob);
                System.out.println(url + "\n  initVideo: " + video + "\n  initInteractiveActivityUrl: " + activity
                        + "\n  getFileBlobFromUrl: " + blob);
            }
        }

        // Boolean.getBoolean is true only when the system property remove equals "true", ignoring
        // case.
        if (Boolean.getBoolean("remove")) {
            ReactHost.Result removed = new ReactHost.Result();
            module.removeFiles(json, removed);
            System.out.println("removeFiles: " + removed);
            printFiles();
        }
    }

    private void printNotifications() {
        for (Notification n : host.notifications()) {
            Bundle extras = n.extras;
            String line = extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " | progress " + extras.getInt(Notification.EXTRA_PROGRESS) + "/" + extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            if (shown.add(line)) {
                System.out.println("notification: " + line);
            }
        }
    }

    private void printFiles() throws Exception {
        Path files = host.context.getFilesDir().toPath();
        System.out.println("files under " + files + ":");
        // Files.walk holds directory handles open until its stream closes, hence the
        // try-with-resources.
        try (var paths = Files.walk(files)) {
            paths.filter(Files::isRegularFile).forEach(p -> System.out.println("  " + files.relativize(p)));
        }
    }
}
