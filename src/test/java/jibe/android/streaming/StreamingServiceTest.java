/*
 * Drives the streaming app end to end under Robolectric through RunningApp. RunningApp launches
 * P3StarActivity, records the events posted on its bus and polls conditions with a time limit.
 * Each test waits until playback has started, then acts on the player, audio focus, network
 * broadcasts or the speed meter, and checks the posted events and which views are shown. Speed
 * samples come from SrStub, whose serving pace is set by a system property; close clears that
 * property so one test's pace does not reach the next.
 */
package jibe.android.streaming;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.common.base.Optional;

import java.math.BigDecimal;
import java.net.URL;

import jibe.android.streaming.monitor.ChangeMonitor;
import jibe.android.streaming.sr.SRInfoService;
import jibe.p3.star.P3StarActivity;
import jibe.p3.star.R;
import jibe.p3.star.RunningApp;
import jibe.sr.RightNowProgramInfoBuilder;
import jibe.sr.api.json.SRChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import srstub.SrStub;

@RunWith(RobolectricTestRunner.class)
public class StreamingServiceTest {
    /**
     * A new app is created for each test and closed after it, so event counts start from zero in
     * every test.
     */
    private RunningApp app;

    @Before
    public void launch() throws Exception {
        app = new RunningApp(P3StarActivity.class);
    }

    @After
    public void close() throws Exception {
        System.clearProperty(SrStub.SPEED_PROPERTY);
        app.close();
    }

    private MediaPlayer playing() throws Exception {
        // Playback counts as started once a Started event has been posted and the stop button is
        // visible, with a limit of 15. The player returned comes from the latest Prepared event.
        assertTrue(app.waitFor(() -> app.count(StreamingService.Started.class) > 0 && app.shown(R.id.bottomLayout_stopButton), 15));
        return app.last(MediaPlayerService.Prepared.class).getMediaPlayer();
    }

    private BigDecimal measure(StreamingService.ConnectionSpeedMeterTask meter, int kbytesPerSecond) {
        // The property sets the pace at which SrStub serves the page, so one run of the meter adds
        // one sample. The value read back is the sticky Kbps event that this run posted.
        System.setProperty(SrStub.SPEED_PROPERTY, String.valueOf(kbytesPerSecond));
        meter.run();
        return app.sticky(StreamingService.ConnectionSpeedMeterTask.Kbps.class).get().getValue();
    }

    private void broadcastNetwork(NetworkInfo network) throws Exception {
        // Robolectric's shadow makes the given network the active one before the connectivity
        // broadcast goes out; null means no network.
        ConnectivityManager manager = (ConnectivityManager) app.activity().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(network);
        app.activity().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Waits until ChangeMonitor has turned the broadcast into a sticky Connectivity event
        // whose connected flag matches: false for null, true otherwise.
        assertTrue(app.waitFor(() -> app.sticky(ChangeMonitor.Connectivity.class).isPresent()
                && app.sticky(ChangeMonitor.Connectivity.class).get().isConnected() == (network != null), 3));
    }

    @Test
    public void speedMeterPostsTheMovingAverageOfThePacedPage() throws Exception {
        // The meter runs by itself after launch, and its first value must fall between 130 and 180
        // kbps.
        assertTrue(app.waitFor(() -> app.sticky(StreamingService.ConnectionSpeedMeterTask.Kbps.class).isPresent(), 5));
        BigDecimal kbps = app.sticky(StreamingService.ConnectionSpeedMeterTask.Kbps.class).get().getValue();
        assertTrue(kbps.toString(), kbps.intValue() > 130 && kbps.intValue() < 180);

        StreamingService.ConnectionSpeedMeterTask meter = app.speedMeter();
        // A sample at 100 and then one at 20 must give an average above 50 that is at least 30
        // below the first value. For example, 100 then 60 passes, while a raw 20 with no averaging
        // would fail the lower bound.
        BigDecimal first = measure(meter, 100);
        BigDecimal average = measure(meter, 20);
        assertTrue(first + " then " + average, average.intValue() > 50 && average.intValue() < first.intValue() - 30);
    }

