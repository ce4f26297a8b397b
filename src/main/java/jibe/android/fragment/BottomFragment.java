/*
 * Drives the bottom bar: a channel image, a scrolling info text, start and stop buttons, and a
 * progress bar. Bus events handled on the main thread set which of the two buttons or the progress
 * bar is visible. During preparing or buffering they swap the info text for a placeholder, keep
 * the real text in savedChannelInfoText, and restore it on Started or buffering end. The buttons
 * only post Start or Pause, and the visible state changes when the matching events come back.
 */
package jibe.android.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.base.Strings;

import jibe.android.R;
import jibe.android.streaming.MediaPlayerService;
import jibe.android.streaming.StreamingService;
import jibe.android.streaming.application.ApplicationEventBus;
import jibe.android.streaming.sr.ChannelPrefsService;
import jibe.android.streaming.sr.SRInfoService;
import jibe.sr.RightNowProgramInfoBuilder;

public class BottomFragment extends JibeFragment {
    /**
     * The last real info text; the buffering and preparing placeholders are filtered out before
     * saving, and absent means a restore blanks the view.
     */
    private Optional<String> savedChannelInfoText = Optional.absent();
    /**
     * Present from a Prepare event until the next Prepared; while present, new channel info is
     * stored but not shown.
     */
    private Optional<MediaPlayerService.Prepare> prepare = Optional.absent();

    public BottomFragment() {
    }

    public BottomFragment(final ApplicationEventBus eventBus) {
        super(eventBus);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        // The layout is not attached here (false), because the fragment machinery adds the
        // returned view to the container.
        final View bottomLayout = inflater.inflate(R.layout.bottom_layout, container, false);
        /* TextView must be selected for the ticker to run */
        bottomLayout.findViewById(R.id.bottomLayout_textView).setSelected(true);
        return bottomLayout;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupStartButton();
        setupStopButton();
    }

    /**
     * Views are looked up through the activity, not the fragment's own view, so these finders
     * resolve only once the layout is in the activity's hierarchy.
     */
    private ImageView findChannelImageView() {
        return (ImageView) getActivity().findViewById(R.id.bottomLayout_imageView);
    }

    private TextView findChannelInfoTextView() {
        return (TextView) getActivity().findViewById(R.id.bottomLayout_textView);
    }

    private ProgressBar findProgressBar() {
        return (ProgressBar) getActivity().findViewById(R.id.bottomLayout_progressBar);
    }

    private Button findStartButton() {
        return (Button) getActivity().findViewById(R.id.bottomLayout_startButton);
    }

    private Button findStopButton() {
        return (Button) getActivity().findViewById(R.id.bottomLayout_stopButton);
    }

    /**
     * Both null and empty text become absent, so an empty view saves as absent.
     */
    private Optional<String> getChannelInfoText() {
        final CharSequence charSequence = findChannelInfoTextView().getText();
        return charSequence != null
                ? Optional.fromNullable(Strings.emptyToNull(charSequence.toString()))
                : Optional.<String>absent();
    }

    /**
     * An event without a color is ignored.
     */
    public void onEventMainThread(final ChannelPrefsService.ChannelColor channelColor) {
        if (channelColor.getChannelColor().isPresent()) {
            setChannelColor(channelColor.getChannelColor().get());
        }
    }

    public void onEventMainThread(final ChannelPrefsService.ChannelImage channelImage) {
        if (channelImage.getImage().isPresent()) {
            setChannelImage(channelImage.getImage().get());
        }
    }

    public void onEventMainThread(final ChannelPrefsService.ProgramImage programImage) {
        setProgramImage(programImage.getImage());
    }

    /**
     * During preparation the text is only saved. The next Started or BufferingEnd restores it.
     * Otherwise it is saved and shown, so a later restore brings back the newest info.
     */
    public void onEventMainThread(final SRInfoService.ChannelInfo channelInfo) {
        final String rightNowText = RightNowProgramInfoBuilder.buildRightNowInfoText(channelInfo.getChannel(),
                RightNowProgramInfoBuilder.Format.FULL);
        final Optional<String> channelInfoText = Optional.of(rightNowText);
        saveChannelInfoText(channelInfoText);
        if (!prepare.isPresent()) {
            setChannelInfoText(channelInfoText);
        }
    }

    /**
     * Besides swapping the buttons, this restores the saved info text.
     */
    public void onEventMainThread(final StreamingService.Started started) {
        toggleMediaButtonStarted();
    }

