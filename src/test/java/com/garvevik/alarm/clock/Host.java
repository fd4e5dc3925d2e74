/*
 * Keeps one ServiceController per service class name and creates each one on first use. deliver
 * sends a single start command with a rising start id. settle repeats a pass until nothing
 * changes: it joins retired worker threads, idles the main looper, delivers every intent the app
 * started, then idles each IntentService's worker looper and destroys those that stopped
 * themselves. The constructor creates SoundboardService first and registers its binder, so the
 * activity's bind connects to the same instance the tests inspect.
 */
package com.garvevik.alarm.clock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the app under Robolectric: creates the services the app starts,
 * hands them its intents, serves its binds, lets their work and broadcasts finish, and destroys
 * the IntentServices that stopped themselves.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so there is at most one live instance per service type; destroy removes
     * the entry, and the next start creates a fresh instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Worker threads of destroyed IntentServices, which settle joins before its next pass.
     */
    private final List<Thread> retired = new ArrayList<>();
    /**
     * Shared by all services, so every start command gets a distinct id above 0; 0 stays free to
     * mean stopSelf without an id.
     */
    private int startId;

    /**
     * Sounds last soundMillis for the MediaPlayer.
     */
    Host(int soundMillis) {
        // Robolectric keeps static fields from one test to the next; a new process has none.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        // Every data source reports soundMillis as its duration, with a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(soundMillis, 0));
        // Binding must return the binder of the instance Host keeps, so the activity and the tests
        // see one SoundboardService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class),
                service(SoundboardService.class).onBind(null));
    }

    <T extends Service> T service(Class<T> type) {
        return type.cast(controller(type).get());
    }

    private ServiceController<? extends Service> controller(Class<? extends Service> type) {
        // create() runs onCreate once, when the class is first requested.
        return services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create());
    }

    /**
     * Starts the manifest's launcher activity, as the home screen would.
     */
    ActivityController<Audio73172> launch() {
        // Uses the manifest's launch intent, so the activity receives the action and category a
        // launcher sends.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup takes the activity to resumed and visible; settle then runs the service work that
        // starting it triggered.
        ActivityController<Audio73172> activity = Robolectric.buildActivity(Audio73172.class, intent).setup();
        settle();
        return activity;
    }

    /**
     * Hands every started intent to its service, and waits until the services' work and the
     * broadcasts it sends are done.
     */
    void settle() {
        // Loops because each step can create work for the others: a delivered intent can start
        // more services, and a destroyed service's worker can post broadcasts.
        boolean busy = true;
        while (busy) {
            for (Thread worker : retired) {
                try {
                    // Each retired worker gets at most 10 s to finish the intent it is running,
                    // before the main-looper idle below flushes what it posted.
                    worker.join(10000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            retired.clear();
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                deliver(intent);
                busy = true;
            }
            // Iterates over a copy, because destroy removes entries from services.
            for (ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
                if (controller.get() instanceof IntentService) {
                    // Each IntentService has its own worker looper, and idling it runs the intents
                    // queued there.
                    Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                    shadowOf(worker).idle();
                    // A self-stopped service is destroyed as Android would, and the pass counts as
                    // busy because its ending work may post more.
                    if (shadowOf(controller.get()).isStoppedBySelf()) {
                        destroy(controller);
                        busy = true;
                    }
                }
            }
        }
    }

    /**
     * Destroys the service; the work its IntentService worker is doing runs to its end, which
     * settle waits for.
     */
    private void destroy(ServiceController<? extends Service> controller) {
        Service service = controller.get();
        if (service instanceof IntentService) {
            // The worker thread is kept so settle can join it once its current intent ends.
            retired.add(((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).getThread());
            // Android drops the intents still queued; Robolectric's looper would run them on quit.
            ((Handler) ReflectionHelpers.getField(service, "mServiceHandler")).removeCallbacksAndMessages(null);
        }
        // After destroy, the map entry is removed, so a later intent for this class builds a new
        // instance.
        controller.destroy();
        services.remove(service.getClass().getName());
    }

    /**
     * Records the local broadcasts of these actions from now on: the action's last part, and the
     * extra of that key where there is one.
     */
    List<String> record(String extraKey, String... actions) {
        // A live list: the receiver appends to it as broadcasts arrive, and callers read or clear
        // it later.
        List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String extra = intent.getStringExtra(extraKey);
                // For example, an action ending in .ERROR with the message "HTTP 404 for x" is
                // recorded as "ERROR HTTP 404 for x".
                seen.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (extra != null ? " " + extra : ""));
            }
        }, filter);
        return seen;
    }

    /**
     * Hands one intent to its service without waiting for its work. A service that stops itself
     * without a start id goes at once, and with it the intents still queued for its worker.
     */
    void deliver(Intent intent) {
        ServiceController<? extends Service> controller;
        try {
            // The intent must name its component; the service class is loaded from that name.
            controller = controller(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // Uses flags 0 and a fresh start id; the command goes to the kept instance, or to a newly
        // created one.
        controller.withIntent(intent).startCommand(0, ++startId);
        // stopSelf() with no id leaves a stop id of 0; destroying the service at once drops its
        // queued intents, which settle would otherwise still run.
        if (shadowOf(controller.get()).isStoppedBySelf() && shadowOf(controller.get()).getStopSelfId() == 0) {
            destroy(controller);
        }
    }
}
