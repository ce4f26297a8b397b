/*
 * A minimal channel screen used in tests. It registers channel 164 with the preferences and info
 * services through sticky events, shows the library's main layout and lets a
 * StreamingViewController drive its views between onCreate and onDestroy.
 */
package jibe.p3.star;

import android.os.Bundle;

import jibe.android.streaming.application.StreamingActivity;
import jibe.android.streaming.sr.ChannelPrefsService;
import jibe.android.streaming.sr.SRInfoService;
import jibe.android.ui.StreamingViewController;

/**
 * The README's example: a channel app's screen on the library's layout main and its
 * StreamingViewController.
 */
public class ExampleChannelActivity extends StreamingActivity {
    private static final int CHANNEL = 164;
    private StreamingViewController controller;

    @Override
    public void onCreate(Bundle sis) {
        super.onCreate(sis);
        // the channel is registered as StreamingActivity.onCreate(Bundle, int) does it
        eventBusPostSticky(new ChannelPrefsService.Init(ChannelPrefsService.getChannelPreferences(this, CHANNEL), getCacheDir(), CHANNEL));
        eventBusPostSticky(new SRInfoService.RegisterChannel(CHANNEL));
        setContentView(R.layout.main);
        // The controller is created only after setContentView has inflated the views, and it is
        // released in onDestroy before super runs.
        controller = new StreamingViewController(this, eventBus);
        controller.init();
    }

    @Override
    public void onDestroy() {
        controller.release();
        super.onDestroy();
    }

    @Override
    protected StreamingActivityInfo getStreamingActivityInfo() {
        // The activity class, title and icon passed to the streaming layer for this screen.
        return new StreamingActivityInfo(getClass(), "P3", R.drawable.p3_star_512_512);
    }
}
