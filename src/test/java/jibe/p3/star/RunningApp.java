package jibe.p3.star;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ServiceConnection;
import android.view.View;
import android.widget.TextView;

import com.google.common.base.Optional;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import jibe.android.service.LocalJibeServiceConnection;
import jibe.android.streaming.StreamingService;
import jibe.android.streaming.application.ApplicationEventBus;
import jibe.android.streaming.sr.SRInfoService;
import jibe.sr.api.json.SRChannel;

import org.joda.time.DateTimeUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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
        }
        stub.useAsProxy();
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

    @SuppressWarnings("unchecked")
    public <T extends View> T view(int id) {
        return (T) activity().findViewById(id);
    }

    public String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    public boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    /**
     * A service that is bound now, as its connection holds it.
     */
    public <T> T service(Class<T> type) {
        for (ServiceConnection connection : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
            Optional<?> service = ((LocalJibeServiceConnection<?>) connection).getService();
            if (service.isPresent() && type.isInstance(service.get())) {
                return type.cast(service.get());
            }
        }
        throw new AssertionError(type.getSimpleName() + " is not bound");
    }

    /**
     * A speed meter of the running StreamingService's, off the bus, for a test to run or to post its Kbps.
     */
    public StreamingService.ConnectionSpeedMeterTask speedMeter() {
        StreamingService.ConnectionSpeedMeterTask meter = service(StreamingService.class)
                .new ConnectionSpeedMeterTask(eventBus, "http://sverigesradio.se");
        eventBus.unregister(meter);
        return meter;
    }

    public <T> T last(Class<T> type) {
        synchronized (events) {
            for (int i = events.size() - 1; i >= 0; i--) {
                if (type.isInstance(events.get(i))) {
                    return type.cast(events.get(i));
                }
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    public <T> Optional<T> sticky(Class<T> type) {
        return eventBus.getStickyEvent(type);
    }

    /**
     * The channel of the sticky ChannelInfo, once SRInfoService has posted one.
     */
    public SRChannel channel() throws InterruptedException {
        assertTrue(waitFor(() -> sticky(SRInfoService.ChannelInfo.class).isPresent(), 10));
        return sticky(SRInfoService.ChannelInfo.class).get().getChannel();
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
     * Ends the activity, and with it its services, as the user leaving it does, and the test's time shift.
     */
    public void close() throws InterruptedException {
        DateTimeUtils.setCurrentMillisSystem();
        if (!activity().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        idle(0.2);
        eventBus.unregister(this);
    }
}
