package com.mivorio.dev535138.app541766;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stationserver.StationServer;

/**
 * What Android does around the screens, for the tests and the README's start: the stations'
 * server stand-in, the media player's device, the services the screens bind, the launcher that
 * opens a screen by its title, and the services a screen starts, run on one kept instance each.
 */
final class Device {
    final Application app;
    private final Map<Class<? extends Service>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    Device() {
        try {
            StationServer.start();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        app = RuntimeEnvironment.getApplication();
        // The cache service's map registry is static: a new device starts with no cache list.
        AudioCacheService.registerCacheMap(PlaylistAdapter.CACHE_FILE, null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The screens bind the audio service with several intents, the cache service with one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service(AudioService.class).onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(new Intent()));
    }

    /** The local broadcasts that match the filter, as they arrive, the way a screen's receiver reads them. */
    static List<Intent> record(Context context, IntentFilter filter) {
        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** The service's one instance, created on first use. */
    <T extends Service> T service(Class<T> type) {
        return type.cast(services.computeIfAbsent(type, t -> Robolectric.buildService(t).create()).get());
    }

    /**
     * Ends the services, as Android does when the app goes: their receivers go with them, so a
     * download still finishing in the background reaches none of them.
     */
    void close() {
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
    }

    /** Starts the manifest's launcher activity, as Android does. */
    Activity launcher() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        return Robolectric.buildActivity(type(info.activityInfo.name, Activity.class), main).setup().get();
    }

    /** Taps the launcher's row with this title and starts the screen it opens. */
    ActivityController<? extends Activity> open(String title) {
        Activity launcher = launcher();
        ListView list = launcher.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
            }
        }
        Intent next = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(type(next.getComponent().getClassName(), Activity.class), next).setup();
    }

    /** Runs the main looper and the services started meanwhile until done holds; false after timeout ms. */
    boolean pump(BooleanSupplier done, long timeout) {
        long end = System.currentTimeMillis() + timeout;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                run(started);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs a started service's command on its one instance, as on a device. */
    private void run(Intent intent) {
        Class<? extends Service> type = type(intent.getComponent().getClassName(), Service.class);
        service(type);
        services.get(type).withIntent(intent).startCommand(0, ++startId);
    }

    private static <T> Class<? extends T> type(String name, Class<T> base) {
        try {
            return Class.forName(name).asSubclass(base);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