    public void onEventMainThread(final StreamingService.Paused paused) {
        toggleMediaButtonPaused();
    }

    /**
     * Only clears the preparing flag; buttons and text stay in the preparing state until Started
     * arrives.
     */
    public void onEventMainThread(final MediaPlayerService.Prepared prepared) {
        prepare = Optional.absent();
    }

    /**
     * The parameter shadows the field, hence the this qualifier.
     */
    public void onEventMainThread(final MediaPlayerService.Prepare prepare) {
        this.prepare = Optional.of(prepare);
        toggleMediaButtonPreparing();
    }

    /**
     * Shows the same preparing state as Prepare but leaves the prepare flag unset, so arriving
     * channel info still replaces the placeholder.
     */
    public void onEventMainThread(final MediaPlayerService.Completed completed) {
        toggleMediaButtonPreparing();
    }

    /**
     * Info events that are neither buffering start nor end are ignored.
     */
    public void onEventMainThread(final MediaPlayerService.Info info) {
        if (info.isBufferingStart()) {
            toggleMediaButtonBufferingStart();
        } else if (info.isBufferingEnd()) {
            toggleMediaButtonBufferingEnd();
        }
    }

    private void restoreChannelInfoText() {
        setChannelInfoText(savedChannelInfoText);
    }

    private void saveChannelInfoText(final Optional<String> channelInfoText) {
        // A placeholder on screen is never saved. Trace: "P1 news" is shown, buffering start saves
        // it and shows buffering, then Prepare reads the buffering text, skips saving it and shows
        // preparing. Started then restores "P1 news".
        if (channelInfoText.isPresent()
                && (channelInfoText.get().equals(getString(R.string.buffering))
                || channelInfoText.get().equals(getString(R.string.preparing)))) {
            /* ignore buffering / preparing text */
        } else {
            savedChannelInfoText = channelInfoText;
        }
    }

    private void saveCurrentAndSetChannelInfoText(final Optional<String> channelInfoText) {
        // The screen must be read before it is overwritten, or the placeholder would be read back
        // instead of the real text.
        saveChannelInfoText(getChannelInfoText());
        setChannelInfoText(channelInfoText);
    }

    private void setChannelColor(final Integer color) {
    }

    private void setChannelImage(final Uri image) {
        findChannelImageView().setImageURI(image);
    }

    private void setChannelInfoText(final Optional<String> text) {
        if (text.isPresent()) {
            findChannelInfoTextView().setText(text.get());
        } else {
            // Absent text clears the view rather than leaving stale info.
            findChannelInfoTextView().setText("");
        }
    }

    private void setProgramImage(final Optional<Uri> image) {
    }

    private void setupStartButton() {
        findStartButton().setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View view) {
                        // Button visibility does not change here; it waits for the Started event.
                        eventBus.post(new StreamingService.Start());
                    }
                });
    }

    private void setupStopButton() {
        findStopButton().setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View view) {
                        // The Paused event, not this click, switches the buttons back.
                        eventBus.post(new StreamingService.Pause());
                    }
                });
    }

    private void toggleMediaButtonBufferingEnd() {
        toggleMediaButtonStarted();
        restoreChannelInfoText();
    }

    private void toggleMediaButtonBufferingStart() {
        toggleMediaButtonCompleted();
        saveCurrentAndSetChannelInfoText(Optional.of(getString(R.string.buffering)));
    }

    /**
     * A busy state: both buttons are hidden and the progress bar is shown; the buffering and
     * preparing states reuse it.
     */
    private void toggleMediaButtonCompleted() {
        findStartButton().setVisibility(View.INVISIBLE);
        findStopButton().setVisibility(View.INVISIBLE);
        findProgressBar().setVisibility(View.VISIBLE);
    }

    /**
     * The info text is left untouched when paused.
     */
    private void toggleMediaButtonPaused() {
        findStartButton().setVisibility(View.VISIBLE);
        findStopButton().setVisibility(View.INVISIBLE);
        findProgressBar().setVisibility(View.INVISIBLE);
    }

    private void toggleMediaButtonPreparing() {
        toggleMediaButtonCompleted();
        saveCurrentAndSetChannelInfoText(Optional.of(getString(R.string.preparing)));
    }

    private void toggleMediaButtonStarted() {
        // Restoring first means any placeholder text is replaced as the started state appears.
        restoreChannelInfoText();
        findStartButton().setVisibility(View.INVISIBLE);
        findStopButton().setVisibility(View.VISIBLE);
        findProgressBar().setVisibility(View.INVISIBLE);
    }
}
