/*
 * Base for the app's bound services: onCreate registers the service with the event bus for sticky
 * delivery, takes a connectivity monitor, creates a 10-thread scheduler and then runs the
 * subclass's scheduleTasks hook. Subclasses talk to the bus through the eventBus helpers, run work
 * on the pool with schedule and scheduleWithFixedDelay, and bind other JibeService classes with
 * bindService. onDestroy unregisters from the bus, stops the pool with shutdownNow, which drops
 * pending scheduled work, and unbinds each recorded connection.
 */
package jibe.android.service;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jibe.android.streaming.application.ApplicationEventBus;
import jibe.android.streaming.monitor.ChangeMonitor;

import org.joda.time.Seconds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.service.RoboService;

public abstract class JibeService extends RoboService {

    private final static Logger LOGGER = LoggerFactory.getLogger(JibeService.class);

    @Inject
    protected ApplicationEventBus eventBus;

    /**
     * Absent until onCreate fills it, so calling get() before then throws.
     */
    protected Optional<ChangeMonitor.Connectivity> connectivity = Optional.absent();
    private Optional<ScheduledExecutorService> executorService = Optional.absent();
    /**
     * Holds only connections whose bind returned true.
     */
    private List<LocalJibeServiceConnection> serviceConnections = Lists.newArrayList();

    public <T> Optional<T> eventBusGetStickyEvent(Class<T> eventType) {
        return eventBus.getStickyEvent(eventType);
    }

    public void eventBusPost(Object event) {
        eventBus.post(event);
    }

    public void eventBusPostSticky(Object event) {
        eventBus.postSticky(event);
    }

    public void eventBusRemoveStickyEvent(Object event) {
        eventBus.removeStickyEvent(event);
    }

    public IBinder onBind(Intent intent) {
        LOGGER.info("onBind: " + intent);
        // Each bind gets a new binder over this same service instance.
        return new LocalJibeServiceBinder(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        eventBus.registerSticky(this);
        connectivity = Optional.of(ChangeMonitor.getConnectivity(this));
        // The pool must exist before scheduleTasks runs, because schedule and
        // scheduleWithFixedDelay do nothing while the executor is absent.
        bindServices();
        scheduleTasks();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindServices();
    }

    public void onEvent(NoopEvent noopEvent) {
        LOGGER.info("onEvent: " + noopEvent);
    }

    private void unbindServices() {
        eventBus.unregister(this);
        if(executorService.isPresent()) {
            executorService.get().shutdownNow();
        }
        for(LocalJibeServiceConnection localServiceConnection : serviceConnections) {
            // A failure to unbind one connection is logged and does not stop the remaining ones
            // from being unbound.
            try {
                unbindService(localServiceConnection);
            } catch (Exception e) {
                LOGGER.error("error on unbinding service: " +  localServiceConnection.getServiceClass());
            }
        }
    }

    /**
     * Override to schedule optional tasks.
     */
    protected void scheduleTasks() {
    }

    protected void scheduleWithFixedDelay(Runnable runnable, Seconds delay) {
        LOGGER.info("scheduleWithFixedDelay: " + runnable + ", " + delay);
        if(executorService.isPresent()) {
            // Initial delay is zero, so the task runs at once and then starts again delay seconds
            // after each run ends; Seconds.seconds(30) gives 30 s gaps.
            executorService.get().scheduleWithFixedDelay(runnable, 0, delay.getSeconds(), TimeUnit.SECONDS);
        }
    }

    protected void schedule(Runnable runnable, Seconds delay) {
        LOGGER.info("schedule: " + runnable + ", " + delay);
        if(executorService.isPresent()) {
            executorService.get().schedule(runnable, delay.getSeconds(), TimeUnit.SECONDS);
        }
    }

    protected void bindServices() {
        // Recreates the pool if an earlier one was shut down; an override of bindServices must
        // call super or scheduling is skipped.
        if(!executorService.isPresent() || executorService.get().isShutdown()) {
            executorService = Optional.of(Executors.newScheduledThreadPool(10));
        }
    }

    protected void bindService(Class<? extends JibeService> service) {
        LocalJibeServiceConnection localServiceConnection = new LocalJibeServiceConnection(service);
        // A failed bind is not recorded, so onDestroy never tries to unbind it.
        if(bindService(new Intent(this, service), localServiceConnection, Context.BIND_AUTO_CREATE)) {
            serviceConnections.add(localServiceConnection);
        }
    }

    /**
     * For internal use only
     */
    private class NoopEvent {
    }

}
