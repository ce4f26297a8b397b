package jibe.p3.star;

import android.app.Activity;
import android.os.Looper;

import com.google.common.base.Optional;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import jibe.android.streaming.application.ApplicationEventBus;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import srstub.SrStub;

/**
 * The app as its host runs it: the SR stand-in behind the proxy setting, the device's media player
 * taking the stream URLs, the activity set up and the main looper idled in real time. It also
 * records every event posted on the bus.
 */
public class RunningApp {
    private static SrStub stub;
    public final ActivityController<? extends Activity> controller;
    public final ApplicationEventBus eventBus = new ApplicationEventBus();
    public final List<Object> events = Collections.synchronizedList(new ArrayList<>());

    public RunningApp(Class<? extends Activity> activityClass) throws Exception {
        if (stub == null) {
            stub = SrStub.start(Paths.get("stubs"), 0);
            stub.useAsProxy();
        }
        // a live stream: it never completes by itself
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
        eventBus.register(this);
        controller = Robolectric.buildActivity(activityClass).setup();
    }

    public static void stopStub() {
        stub.stop();
    }

    public void onEvent(Object event) {
        events.add(event);
    }

    public Activity activity() {
        return controller.get();
    }

    public <T> Optional<T> sticky(Class<T> type) {
        return eventBus.getStickyEvent(type);
    }

    public <T> int count(Class<T> type) {
        synchronized (events) {
            return (int) events.stream().filter(type::isInstance).count();
        }
    }

    /**
     * Idles the main looper until the condition holds, at most the given seconds.
     */
    public boolean waitFor(BooleanSupplier condition, double seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    public void idle(double seconds) throws InterruptedException {
        waitFor(() -> false, seconds);
    }

    /**
     * Ends the activity, and with it its services, as the user leaving it does.
     */
    public void close() throws InterruptedException {
        if (!activity().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        idle(0.2);
        eventBus.unregister(this);
    }
}
