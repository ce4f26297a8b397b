/*
 * Runs ExampleChannelActivity under Robolectric, starting a new app for each test and closing it
 * afterwards. The tests check that the controller fills the clock, date and channel info, toggles
 * between play and pause, reveals the debug views after enough taps on the root, and follows speed
 * changes from one stream to another or to none.
 */
package jibe.p3.star;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;

import java.math.BigDecimal;

import jibe.android.streaming.MediaPlayerService;
import jibe.android.streaming.StreamingService;
import jibe.sr.RightNowProgramInfoBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The README's channel app on StreamingViewController, for channel 164: it has no 32 kbps stream.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleChannelActivityTest {
    private RunningApp app;

    @Before
    public void launch() throws Exception {
        app = new RunningApp(ExampleChannelActivity.class);
    }

    @After
    public void close() throws Exception {
        app.close();
    }

    /**
     * Waits until the latest Started event has the given quality, so after a speed change it
     * returns only once the new stream is playing. The player comes from the latest Prepared
     * event.
     */
    private MediaPlayer playing(int quality) throws Exception {
        assertTrue(app.waitFor(() -> app.count(StreamingService.Started.class) > 0
                && app.last(StreamingService.Started.class).getMediaQuality() == quality, 15));
        return app.last(MediaPlayerService.Prepared.class).getMediaPlayer();
    }

    @Test
    public void controllerShowsClockChannelInfoPlayPauseAndTheDebugViews() throws Exception {
        // The clock must read as two digits, a colon and two digits, and the date text must not be
        // empty.
        assertTrue(app.waitFor(() -> app.text(R.id.currentTimeTextView).matches("\\d\\d:\\d\\d") && !app.text(R.id.currentDateTextView).isEmpty(), 5));
        // The channel info view must equal the FULL-format builder text for the app's current
        // channel.
        assertEquals(RightNowProgramInfoBuilder.buildRightNowInfoText(app.channel(), RightNowProgramInfoBuilder.Format.FULL),
                app.text(R.id.channelInfoTextView));

        playing(128);
        assertTrue(app.waitFor(() -> app.shown(R.id.mediaPauseButton) && !app.shown(R.id.mediaPlayButton), 2));
        assertEquals("128 kbps", app.text(R.id.centerLayout_mediaQualityTextView));
        app.view(R.id.mediaPauseButton).performClick();
        assertTrue(app.waitFor(() -> app.shown(R.id.mediaPlayButton) && !app.shown(R.id.mediaPauseButton), 3));
        app.view(R.id.mediaPlayButton).performClick();
        assertTrue(app.waitFor(() -> app.shown(R.id.mediaPauseButton), 3));

        View root = app.view(R.id.rootLayout);
        // Nine taps leave the debug views hidden, and the tenth tap must show both of them.
        for (int tap = 1; tap < 10; tap++) {
            root.performClick();
        }
        assertFalse(app.shown(R.id.debugConnectivitySpeedTextView));
        root.performClick();
        assertTrue(app.shown(R.id.debugConnectivitySpeedTextView) && app.shown(R.id.debugMediaPlayerInfoTextView));
    }

    @Test
    public void lowerAverageWhilePlayingPreparesTheLowerStreamAndNoSuitableStreamReleases() throws Exception {
        MediaPlayer normal = playing(128);
        StreamingService.ConnectionSpeedMeterTask meter = app.speedMeter();

        // A sticky average of 70 kbps moves playback to the 64 kbps stream and ends the 128 kbps
        // player.
        app.eventBus.postSticky(meter.new Kbps(new BigDecimal(70)));
        MediaPlayer low = playing(64);
        assertEquals("http://sverigesradio.se/stream/164-mp3-64", app.last(StreamingService.Started.class).getMediaUrl().toString());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(normal).getState());

        // At 40 kbps there is no stream slow enough for this channel, so the 64 kbps player is
        // ended with nothing to replace it.
        app.eventBus.postSticky(meter.new Kbps(new BigDecimal(40)));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(low).getState());
    }
}
