package com.obterio.app;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, with Robolectric standing in for Android: starts the services that the
 * commands name as `am startservice` would (one instance per class, created once), runs each
 * service that the app starts in turn until nothing is left, and prints every local broadcast.
 * mvn -q test -Dtest=AppHost -Dcommands="-n com.obterio.app/.AudioCacheService -a ACTION --es KEY VALUE; ..."
 * [-Dpush=DIR] copies DIR's files into the app's files folder first, [-Dpull=DIR] copies it out at
 * the end. The tests drive the app through the same host.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /**
     * Each entry is a prefix ending in a dot, then space-separated action names; the constructor
     * joins them, e.g. "...FileDownloader.broadcast." + "PROGRESS".
     */
    static final String[] BROADCASTS = {
            "com.obterio.app.AudioCache.broadcast. STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED SAVED LOADED CANCELLED ERROR",
            "com.obterio.app.FileDownloader.broadcast. DOWNLOADING PROGRESS DOWNLOADED CANCELLED ERROR",
            "com.obterio.app.AudioCacheSaver.broadcast. SAVED CANCELLED ERROR",
            "com.obterio.app.AudioCacheLoader.broadcast. LOADED FILE_NOT_FOUND CANCELLED ERROR",
            "com.obterio.app.AudioCacheUpdater.broadcast. SAVED CANCELLED ERROR",
            PlaylistManager.getPrefix()
                    + "broadcast. PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR"};

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    public AppHost() {
        // AsyncTask work runs when it is started; its result still arrives on the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        // An intent with no category still matches; adding DEFAULT lets ones sent with that
        // category match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String family : BROADCASTS) {
            String[] words = family.split(" ");
            // Starts at 1 because words[0] is the prefix, giving actions like
            // "...AudioCacheSaver.broadcast.SAVED".
            for (int i = 1; i < words.length; i++) filter.addAction(words[0] + words[i]);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    /** Ends the run: destroys the services and stops listening, as the tests share one process. */
    void destroy() {
        // Services and the receiver outlive a test otherwise, since the tests share one process.
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void run() throws Exception {
        if (System.getProperty("push") != null) copy(new File(System.getProperty("push")), app.getFilesDir());
        // Blank commands, e.g. after a trailing ";", start nothing but still settle.
        for (String command : System.getProperty("commands", "").split(";")) {
            if (command.trim().length() > 0) start(parse(command));
            // Settling after each command lets its work finish before the next one starts.
            settle();
        }
        for (Intent intent : broadcasts) {
            StringBuilder line = new StringBuilder(intent.getAction());
            Bundle extras = intent.getExtras();
            // An intent without extras prints just its action.
            for (String key : (extras == null) ? new ArrayList<String>() : extras.keySet()) {
                line.append(' ').append(key).append('=').append(extras.get(key));
            }
            System.out.println(line);
        }
        if (System.getProperty("pull") != null) copy(app.getFilesDir(), new File(System.getProperty("pull")));
    }

    /**
     * Knows only -n, -a and typed extras; any other word throws. Values can hold no spaces, as
     * words split on whitespace.
     */
    static Intent parse(String command) {
        Intent intent = new Intent();
        String[] words = command.trim().split("\\s+");
        for (int i = 0; i < words.length; i++) {
            switch (words[i]) {
                // A class starting with a dot is relative to the package, as in
                // com.obterio.app/.AudioCacheService.
                case "-n": intent.setComponent(ComponentName.unflattenFromString(words[++i])); break;
                case "-a": intent.setAction(words[++i]); break;
                case "--es": intent.putExtra(words[++i], words[++i]); break;
                case "--ez": intent.putExtra(words[++i], Boolean.parseBoolean(words[++i])); break;
                case "--ei": intent.putExtra(words[++i], Integer.parseInt(words[++i])); break;
                case "--el": intent.putExtra(words[++i], Long.parseLong(words[++i])); break;
                default: throw new IllegalArgumentException("Unknown option " + words[i]);
            }
        }
        return intent;
    }

    /** The service of that class, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        // Created once, so a service keeps its state across commands, like one running service.
        if (!services.containsKey(serviceClass)) services.put(serviceClass, Robolectric.buildService(serviceClass).create());
        return (T) services.get(serviceClass).get();
    }

    /** Starts the service that the intent names, as Android does: onStartCommand on its one instance. */
    void start(Intent intent) {
        Class<? extends Service> serviceClass;
        try {
            // The component must name a Service subclass; an intent with no component throws
            // NullPointerException here.
            serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        service(serviceClass);
        // startId rises with every start, so no two starts share one; flags are always 0.
        services.get(serviceClass).withIntent(intent).startCommand(0, ++startId);
    }

    /** Runs the loopers and every service that the app starts until nothing is left to do. */
    void settle() {
        while (true) {
            // Idling runs posted work, including AsyncTask results that arrive on the main looper.
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
            // Services the app starts are only queued by Robolectric; they run once taken here.
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                start(next);
            } else if (shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    /** Broadcasts so far of the action that ends with the given name. */
    List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        // Matching after a dot keeps "AudioCache.broadcast.SAVED" from catching
        // AudioCacheUpdater's SAVED; a bare "SAVED" matches every family.
        for (Intent intent : broadcasts) if (intent.getAction().endsWith("." + action)) found.add(intent);
        return found;
    }

    private static void copy(File from, File to) throws Exception {
        // Creates the target folder and any parents first.
        to.mkdirs();
        // Copies top-level plain files only, overwriting ones already there; folders are skipped.
        for (File file : from.listFiles()) {
            if (file.isFile()) Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