    @Test
    public void autoPlayPicksTheStreamForTheSpeedAndShowsItsQuality() throws Exception {
        MediaPlayer player = playing();
        StreamingService.Started started = app.last(StreamingService.Started.class);
        // At the measured 130 to 180 kbps, the 128 kbps stream is chosen and its quality is shown
        // in the center view.
        assertEquals(128, started.getMediaQuality());
        assertEquals("http://sverigesradio.se/stream/1607-mp3-128", started.getMediaUrl().toString());
        assertEquals("128 kbps", app.text(R.id.centerLayout_mediaQualityTextView));
        // While playing, neither the start button nor the spinner may be shown.
        assertFalse(app.shown(R.id.bottomLayout_startButton) || app.shown(R.id.bottomLayout_progressBar));

        // above 192 the channel has no stream of its own: the 128 one stays, not prepared again
        int prepares = app.count(MediaPlayerService.Prepare.class);
        StreamingService.ConnectionSpeedMeterTask meter = app.speedMeter();
        // Posting a sticky Kbps of 250 works as a new measurement without running the meter. idle
        // then gives the bus time to deliver it before Prepare events are counted again.
        app.eventBus.postSticky(meter.new Kbps(new BigDecimal(250)));
        app.idle(1);
        assertEquals(prepares, app.count(MediaPlayerService.Prepare.class));
        assertTrue(player.isPlaying());
    }

    @Test
    public void stopAndStartButtonsPauseAndResume() throws Exception {
        MediaPlayer player = playing();
        // Stop pauses the player rather than releasing it: after start, the same player resumes
        // and a second Started is posted.
        app.view(R.id.bottomLayout_stopButton).performClick();
        assertTrue(app.waitFor(() -> app.count(StreamingService.Paused.class) == 1 && app.shown(R.id.bottomLayout_startButton), 3));
        assertFalse(player.isPlaying() || app.shown(R.id.bottomLayout_stopButton));

        app.view(R.id.bottomLayout_startButton).performClick();
        assertTrue(app.waitFor(() -> app.count(StreamingService.Started.class) == 2 && app.shown(R.id.bottomLayout_stopButton), 3));
        assertTrue(player.isPlaying());
    }

    @Test
    public void bufferingShowsSpinnerAndTextThenRestoresTheTicker() throws Exception {
        ShadowMediaPlayer player = shadowOf(playing());
        String ticker = app.text(R.id.bottomLayout_textView);
        // The ticker holds the full right-now text, which includes the next episode.
        assertTrue(ticker, ticker.contains(" | Next: "));

        // The shadow fires the player's info listener with buffering start.
        player.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertTrue(app.waitFor(() -> app.text(R.id.bottomLayout_textView).equals("buffering"), 2));
        // While buffering, the spinner takes the place of the stop button.
        assertTrue(app.shown(R.id.bottomLayout_progressBar) && !app.shown(R.id.bottomLayout_stopButton));

        player.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        // Buffering end restores exactly the text that was shown before.
        assertTrue(app.waitFor(() -> app.text(R.id.bottomLayout_textView).equals(ticker), 2));
        assertTrue(app.shown(R.id.bottomLayout_stopButton) && !app.shown(R.id.bottomLayout_progressBar));

        // channel info that arrives while buffering is what the end of buffering shows
        player.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        SRChannel channel = app.channel();
        // With the play list removed, the channel no longer has a song part. The expected text is
        // built with the same builder and format as the ticker.
        channel.setPlayList(Optional.absent());
        String newer = RightNowProgramInfoBuilder.buildRightNowInfoText(channel, RightNowProgramInfoBuilder.Format.FULL);
        // The channel info is posted while buffering is still going on, so the end of buffering
        // must show this newer text.
        app.eventBus.post(app.service(SRInfoService.class).new ChannelInfo(channel));
        player.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertTrue(app.waitFor(() -> app.text(R.id.bottomLayout_textView).equals(newer), 2));
    }

    @Test
    public void playerErrorPostsCompletedAndTheNextHeartbeatPreparesAgain() throws Exception {
        MediaPlayer player = playing();
        String ticker = app.text(R.id.bottomLayout_textView);
        // A server-died error is turned into a Completed event at once, so it is counted without
        // waiting.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertEquals(1, app.count(MediaPlayerService.Completed.class));
        // The view then shows "preparing" together with the spinner.
        assertTrue(app.waitFor(() -> app.text(R.id.bottomLayout_textView).equals("preparing") && app.shown(R.id.bottomLayout_progressBar), 2));

        // A second Started must arrive with a player instance different from the old one, and the
        // old ticker text then returns.
        assertTrue(app.waitFor(() -> app.count(StreamingService.Started.class) == 2, 5));
        assertNotSame(player, app.last(MediaPlayerService.Prepared.class).getMediaPlayer());
        assertTrue(app.waitFor(() -> app.text(R.id.bottomLayout_textView).equals(ticker), 2));
    }

