/*
 * Launches P3StarActivity before each test through RunningApp, with the SR stub answering its HTTP
 * calls, and closes it after each test. The tests then check the screen, the events posted on the
 * bus, the stored preferences, the notification and the bound services. The services work
 * asynchronously, so most checks go through waitFor, which idles the main looper in real time
 * until a condition holds. Shifting Joda time forward a day with DateTimeUtils makes the current
 * episode look ended, which makes SRInfoService post the channel again. Expected texts are built
 * by RightNowProgramInfoBuilder from the channel that the sticky ChannelInfo carries.
 */
package jibe.p3.star;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import jibe.android.streaming.MediaPlayerService;
import jibe.android.streaming.StreamingService;
import jibe.android.streaming.application.JibeActivity;
import jibe.android.streaming.application.StreamingActivity;
import jibe.android.streaming.sr.ChannelPrefsService;
import jibe.android.streaming.sr.SRInfoService;
import jibe.android.ui.ColorUtil;
import jibe.sr.RightNowProgramInfoBuilder;
import jibe.sr.api.json.SRChannel;

import de.greenrobot.event.EventBus;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class P3StarActivityTest {
    /**
     * One day in milliseconds, used as the Joda time offset: the stub's episodes lie between
     * yesterday and tomorrow, so a day later the one on air has ended.
     */
    private static final long DAY = 86_400_000L;
    /**
     * A new RunningApp for each test; it records every event posted on the bus, so counts start
     * from zero in each test and only grow.
     */
    private RunningApp app;

    @Before
    public void launch() throws Exception {
        app = new RunningApp(P3StarActivity.class);
    }

    @After
    public void close() throws Exception {
        // Also resets the Joda time offset, so a day shift does not carry into the next test, and
        // destroys the activity unless the test already did.
        app.close();
    }

    /**
     * Returns 0 while the view holds no bitmap, including a null drawable, so a waitFor condition
     * keeps waiting instead of throwing.
     */
    private static int pixel(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0) : 0;
    }

    @Test
    public void launchShowsMain2WithBothFragmentsAndBindsTheServices() throws Exception {
        assertNotNull(app.view(R.id.bottomLayout).findViewById(R.id.bottomLayout_textView));
        assertNotNull(app.view(R.id.centerLayout).findViewById(R.id.centerLayout_imageView));
        // Channel 1607 reaches both services through sticky events, which a service bound later
        // still receives.
        assertEquals(1607, app.sticky(SRInfoService.RegisterChannel.class).get().getChannelId());
        assertEquals(1607, app.sticky(ChannelPrefsService.Init.class).get().getChannelId());
        assertEquals(P3StarActivity.class, app.sticky(StreamingActivity.StreamingActivityInfo.class).get().getActivityClass());
        // service() throws AssertionError for a type that is not bound, so this loop asserts that
        // all four services are bound.
        for (Class<?> service : new Class<?>[] {StreamingService.class, SRInfoService.class, ChannelPrefsService.class, MediaPlayerService.class}) {
            app.service(service);
        }
    }

    @Test
    public void channelInfoFillsTickerAndCentreAndComesAgainWhenTheEpisodeHasEnded() throws Exception {
        SRChannel channel = app.channel();
        String ticker = RightNowProgramInfoBuilder.buildRightNowInfoText(channel, RightNowProgramInfoBuilder.Format.FULL);
        // The FULL text has the title followed by " (", which shows that the episode's times were
        // appended.
        assertTrue(ticker, ticker.contains(channel.getCurrentScheduledEpisode().get().getTitle().get() + " ("));
        assertTrue(app.waitFor(() -> app.text(R.id.bottomLayout_textView).equals(ticker), 10));
        assertEquals(RightNowProgramInfoBuilder.buildRightNowInfoTextCurrent(channel, RightNowProgramInfoBuilder.Format.COMPACT),
                app.text(R.id.centerLayout_channelInfoTextView));

        // A day later the current episode's end time is past, so a further ChannelInfo post brings
        // the count above the one already recorded.
        DateTimeUtils.setCurrentMillisOffset(DAY);
        assertTrue("posted again once the episode has ended", app.waitFor(() -> app.count(SRInfoService.ChannelInfo.class) > 1, 5));
    }

    @Test
    public void channelColourAndImageAreStoredAndShownAndPostedAgainOnlyWhenChanged() throws Exception {
        SharedPreferences prefs = ChannelPrefsService.getChannelPreferences(app.activity(), 1607);
        // The colour is stored without a leading "#" and only after the channel info arrives,
        // hence the wait.
        assertTrue(app.waitFor(() -> "c4177b".equals(prefs.getString("color", null)), 10));
        assertEquals("1607", prefs.getString("id", null));
        assertEquals("http://static-cdn.sr.se/images/channel-1607.png", prefs.getString("image", null));
        File image = new File(app.activity().getCacheDir(), "channelImage-1607.img");
        // The preferences are committed before the download; the image is posted after it.
        assertTrue(app.waitFor(() -> app.sticky(ChannelPrefsService.ChannelImage.class).isPresent()
                && app.sticky(ChannelPrefsService.ChannelImage.class).get().getImage().isPresent(), 10));
        // The cached file must be byte for byte the stub's file: the stub serves stubs/images/ by
        // the URL's file name.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/images/channel-1607.png")), Files.readAllBytes(image.toPath()));

        ImageView centre = app.view(R.id.centerLayout_imageView);
        // The centre background uses a darker version of the channel colour, while the bottom
        // image's first pixel is the colour itself.
        int darker = ColorUtil.darker(Color.parseColor("#c4177b"));
        assertTrue(app.waitFor(() -> ((ColorDrawable) centre.getBackground()).getColor() == darker, 5));
        assertTrue(app.waitFor(() -> pixel(app.view(R.id.bottomLayout_imageView)) == Color.parseColor("#c4177b"), 5));

        // ChannelColor posts counted before the shift; once the channel has come again, an
        // unchanged count shows that identical colour and image values are not posted a second
        // time.
        int colours = app.count(ChannelPrefsService.ChannelColor.class);
        DateTimeUtils.setCurrentMillisOffset(DAY);
        assertTrue(app.waitFor(() -> app.count(SRInfoService.ChannelInfo.class) > 2, 5));
        assertEquals("same values, not posted again", colours, app.count(ChannelPrefsService.ChannelColor.class));
    }

    @Test
    public void programImageIsSavedAndShownInTheCentre() throws Exception {
        int programId = app.channel().getCurrentScheduledEpisode().get().getProgram().get().getId();
        assertTrue(app.waitFor(() -> app.count(ChannelPrefsService.ProgramImage.class) > 0, 5));
        File image = new File(app.activity().getCacheDir(), "programImage-" + programId + ".img");
        // The ProgramImage event points at programImage-<program id>.img in the cache directory.
        assertEquals(image.toURI().getPath(), app.last(ChannelPrefsService.ProgramImage.class).getImage().get().getPath());
        // The first pixel of the saved file is what the centre image view must show once it has
        // loaded it.
        int colour = BitmapFactory.decodeFile(image.getPath()).getPixel(0, 0);
        assertTrue(app.waitFor(() -> pixel(app.view(R.id.centerLayout_imageView)) == colour, 5));
    }

    @Test
    public void ongoingNotificationShowsChannelAndOnAirTextAndOpensTheActivity() throws Exception {
        NotificationManager manager = (NotificationManager) app.activity().getSystemService(Context.NOTIFICATION_SERVICE);
        // The wait requires a non-empty text as well as notification 1 itself.
        assertTrue(app.waitFor(() -> shadowOf(manager).getNotification(1) != null
                && shadowOf(manager).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).length() > 0, 10));
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("P3 Star", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The text is "On air: " plus the COMPACT current-episode text.
        assertEquals("On air: " + RightNowProgramInfoBuilder.buildRightNowInfoTextCurrent(app.channel(), RightNowProgramInfoBuilder.Format.COMPACT),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.p3_star_512_512, notification.icon);
        // The ongoing flag is a bit in flags, so it is tested by masking.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(P3StarActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void recreatedActivityGetsItsFragmentsBackAndShowsTheTicker() throws Exception {
        SRChannel channel = app.channel();
        // recreate destroys the activity and builds a new one with the fragments restored, so the
        // ticker must be filled again.
        app.controller.recreate();
        String ticker = RightNowProgramInfoBuilder.buildRightNowInfoText(channel, RightNowProgramInfoBuilder.Format.FULL);
        assertTrue(app.waitFor(() -> app.text(R.id.bottomLayout_textView).equals(ticker), 10));
        // One child in the bottom container shows that the restored fragment was not added a
        // second time.
        assertEquals("one bottom bar, not one on top of another", 1, ((ViewGroup) app.view(R.id.bottomLayout)).getChildCount());
    }

    @Test
    public void backTwiceWithinFourSecondsExits() throws Exception {
        app.activity().onBackPressed();
        // The first press only shows this toast.
        assertEquals("Press back one more time to exit", ShadowToast.getTextOfLatestToast());
        // 4.5 seconds is past the window, so the next press again counts as a first press and
        // shows the toast.
        app.idle(4.5);
        app.activity().onBackPressed();
        assertFalse("four seconds later it counts as a first press", app.activity().isFinishing());
        // A press right after the previous one finishes the activity.
        app.activity().onBackPressed();
        assertTrue(app.activity().isFinishing());
    }

    @Test
    public void unRegisterStopsPollingAChannelAndRegisterStartsIt() throws Exception {
        // Waits for the first ChannelInfo, so that polling is under way before time is shifted.
        app.channel();
        // a day later every poll finds the episode ended and posts the channel again
        DateTimeUtils.setCurrentMillisOffset(DAY);
        assertTrue(app.waitFor(() -> app.count(SRInfoService.ChannelInfo.class) > 2, 5));
        app.eventBus.post(new SRInfoService.UnRegisterChannel(1607));
        // 1.5 seconds lets a poll already in progress post; no post in the 2.5 seconds after that
        // shows polling has stopped.
        app.idle(1.5);
        int posted = app.count(SRInfoService.ChannelInfo.class);
        app.idle(2.5);
        assertEquals(posted, app.count(SRInfoService.ChannelInfo.class));

        app.eventBus.post(new SRInfoService.RegisterChannel(164));
        // Registering 164 starts polling that channel, so the latest ChannelInfo carries id 164.
        assertTrue(app.waitFor(() -> app.last(SRInfoService.ChannelInfo.class).getChannel().getId() == 164, 5));
    }

    @Test
    public void destroyUnbindsTheServicesStopsTheirTasksAndClearsStickyEvents() throws Exception {
        app.channel();
        DateTimeUtils.setCurrentMillisOffset(DAY);
        assertTrue(app.waitFor(() -> app.count(SRInfoService.ChannelInfo.class) > 1, 5));

        // The fragment is taken before destroy, so it can still be checked against the default bus
        // afterwards.
        Fragment bottom = app.activity().getFragmentManager().findFragmentById(R.id.bottomLayout);
        app.controller.pause().stop().destroy();
        app.idle(0.5);
        assertFalse("the fragment leaves the bus", EventBus.getDefault().isRegistered(bottom));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        // Destroy removes the sticky events, so a later activity does not receive stale
        // registrations or channel info.
        assertFalse(app.sticky(SRInfoService.RegisterChannel.class).isPresent());
        assertFalse(app.sticky(SRInfoService.ChannelInfo.class).isPresent());
        int posted = app.count(SRInfoService.ChannelInfo.class);
        int beats = app.count(JibeActivity.HeartBeat.class);
        // No new ChannelInfo or HeartBeat within 2.5 seconds shows that both the polling and the
        // heartbeat tasks have stopped.
        app.idle(2.5);
        assertEquals("no poll after destroy", posted, app.count(SRInfoService.ChannelInfo.class));
        assertEquals("no heartbeat after destroy", beats, app.count(JibeActivity.HeartBeat.class));
    }
}
