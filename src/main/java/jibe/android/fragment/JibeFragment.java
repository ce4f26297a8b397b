/*
 * Base for fragments that take bus events: each one registers itself as a sticky subscriber in
 * onCreate, so the latest sticky events are delivered right away, and it unregisters in onDestroy.
 */
package jibe.android.fragment;

import android.app.Fragment;
import android.os.Bundle;

import jibe.android.streaming.application.ApplicationEventBus;

public class JibeFragment extends Fragment {

    protected ApplicationEventBus eventBus;

    /**
     * The system re-creates fragments from saved state through this constructor. Every
     * ApplicationEventBus shares the one static bus.
     */
    public JibeFragment() {
        this(new ApplicationEventBus());
    }

    public JibeFragment(final ApplicationEventBus eventBus) {
        this.eventBus = eventBus;
    }

    class NoopEvent {}

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventBus.registerSticky(this);
    }

    @Override
    public void onDestroy() {
        eventBus.unregister(this);
        super.onDestroy();
    }

    /**
     * Gives every subclass at least one event handler method, so registration always finds one.
     */
    @SuppressWarnings("unused")
    public void onEvent(final NoopEvent noopEvent) {}
}