    @Test
    public void preparesAreTakenOneAtATimeAndAStickyOneOnlyOnce() throws Exception {
        MediaPlayer player = playing();
        MediaPlayerService service = app.service(MediaPlayerService.class);
        URL playingUrl = app.last(StreamingService.Started.class).getMediaUrl();
        URL other = new URL("http://sverigesradio.se/stream/1607-mp3-64");
        // the playing player ends while a newer request is preparing: that request stays pending
        service.onEventAsync(new MediaPlayerService.Prepare(128, playingUrl));
        service.onCompletion(player);
        service.onEventAsync(new MediaPlayerService.Prepare(64, other));
        assertTrue(app.waitFor(() -> app.count(StreamingService.Started.class) == 2, 5));
        app.idle(1);
        // The loop holds the list's lock so the events are not read while others are being added.
        synchronized (app.events) {
            for (Object event : app.events) {
                assertFalse(event instanceof MediaPlayerService.Prepared
                        && ((MediaPlayerService.Prepared) event).getPrepare().get().getMediaLocation().equals(other));
            }
        }

        // A sticky Prepare left on the bus is taken by a newly created MediaPlayerService, which
        // removes it, so it is not prepared a second time.
        app.eventBus.postSticky(new MediaPlayerService.Prepare(128, playingUrl));
        ServiceController<MediaPlayerService> created = Robolectric.buildService(MediaPlayerService.class).create();
        assertFalse(app.sticky(MediaPlayerService.Prepare.class).isPresent());
        // The extra service is destroyed so it does not outlive the test.
        created.destroy();
    }

    @Test
    public void audioFocusLossReleasesTransientLossPausesDuckLowersGainResumes() throws Exception {
        MediaPlayer player = playing();
        // The listener of the app's last audio focus request, taken from the AudioManager shadow,
        // receives the focus changes directly.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.activity().getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        // Ducking sets the volume to 0.1, and regaining focus sets it back to 1.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, shadowOf(player).getLeftVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0.001f);

        // A transient loss pauses the same player and posts one Paused event; regaining focus
        // resumes it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player.isPlaying());
        assertEquals(1, app.count(StreamingService.Paused.class));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.isPlaying());

        // A permanent loss ends the player. The service then posts ReadyForPrepareButNoAudioFocus,
        // and a third Started follows only once focus is gained again.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue("no focus, no new player", app.waitFor(() -> app.count(StreamingService.ReadyForPrepareButNoAudioFocus.class) > 0, 3));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(app.waitFor(() -> app.count(StreamingService.Started.class) == 3, 5));
    }

    @Test
    public void changeMonitorPostsConnectivityResetsSpeedSamplesAndPausesWhenNoisy() throws Exception {
        MediaPlayer player = playing();
        StreamingService.ConnectionSpeedMeterTask meter = app.speedMeter();
        // Registering the meter for sticky events lets it receive the Connectivity events posted
        // below. Unregistering it afterwards keeps later events away from it.
        app.eventBus.registerSticky(meter);
        measure(meter, 100);
        NetworkInfo network = ((ConnectivityManager) app.activity().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Disconnecting and reconnecting resets the samples, so the later 20 kbps measurement has
        // no older samples to average with and stays under 30. Without the reset, the earlier 100
        // would pull the average higher.
        broadcastNetwork(null);
        app.idle(0.5);
        broadcastNetwork(network);
        app.eventBus.unregister(meter);
        BigDecimal kbps = measure(meter, 20);
        assertTrue("only the sample since the reconnection: " + kbps, kbps.intValue() < 30);

        // The becoming-noisy broadcast, which Android sends when audio output is about to change,
        // must pause playback and show the start button.
        app.activity().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertTrue(app.waitFor(() -> app.count(StreamingService.Paused.class) == 1 && app.shown(R.id.bottomLayout_startButton), 3));
        assertFalse(player.isPlaying());
    }
}
