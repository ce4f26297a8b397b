/*
 * Base activity that ties its lifetime to the shared event bus, its bound services and a scheduled
 * thread pool. The order in onCreate matters: it registers for sticky events, then calls
 * bindServices, which creates the pool that subclasses extend to bind services, then calls
 * scheduleTasks, which starts a heartbeat every two seconds. The schedule methods silently drop
 * work until bindServices has created the pool. onDestroy undoes all of this: it clears sticky
 * events, unregisters, stops the pool and unbinds every tracked connection.
 */
package jibe.android.streaming.application;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jibe.android.service.JibeService;
import jibe.android.service.LocalJibeServiceConnection;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.activity.RoboActivity;

public abstract class JibeActivity extends RoboActivity {
    private static final Logger LOGGER = LoggerFactory.getLogger(JibeActivity.class);
    @Inject
    protected ApplicationEventBus eventBus;
    /**
     * Only connections whose bind call succeeded are kept, so unbindServices unbinds just those.
     */
    private List<LocalJibeServiceConnection> serviceConnections = Lists.newArrayList();
    private Optional<ScheduledExecutorService> executorService = Optional.absent();
    /**
     * Keeps the heartbeat from being scheduled a second time when scheduleTasks runs again.
     */
    private Optional<HeartBeatRunner> heartBeatRunner = Optional.absent();


    public class HeartBeat {
        public DateTime getCurrentTime() {
            return new DateTime();
        }
    }

    private class HeartBeatRunner implements Runnable {
        @Override
        public void run() {
            eventBusPost(new HeartBeat());
        }
    }

    /**
     * The handler below gives every subclass at least one onEvent method, since the bus refuses to
     * register a subscriber that has none.
     */
    private class NoopEvent {
    }

    /**
     * PLEASE Override this!
     */
    public void onEvent(NoopEvent noop) {
        // noop
    }

    protected void bindServices() {
        // Makes a new pool when none exists or the old one was stopped by shutdownNow in
        // unbindServices.
        if (!executorService.isPresent() || executorService.get().isShutdown()) {
            executorService = Optional.of(Executors.newScheduledThreadPool(10));
        }
    }

    protected void bindService(Class<? extends JibeService> service) {
        LOGGER.info("bindService: " + service);
        LocalJibeServiceConnection c = new LocalJibeServiceConnection<>(service);
        // BIND_AUTO_CREATE starts the service if it is not running, and a false result means no
        // binding to undo later.
        if (bindService(new Intent(this, service), c, Context.BIND_AUTO_CREATE)) {
            serviceConnections.add(c);
        }

    }

    protected void unbindServices() {
        // Clears sticky events for the whole shared bus, not only those this activity posted.
        eventBus.removeAllStickyEvents();
        eventBus.unregister(this);

        if (executorService.isPresent()) {
            // shutdownNow interrupts running tasks and drops pending ones, including the heartbeat
            // and any delayed runs.
            executorService.get().shutdownNow();
        }

        for (LocalJibeServiceConnection c : serviceConnections) {
            // Each unbind is guarded on its own, so one failure does not stop the rest from being
            // unbound.
            try {
                LOGGER.info("unbinding: " + c.getService());
                unbindService(c);
            } catch (Exception e) {
                LOGGER.error("error on unbinding service: " + c.getServiceClass());
            }
        }

    }

    @Override
    public void onCreate(Bundle sis) {
        super.onCreate(sis);
        // Registering before bindServices means sticky events that subclass overrides post there
        // reach this activity at once.
        eventBus.registerSticky(this);
        bindServices();
        scheduleTasks();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindServices();
    }

    public void eventBusPost(Object event) {
        eventBus.post(event);
    }

    public void eventBusPostSticky(Object event) {
        eventBus.postSticky(event);
    }

    public void scheduleAtFixedRate(Runnable runnable, Seconds scheduleSeconds) {
        LOGGER.info("scheduleAtFixedRate: " + runnable + ", " + scheduleSeconds);
        if (executorService.isPresent()) {
            // Initial delay is zero, so with Seconds.TWO the task runs at 0 s, 2 s, 4 s and so on.
            executorService.get().scheduleAtFixedRate(runnable, 0, scheduleSeconds.getSeconds(), TimeUnit.SECONDS);
        }
    }

    public void schedule(Runnable runnable, Seconds delay) {
        LOGGER.info("schedule: " + runnable + ", " + delay);
        if (executorService.isPresent()) {
            executorService.get().schedule(runnable, delay.getSeconds(), TimeUnit.SECONDS);
        }
    }

    protected void scheduleTasks() {
        if (!heartBeatRunner.isPresent()) {
            heartBeatRunner = Optional.of(new HeartBeatRunner());
            // The runner posts from a pool thread, so HeartBeat handlers on the posting thread run
            // off the UI thread.
            scheduleAtFixedRate(heartBeatRunner.get(), Seconds.TWO);
        }
    }
}
