package com.garvevik.alarm.clock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for the app under Robolectric: creates the services the app starts,
 * hands them its intents, serves its binds, lets their work and broadcasts finish, and destroys
 * the IntentServices that stopped themselves.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    /**
     * Sounds last soundMillis for the MediaPlayer.
     */
    Host(int soundMillis) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(soundMillis, 0));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class),
                service(SoundboardService.class).onBind(null));
    }

    <T extends Service> T service(Class<T> type) {
        return type.cast(controller(type).get());
    }

    private ServiceController<? extends Service> controller(Class<? extends Service> type) {
        return services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create());
    }

    /**
     * Starts the manifest's launcher activity, as the home screen would.
     */
    ActivityController<Audio73172> launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Audio73172> activity = Robolectric.buildActivity(Audio73172.class, intent).setup();
        settle();
        return activity;
    }

    /**
     * Hands every started intent to its service, and waits until the services' work and the
     * broadcasts it sends are done.
     */
    void settle() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                deliver(intent);
                busy = true;
            }
            for (ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
                Service service = controller.get();
                if (service instanceof IntentService) {
                    Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(worker).idle();
                    if (shadowOf(service).isStoppedBySelf()) {
                        controller.destroy();
                        services.remove(service.getClass().getName());
                        busy = true;
                    }
                }
            }
        }
    }

    /**
     * Hands one intent to its service without waiting for its work.
     */
    void deliver(Intent intent) {
        try {
            controller(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                    .withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
