/*
 * Binds the streaming screen's views to events from the application event bus and turns those
 * events into view changes. init looks up the views, applies the last channel image and color held
 * as sticky events, registers this object on the bus and schedules a counter reset. After that,
 * each onEventMainThread overload maps one event type to one view update. The play and pause
 * buttons post Start and Pause requests, and their visibility changes only when Started, Paused or
 * Completed events come back. Tapping the root layout ten times makes the hidden debug text views
 * visible.
 */
package jibe.android.ui;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.inject.Inject;

import java.util.concurrent.atomic.AtomicInteger;

import jibe.android.R;
import jibe.android.streaming.MediaPlayerService;
import jibe.android.streaming.StreamingService;
import jibe.android.streaming.application.ApplicationEventBus;
import jibe.android.streaming.application.JibeActivity;
import jibe.android.streaming.application.StreamingActivity;
import jibe.android.streaming.monitor.ChangeMonitor;
import jibe.android.streaming.sr.ChannelPrefsService;
import jibe.android.streaming.sr.SRInfoService;
import jibe.sr.RightNowProgramInfoBuilder;
import jibe.sr.api.json.SRChannel;
import jibe.util.datetime.DateTimeUtil;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamingViewController {

    private static Logger LOGGER = LoggerFactory.getLogger(StreamingViewController.class);
    private StreamingActivity activity;
    private ImageView channelImageView;
    private TextView channelInfoTextView;
    private TextView currentDateTextView;
    private TextView currentTimeTextView;
    private TextView debugConnectivitySpeedTextView;
    private TextView debugMediaPlayerInfoTextView;
    private TextView debugStreamingServiceInfoTextView;
    private ApplicationEventBus eventBus;
    /**
     * Guards init so a second call only logs a warning; release clears it so init can run again.
     */
    private boolean isInit = false;
    private ImageView mediaPauseButton;
    private ImageView mediaPlayButton;
    private TextView mediaQualityTextView;
    /**
     * Absent until init and again after release; init seeds it from ChangeMonitor and each
     * Connectivity event replaces it.
     */
    private Optional<ChangeMonitor.Connectivity> connectivity = Optional.absent();
    private ProgressBar progressBar;
    private ImageView programImageView;
    private AtomicInteger channelImageClicked = new AtomicInteger(0);
    /**
     * Counts taps on the root layout; the task scheduled in init sets it back to zero, so the taps
     * must come close together.
     */
    private AtomicInteger rootLayoutClicked = new AtomicInteger(0);

    /**
     * Only stores the collaborators; no view is looked up until init runs.
     */
    @Inject
    public StreamingViewController(StreamingActivity activity, ApplicationEventBus eventBus) {
        this.activity = activity;
        this.eventBus = eventBus;
    }

    public void init() {
        if (isInit) {
            LOGGER.warn("already init");
        } else {
            // Takes the current connectivity at once rather than waiting for the first
            // Connectivity event.
            this.connectivity = Optional.of(ChangeMonitor.getConnectivity(activity));
            // Must come before registering, because every handler dereferences view fields that
            // stay null until setupView assigns them.
            setupView();
            eventBus.registerSticky(this);
            isInit = true;
            // The task runs on a fixed period given as Seconds.THREE and zeroes the tap counter
            // each time, which limits how many taps can build up toward the debug threshold.
            activity.scheduleAtFixedRate(new Runnable() {
                public void run() {
                    rootLayoutClicked.set(0);
                }
            }, Seconds.THREE);
        }
    }

    /**
     * Shows the pause button and the stream quality, e.g. a quality of 128 becomes "128 kbps".
     */
    public void onEventMainThread(StreamingService.Started started) {
        toggleMediaButtonStarted();
        setMediaQualityText(String.format("%d kbps", started.getMediaQuality()));
    }

    public void onEventMainThread(StreamingService.ProgressOn event) {
        progressOn();
    }

    public void onEventMainThread(StreamingService.ProgressOff event) {
        progressOff();
    }

    public void onEventMainThread(MediaPlayerService.Completed completed) {
        toggleMediaButtonCompleted();
    }

    /**
     * Clears the quality text, since no stream is playing while paused.
     */
    public void onEventMainThread(StreamingService.Paused paused) {
        toggleMediaButtonPaused();
        setMediaQualityText("");
    }

    /**
     * An absent color leaves the current background colors unchanged.
     */
    public void onEventMainThread(ChannelPrefsService.ChannelColor channelColor) {
        if (channelColor.getChannelColor().isPresent()) {
            setChannelColor(channelColor.getChannelColor().get());
        }
    }

    public void onEventMainThread(ChannelPrefsService.ChannelImage channelImage) {
        if (channelImage.getImage().isPresent()) {
            setChannelImage(channelImage.getImage().get());
        }
    }

    /**
     * The Optional is passed on as is, so an absent image hides the program image view.
     */
    public void onEventMainThread(ChannelPrefsService.ProgramImage programImage) {
        setProgramImage(programImage.getImage());
    }

    public void onEventMainThread(SRInfoService.ChannelInfo channelInfo) {
        final SRChannel channel = channelInfo.getChannel();
        setChannelInfoText(RightNowProgramInfoBuilder.buildRightNowInfoText(channel, RightNowProgramInfoBuilder.Format.FULL));
    }

    public void onEventMainThread(StreamingService.ConnectionSpeedMeterTask.Kbps kbps) {
        setConnectivitySpeedText(String.format("%s Kbps", kbps.getValue().toPlainString()));
    }

    public void onEventMainThread(MediaPlayerService.Info info) {
        setMediaPlayerInfoText(info.getInfo());
    }

    public void onEventMainThread(StreamingService.Info info) {
        setStreamingServiceText(info.getInfo());
    }

    /**
     * Without audio focus the stream does not start, so the screen falls back to the paused state
     * and the play button shows.
     */
    public void onEventMainThread(StreamingService.ReadyForPrepareButNoAudioFocus event) {
        toggleMediaButtonPaused();
    }

    /**
     * Poor connection quality hides both buttons, the same state as a completed stream.
     */
    public void onEventMainThread(StreamingService.NotReadyForPrepareOnConnectionQuality event) {
        toggleMediaButtonCompleted();
    }

    public void onEventMainThread(JibeActivity.HeartBeat heartBeat) {
        setCurrentTime(heartBeat.getCurrentTime());
    }

    public void onEventMainThread(ChangeMonitor.Connectivity connectivity) {
        this.connectivity = Optional.of(connectivity);
    }

    /**
     * Views and their listeners stay bound; a later init looks them up again and registers anew.
     */
    public void release() {
        eventBus.unregister(this);
        this.connectivity = Optional.absent();
        isInit = false;
    }

    private void debugOn() {
        debugConnectivitySpeedTextView.setVisibility(View.VISIBLE);
        debugMediaPlayerInfoTextView.setVisibility(View.VISIBLE);
        debugStreamingServiceInfoTextView.setVisibility(View.VISIBLE);

    }

    /**
     * Resets the background to the stop drawable as well, so the button has that image whenever it
     * is shown again.
     */
    private void mediaPauseButtonInvisible() {
        mediaPauseButton.setVisibility(View.INVISIBLE);
        mediaPauseButton.setBackgroundResource(R.drawable.media_stop_button);
    }

    private void mediaPauseButtonVisible() {
        mediaPauseButton.setBackgroundResource(R.drawable.media_stop_button);
        mediaPauseButton.setVisibility(View.VISIBLE);
    }

    private void mediaPlayButtonInvisible() {
        mediaPlayButton.setVisibility(View.INVISIBLE);
        mediaPlayButton.setBackgroundResource(R.drawable.media_start_button);
    }

    private void mediaPlayButtonVisible() {
        mediaPlayButton.setBackgroundResource(R.drawable.media_start_button);
        mediaPlayButton.setVisibility(View.VISIBLE);
    }

    private void progressOff() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void progressOn() {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Applies one color to each view given, in order; with no views it does nothing.
     */
    private void setBackgroundColor(int color, View... view) {
        for (View v : view) {
            v.setBackgroundColor(color);
        }
    }

    private void setBorderColor(int color) {
    }

    /**
     * The darker shade of the channel color goes behind the channel info and the current time.
     */
    private void setChannelColor(Integer color) {
        setBackgroundColor(ColorUtil.darker(color), channelInfoTextView, currentTimeTextView);
        setBorderColor(ColorUtil.darker(color));
    }

    private void setChannelImage(Uri uri) {
        channelImageView.setImageURI(uri);
    }

    private void setChannelInfoText(String text) {
        LOGGER.info("setChannelInfoText: " + channelInfoTextView);
        channelInfoTextView.setText(text);
    }

    private void setConnectivitySpeedText(String text) {
        // Text is written only once debug mode has made the view visible; values that arrive
        // earlier are dropped.
        if (debugConnectivitySpeedTextView.getVisibility() == View.VISIBLE) {
            debugConnectivitySpeedTextView.setText(text);
        }
    }

    /**
     * The time and the date are compared separately and each view is set only when its formatted
     * text has changed, so most heartbeats leave the date view untouched.
     */
    private void setCurrentTime(DateTime currentTime) {
        String str = DateTimeUtil.printShortTime(currentTime);
        CharSequence text = currentTimeTextView.getText();
        if (!str.equals(text)) {
            currentTimeTextView.setText(str);
        }
        str = DateTimeUtil.printLongDate(currentTime);
        text = currentDateTextView.getText();
        if (!str.equals(text)) {
            currentDateTextView.setText(str);
        }
    }

    private void setMediaPlayerInfoText(String text) {
        if (debugMediaPlayerInfoTextView.getVisibility() == View.VISIBLE) {
            debugMediaPlayerInfoTextView.setText(text);
        }
    }

    private void setMediaQualityText(String text) {
        mediaQualityTextView.setText(text);
    }

    /**
     * GONE rather than INVISIBLE, so the layout gives the missing image no space.
     */
    private void setProgramImage(Optional<Uri> uri) {
        if (!uri.isPresent()) {
            programImageView.setVisibility(View.GONE);
        } else {
            programImageView.setImageURI(uri.get());
            programImageView.setVisibility(View.VISIBLE);
        }
    }

    private void setStreamingServiceText(String text) {
        if (debugStreamingServiceInfoTextView.getVisibility() == View.VISIBLE) {
            debugStreamingServiceInfoTextView.setText(text);
        }
    }

    /**
     * The return value is not used by setupView; the click listener is what matters.
     */
    private View setupRootLayout() {
        View answer = activity.findViewById(R.id.rootLayout);
        answer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only the tenth tap matches, so debugOn runs once per run of taps; later taps go
                // past 10 until the counter is reset.
                if (rootLayoutClicked.incrementAndGet() == 10) {
                    debugOn();
                }
            }
        });
        return answer;
    }

    /**
     * updateFromEvents must come last, because it writes to channelImageView, channelInfoTextView
     * and currentTimeTextView.
     */
    private void setupView() {
        setupRootLayout();
        progressBar = (ProgressBar) activity.findViewById(R.id.progressbar);
        currentDateTextView = (TextView) activity.findViewById(R.id.currentDateTextView);
        currentTimeTextView = (TextView) activity.findViewById(R.id.currentTimeTextView);
        channelImageView = (ImageView) activity.findViewById(R.id.channelImageView);
        programImageView = (ImageView) activity.findViewById(R.id.programImageView);
        mediaQualityTextView = (TextView) activity.findViewById(R.id.centerLayout_mediaQualityTextView);
        // Each setup method also assigns its field directly; the click listeners read both button
        // fields when clicked, so both must be set before the first click.
        mediaPlayButton = setupMediaPlayButton();
        mediaPauseButton = setupMediaPauseButton();
        channelInfoTextView = (TextView) activity.findViewById(R.id.channelInfoTextView);
        debugConnectivitySpeedTextView = (TextView) activity.findViewById(R.id.debugConnectivitySpeedTextView);
        debugMediaPlayerInfoTextView = (TextView) activity.findViewById(R.id.debugMediaPlayerInfoTextView);
        debugStreamingServiceInfoTextView = (TextView) activity.findViewById(R.id.debugStreamingServiceInfoTextView);
        updateFromEvents();
    }

    private ImageView setupMediaPauseButton() {
        mediaPauseButton = (ImageView) activity.findViewById(R.id.mediaPauseButton);
        mediaPauseButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Only posts the request; the visibility of the buttons changes when a Paused
                // event comes back.
                eventBus.post(new StreamingService.Pause());
                mediaPauseButton.setBackgroundResource(R.drawable.media_stop_button);
                mediaPlayButton.setBackgroundResource(R.drawable.media_start_button);
            }
        });
        return mediaPauseButton;
    }

    private ImageView setupMediaPlayButton() {
        mediaPlayButton = (ImageView) activity.findViewById(R.id.mediaPlayButton);
        mediaPlayButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Only posts the request; the visibility of the buttons changes when a Started
                // event comes back.
                eventBus.post(new StreamingService.Start());
                mediaPlayButton.setBackgroundResource(R.drawable.media_start_button);
                mediaPauseButton.setBackgroundResource(R.drawable.media_stop_button);
            }
        });
        return mediaPlayButton;
    }

    /**
     * Hides both buttons, so the user cannot start or pause until a later event shows one of them
     * again.
     */
    private void toggleMediaButtonCompleted() {
        mediaPauseButtonInvisible();
        mediaPlayButtonInvisible();
    }

    private void toggleMediaButtonPaused() {
        mediaPauseButtonInvisible();
        mediaPlayButtonVisible();
    }

    private void toggleMediaButtonStarted() {
        mediaPlayButtonInvisible();
        mediaPauseButtonVisible();
    }

    /**
     * Gives a freshly built view the last channel image and color that were posted before this
     * controller existed; an absent event or an absent value inside it is skipped.
     */
    private void updateFromEvents() {
        Optional<ChannelPrefsService.ChannelImage> channelImage = eventBus.getStickyEvent(ChannelPrefsService.ChannelImage.class);
        if (channelImage.isPresent() && channelImage.get().getImage().isPresent()) {
            setChannelImage(channelImage.get().getImage().get());
        }
        Optional<ChannelPrefsService.ChannelColor> channelColor = eventBus.getStickyEvent(ChannelPrefsService.ChannelColor.class);
        if (channelColor.isPresent() && channelColor.get().getChannelColor().isPresent()) {
            setChannelColor(channelColor.get().getChannelColor().get());
        }
    }
}
