/*
 * Tests the right-now texts built from channels that JsonParser reads from SR-shaped JSON. Episode
 * times are whole hours on a single UTC day. The default Joda zone is set to UTC for each test and
 * restored afterwards, so HH:mm times print as the given hours.
 */
package jibe.sr;

import static jibe.sr.RightNowProgramInfoBuilder.Format.COMPACT;
import static jibe.sr.RightNowProgramInfoBuilder.Format.FULL;
import static jibe.sr.RightNowProgramInfoBuilder.buildRightNowInfoText;
import static jibe.sr.RightNowProgramInfoBuilder.buildRightNowInfoTextCurrent;
import static org.junit.Assert.*;

import com.google.gson.JsonParseException;

import jibe.sr.api.json.SRChannel;
import jibe.sr.api.json.SRChannelsSingle;
import jibe.sr.api.json.SRPlaylistEntity;
import jibe.sr.api.json.SRSchedule;
import jibe.util.json.JsonParser;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The right-now texts, from channels as JsonParser reads them from SR-shaped JSON.
 */
public class RightNowProgramInfoBuilderTest {
    /**
     * Episode hours are added as offsets to this midnight.
     */
    private static final long DAY_START = 1401926400000L; // 2014-06-05T00:00Z
    private static final String SONG = "{\"artist\":\"Anna Berg\",\"title\":\"Winter Road\"}";
    /**
     * The zone in force before the test, captured per instance so that the After method can
     * restore it.
     */
    private final DateTimeZone zone = DateTimeZone.getDefault();

    @Before
    public void inUtc() {
        DateTimeZone.setDefault(DateTimeZone.UTC);
    }

    @After
    public void restoreZone() {
        DateTimeZone.setDefault(zone);
    }

    private static String episode(String title, int startHour, int endHour) {
        // Times use SR's "/Date(millis)/" form; for example, startHour 6 gives DAY_START +
        // 21,600,000.
        return String.format("{\"title\":\"%s\",\"starttimeutc\":\"/Date(%d)/\",\"endtimeutc\":\"/Date(%d)/\",\"program\":{\"id\":1}}",
                title, DAY_START + startHour * 3600000L, DAY_START + endHour * 3600000L);
    }

    /**
     * A null current or next episode leaves its key out of the JSON; a null song leaves the play
     * list unset.
     */
    private static SRChannel channel(String current, String next, String song) {
        SRChannel channel = JsonParser.parse("{\"channel\":{\"id\":1607,\"color\":\"c4177b\""
                + (current == null ? "" : ",\"currentscheduledepisode\":" + current)
                + (next == null ? "" : ",\"nextscheduledepisode\":" + next) + "}}", SRChannelsSingle.class).getChannel();
        if (song != null) {
            channel.setPlayList(JsonParser.parse("{\"playlist\":{\"song\":" + song + "}}", SRPlaylistEntity.class).getPlaylist());
        }
        return channel;
    }

    @Test
    public void fullGivesTheTimesCompactOnlyTheTitlesCurrentOnlyWhatIsOnAir() {
        SRChannel channel = channel(episode("Morning", 6, 10), episode("Noon", 10, 12), SONG);
        // Parts are joined with " | ": FULL adds "(start - end)" and the next episode's start
        // time, COMPACT keeps only the titles, and the Current variants drop the "Next:" part.
        assertEquals("Morning (06:00 - 10:00) | Anna Berg - Winter Road | Next: Noon (10:00)", buildRightNowInfoText(channel, FULL));
        assertEquals("Morning | Anna Berg - Winter Road | Next: Noon", buildRightNowInfoText(channel, COMPACT));
        assertEquals("Morning (06:00 - 10:00) | Anna Berg - Winter Road", buildRightNowInfoTextCurrent(channel, FULL));
        assertEquals("Morning | Anna Berg - Winter Road", buildRightNowInfoTextCurrent(channel, COMPACT));
    }

    @Test
    public void absentPartsAreLeftOut() {
        // With no episodes and no play list the text is empty, with no separators.
        assertEquals("", buildRightNowInfoText(channel(null, null, null), FULL));
        // A song without an artist gives only its title, with no " - ".
        assertEquals("Winter Road | Next: Noon (10:00)", buildRightNowInfoText(channel(null, episode("Noon", 10, 12), "{\"title\":\"Winter Road\"}"), FULL));
        // An empty song object adds no part at all.
        assertEquals("Morning (06:00 - 10:00)", buildRightNowInfoText(channel(episode("Morning", 6, 10), null, "{}"), FULL));
        // An episode without times shows only its title, and an empty next episode adds no "Next:"
        // part.
        assertEquals("Morning", buildRightNowInfoText(channel("{\"title\":\"Morning\"}", "{}", null), FULL));
    }

    @Test
    public void parserReadsSrDatesAsUtcAndRefusesOthers() {
        SRSchedule episode = channel(episode("Morning", 6, 10), null, null).getCurrentScheduledEpisode().get();
        // The millisecond value is read as a UTC instant: six hours after DAY_START is 06:00 UTC.
        assertEquals(new DateTime(2014, 6, 5, 6, 0, DateTimeZone.UTC), episode.getStartTime().get());
        assertEquals(1, episode.getProgram().get().getId());
        assertEquals("c4177b", channel(null, null, null).getColor().get());
        try {
            // An ISO date string in place of the /Date()/ form makes parsing fail with
            // JsonParseException.
            JsonParser.parse("{\"starttimeutc\":\"2014-06-05T06:00Z\"}", SRSchedule.class);
            fail();
        } catch (JsonParseException expected) {
            // not SR's date form
        }
    }
}
