package com.bradara.dzilstudi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Runs the services the app starts, as Android would: one instance a class, each intent to onStartCommand. */
final class ServiceRunner {
    /**
     * One controller per class name, so a second intent reaches the same instance, as on Android.
     */
    private final Map<String, ServiceController<?>> started = new HashMap<>();
    private int startId;

    @SuppressWarnings("unchecked")
    void start(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<?> c = started.get(name);
        if (c == null) {
            // The first intent both builds the service and is passed to startCommand below.
            c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            started.put(name, c);
        }
        // startIds rise from 1 across all services.
        c.withIntent(intent).startCommand(0, ++startId);
    }

    /** Runs the main looper and the services the app starts until done, for at most 10 s. */
    void await(BooleanSupplier done) throws Exception {
        // 1000 rounds with 10 ms sleeps bound the wait at about 10 s plus the work done.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Services started while another runs are picked up in the same round.
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                start(intent);
            }
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    void destroy() {
        for (ServiceController<?> c : started.values()) {
            c.destroy();
        }
    }
}
