/*
 * Wraps one process-wide greenrobot EventBus behind an injectable singleton, so every activity,
 * fragment and service that gets this class posts to and receives from the same subscribers. Each
 * method forwards straight to that shared bus, and sticky events are kept there until they are
 * removed.
 */
package jibe.android.streaming.application;

import com.google.common.base.Optional;
import com.google.inject.Singleton;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusExecutorServiceConfigurer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ApplicationEventBus {
    private static Logger LOGGER = LoggerFactory.getLogger(ApplicationEventBus.class);
    private static EventBus eventBus;

    static {
        // Runs once when the class loads, so every instance shares the bus set up here, and the
        // configurer runs before the default bus is fetched.
        if (eventBus == null) {
            EventBusExecutorServiceConfigurer.configureEventBus();
            eventBus = EventBus.getDefault();
        }
    }

    public void post(final Object event) {
        eventBus.post(event);
    }

    public <T> Optional<T> getStickyEvent(Class<T> eventType) {
        // The bus returns null when no sticky event of that type exists, which turns into an
        // absent Optional.
        return Optional.fromNullable(eventBus.getStickyEvent(eventType));
    }

    public void postSticky(Object event) {
        eventBus.postSticky(event);
    }

    public void register(Object subscriber) {
        eventBus.register(subscriber);
    }

    public void registerSticky(Object subscriber) {
        eventBus.registerSticky(subscriber);
    }

    public void unregister(Object subscriber) {
        eventBus.unregister(subscriber);
    }

    public void removeStickyEvent(Object event) {
        eventBus.removeStickyEvent(event);
    }

    public void removeAllStickyEvents() {
        eventBus.removeAllStickyEvents();
    }

}
