/*
 * Drives the center panel: a large image, compact text about the current program, and the stream
 * bitrate. Program and channel image events both go to the same image view, so the last one to
 * arrive is shown, and an absent image keeps the previous one. The channel color is darkened and
 * used as the background behind the image.
 */
package jibe.android.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Optional;

import jibe.android.R;
import jibe.android.streaming.StreamingService;
import jibe.android.streaming.application.ApplicationEventBus;
import jibe.android.streaming.sr.ChannelPrefsService;
import jibe.android.streaming.sr.SRInfoService;
import jibe.android.ui.ColorUtil;
import jibe.sr.RightNowProgramInfoBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CenterFragment extends JibeFragment {
    private static final Logger LOGGER = LoggerFactory.getLogger(CenterFragment.class);

    public CenterFragment() {
    }

    public CenterFragment(final ApplicationEventBus eventBus) {
        super(eventBus);
    }

    private TextView findChannelInfoTextView() {
        return (TextView) getActivity().findViewById(R.id.centerLayout_channelInfoTextView);
    }

    private ImageView findImageView() {
        return (ImageView) getActivity().findViewById(R.id.centerLayout_imageView);
    }

    private TextView findMediaQualityTextView() {
        return (TextView) getActivity().findViewById(R.id.centerLayout_mediaQualityTextView);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.center_layout, container, false);
    }

    public void onEventMainThread(final ChannelPrefsService.ProgramImage programImage) {
        setImage(programImage.getImage());
    }

    public void onEventMainThread(final ChannelPrefsService.ChannelImage channelImage) {
        setImage(channelImage.getImage());
    }

    public void onEventMainThread(final ChannelPrefsService.ChannelColor channelColor) {
        if (channelColor.getChannelColor().isPresent()) {
            setChannelColor(channelColor.getChannelColor().get());
        }
    }

    public void onEventMainThread(final StreamingService.Started started) {
        // The %d format needs an integral quality value; a quality of 128 shows "128 kbps".
        setMediaQualityText(String.format("%d kbps", started.getMediaQuality()));
    }

    public void onEventMainThread(final SRInfoService.ChannelInfo channelInfo) {
        // Uses the COMPACT current-program text, while the bottom bar shows the FULL form.
        final String rightNowText = RightNowProgramInfoBuilder.buildRightNowInfoTextCurrent(channelInfo.getChannel(),
                RightNowProgramInfoBuilder.Format.COMPACT);
        setChannelInfoText(rightNowText);
    }

    private void setChannelColor(final Integer color) {
        // The color is darkened through ColorUtil before being set as the image's background.
        findImageView().setBackgroundColor(ColorUtil.darker(color));
    }

    private void setChannelInfoText(final String channelInfoText) {
        findChannelInfoTextView().setText(channelInfoText);
    }

    /**
     * An absent image leaves the current picture in place.
     */
    private void setImage(final Optional<Uri> image) {
        LOGGER.info("setImage: " + image);
        if (image.isPresent()) {
            findImageView().setImageURI(image.get());
        }
    }

    private void setMediaQualityText(final String mediaQualityText) {
        findMediaQualityTextView().setText(mediaQualityText);
    }
}
