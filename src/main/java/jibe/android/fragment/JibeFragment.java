package jibe.android.fragment;

import android.app.Fragment;
import android.os.Bundle;

import jibe.android.streaming.application.ApplicationEventBus;

public class JibeFragment extends Fragment {

    protected ApplicationEventBus eventBus;

    public JibeFragment(final ApplicationEventBus eventBus) {
        this.eventBus = eventBus;
    }

    class NoopEvent {}

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With sticky registration, the last event of each type is delivered right away, not only
        // later posts.
        eventBus.registerSticky(this);
    }

    /**
     * This handler gives every subclass at least one onEvent method for registration to find.
     */
    @SuppressWarnings("unused")
    public void onEvent(final NoopEvent noopEvent) {}
}
