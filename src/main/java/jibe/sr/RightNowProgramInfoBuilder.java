/*
 * Turns a channel's right-now episode, song and next episode into one line of display text.
 * buildCurrentParts collects the episode part and then the song part into a new list.
 * buildRightNowInfoText appends the next-episode part to that list, while
 * buildRightNowInfoTextCurrent joins the list as it is. Every time shown goes through printTime,
 * so UTC schedule times appear in the device's zone. The class keeps no state and cannot be
 * instantiated.
 */
package jibe.sr;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.util.List;

import jibe.sr.api.json.SRChannel;
import jibe.sr.api.json.SRPlayList;
import jibe.sr.api.json.SRSchedule;
import jibe.util.datetime.DateTimeUtil;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Builds a channel's right-now texts. Parts that are absent are left out.
 */
public class RightNowProgramInfoBuilder {

    private static final String SEPARATOR = " | ";
    private static final String NEXT = "Next: ";

    public enum Format {
        /**
         * Episodes with their times, e.g. "Morning (06:00 - 10:00) | Artist - Song | Next: Noon (10:00)".
         */
        FULL,
        /**
         * Episode titles only, e.g. "Morning | Artist - Song | Next: Noon".
         */
        COMPACT
    }

    private RightNowProgramInfoBuilder() {
    }

    /**
     * The episode on air, the song on air and the next episode.
     */
    public static String buildRightNowInfoText(SRChannel channel, Format format) {
        // The list is new on each call, so appending the next part here has no effect on
        // buildRightNowInfoTextCurrent.
        List<String> parts = buildCurrentParts(channel, format);
        Optional<SRSchedule> next = channel.getNextScheduledEpisode();
        // A next episode without a title is dropped entirely, even in FULL format when it has a
        // start time.
        if (next.isPresent() && next.get().getTitle().isPresent()) {
            String nextText = NEXT + next.get().getTitle().get();
            // In FULL format, a missing start time drops only the parenthesised time, not the
            // title.
            if (format == Format.FULL && next.get().getStartTime().isPresent()) {
                nextText += " (" + printTime(next.get().getStartTime().get()) + ")";
            }
            parts.add(nextText);
        }
        // With no parts the result is an empty string, and a single part gets no separator.
        return Joiner.on(SEPARATOR).join(parts);
    }

    /**
     * Only what is on air: the episode and the song.
     */
    public static String buildRightNowInfoTextCurrent(SRChannel channel, Format format) {
        return Joiner.on(SEPARATOR).join(buildCurrentParts(channel, format));
    }

    private static List<String> buildCurrentParts(SRChannel channel, Format format) {
        List<String> parts = Lists.newArrayList();
        Optional<SRSchedule> current = channel.getCurrentScheduledEpisode();
        if (current.isPresent() && current.get().getTitle().isPresent()) {
            String currentText = current.get().getTitle().get();
            // Both times are required; with only one of them the title is shown without times.
            if (format == Format.FULL && current.get().getStartTime().isPresent() && current.get().getEndTime().isPresent()) {
                currentText += " (" + printTime(current.get().getStartTime().get()) + " - "
                        + printTime(current.get().getEndTime().get()) + ")";
            }
            parts.add(currentText);
        }
        Optional<SRPlayList> playList = channel.getPlayList();
        if (playList.isPresent() && playList.get().getSong().isPresent()) {
            SRPlayList.Song song = playList.get().getSong().get();
            // skipNulls drops whichever of artist and title is absent, so a song with only an
            // artist gives "Artist" with no dash. With both absent the text is empty and is
            // skipped below.
            String songText = Joiner.on(" - ").skipNulls().join(song.getArtist().orNull(), song.getTitle().orNull());
            if (!songText.isEmpty()) {
                parts.add(songText);
            }
        }
        return parts;
    }

    /**
     * In the device's time zone, e.g. "14:00".
     */
    private static String printTime(DateTime time) {
        // withZone keeps the instant and changes only the zone the hours and minutes are read in.
        // For example, 04:00 UTC prints as 06:00 when the default zone is UTC+2.
        return DateTimeUtil.printShortTime(time.withZone(DateTimeZone.getDefault()));
    }
}
