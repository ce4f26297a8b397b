/*
 * Tests SRApi against SrStub, which is started once per class on a free port and set as the HTTP
 * proxy, so SRApi's SR URLs reach data that the stub computes for the current time.
 */
package jibe.sr.api;

import static org.junit.Assert.*;

import com.google.common.base.Optional;

import java.net.URL;
import java.nio.file.Paths;
import java.util.List;

import jibe.sr.api.json.SRChannel;
import jibe.sr.api.json.SRProgram;
import jibe.sr.api.json.SRSchedule;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import srstub.SrStub;

public class SRApiTest {
    private static SrStub stub;
    /**
     * JUnit 4 creates a new instance for each test method, so each test uses its own SRApi.
     */
    private final SRApi api = new SRApi();

    @BeforeClass
    public static void startStub() throws Exception {
        stub = SrStub.start(Paths.get("stubs"), 0);
        stub.useAsProxy();
    }

    @AfterClass
    public static void stopStub() {
        stub.stop();
    }

    @Test
    public void getChannelJoinsChannelStreamsEpisodesAndPlaylist() throws Exception {
        SRChannel channel = api.refreshChannel(1607).get();
        assertEquals(1607, channel.getId());
        assertEquals("c4177b", channel.getColor().get());
        assertEquals(Optional.of(new URL("http://sverigesradio.se/stream/1607-mp3-32")), channel.getLiveUrlPoorQuality());
        assertEquals(Optional.of(new URL("http://sverigesradio.se/stream/1607-mp3-128")), channel.getLiveUrlNormalQuality());
        // The channel data has streams for 32 and 128 only, so the high-quality URL is absent.
        assertFalse("no 192 stream in the data", channel.getLiveUrlHighQuality().isPresent());

        SRSchedule current = channel.getCurrentScheduledEpisode().get();
        assertTrue(current.getStartTime().get().isBeforeNow() && current.getEndTime().get().isAfterNow());
        // The next episode starts exactly when the current one ends.
        assertEquals(current.getEndTime(), channel.getNextScheduledEpisode().get().getStartTime());
        // the right-now episode names its program without an image: it comes from /programs
        SRProgram program = current.getProgram().get();
        // The stub's right-now program has only an id and a name, so the image must have been
        // filled in from the program lookup.
        assertTrue(program.getProgramImage().isPresent());
        assertEquals(api.getProgram(program.getId()).get().getProgramImage(), program.getProgramImage());
        assertTrue(channel.getPlayList().get().getSong().get().getArtist().isPresent());

        // getChannel returns the cached object, while refreshChannel fetches and returns a new
        // one.
        assertSame("cached", channel, api.getChannel(1607).get());
        assertNotSame("refreshed", channel, api.refreshChannel(1607).get());
    }

    @Test
    public void otherCallsAndUnknownIds() {
        List<SRSchedule> episodes = api.getChannelsEpisodes(164);
        // The stub lists today's episodes from midnight UTC, so the first start is a whole number
        // of days.
        assertEquals("from midnight UTC", 0, episodes.get(0).getStartTime().get().getMillis() % 86400000L);
        assertEquals(episodes.get(0).getEndTime(), episodes.get(1).getStartTime());
        // Channel 164's program has no image in the stub data.
        assertFalse(api.getCurrentScheduledEpisode(164).get().getProgram().get().getProgramImage().isPresent());
        assertTrue(api.getNextScheduledEpisode(164).isPresent());
        assertFalse(api.getPlaylist(164).get().getSong().isPresent());

        // For unknown ids the stub answers 404, and the API gives an absent value or an empty
        // list.
        assertFalse(api.getChannel(9999).isPresent());
        assertFalse(api.getProgram(9999).isPresent());
        assertTrue(api.getChannelsEpisodes(9999).isEmpty());
    }
}
