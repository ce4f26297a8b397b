/*
 * Wraps the Sveriges Radio HTTP API v2, turning JSON responses into channel, schedule, playlist
 * and program objects, and returns Guava Optional values or empty lists instead of throwing when a
 * request or lookup fails. Channels come through a static one-hour cache shared by every instance,
 * and each cache miss runs fetchChannel. fetchChannel downloads the channel, probes live stream
 * addresses from an M3U file, and attaches the current and next episodes and the playlist, each
 * with its own HTTP request. Request URLs are built by joining the base address, an endpoint path
 * and the shared format parameters.
 */
package jibe.sr.api;

import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import jibe.sr.api.json.SRChannel;
import jibe.sr.api.json.SRChannelsSingle;
import jibe.sr.api.json.SRPlayList;
import jibe.sr.api.json.SRPlaylistEntity;
import jibe.sr.api.json.SRProgram;
import jibe.sr.api.json.SRProgramsSingle;
import jibe.sr.api.json.SRSchedule;
import jibe.sr.api.json.SRScheduledEpisodes;
import jibe.util.http.HttpUtil;
import jibe.util.json.JsonParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SRApi {

  private static final String API_CHANNELS = "/channels";

  private static final String API_CHANNELS_CHANNEL_ID = "/channels/%d";

  private static final String API_LIVE_M3U = "http://sverigesradio.se/topsy/direkt/%d-lo-mp3.m3u";

  private static final String API_PLAYLISTS_RIGHT_NOW = "/playlists/rightnow";

  private static final String API_PLAYLISTS_RIGHT_NOW_CHANNEL_ID = "/playlists/rightnow?channelid=%d";

  private static final String API_PROGRAMS = "/programs";

  private static final String API_PROGRAMS_PROGRAM_ID = "/programs/%d";

  private static final String API_SCHEDULED_EPISODES = "/scheduledepisodes";

  private static final String API_SCHEDULED_EPISODES_CHANNEL_ID = "/scheduledepisodes?channelid=%d";

  private static final String API_SCHEDULED_EPISODES_RIGHT_NOW = "/scheduledepisodes/rightnow";

  private static final String API_SCHEDULED_EPISODES_RIGHT_NOW_CHANNEL_ID = "/scheduledepisodes/rightnow?channelid=%d";

  /**
   * A format param
   */
  public static final String CHANNEL_ID_PARAM = "channelid=%d";

  /**
   * The default parameters.
   * <p>
   * format=json       - Return data in JSON format.
   * indent=true       - Include line breaks in the JSON.
   * pagination=false  - Returns all results on a single page.
   */
  public static final String FORMAT_PARAMS = "format=json&indent=true&pagination=false";

  /**
   * High quality (192 kb/s)
   */
  public static final int HIGH_QUALITY_KBPS = 192;

  public static final String HTTP_SR_API_V2 = "http://api.sr.se/api/v2";

  /**
   * Low quality (64 kb/s)
   */
  public static final int LOW_QUALITY_KBPS = 64;

  /**
   * Normal quality (128 kb/s)
   */
  public static final int NORMAL_QUALITY_KBPS = 128;

  /**
   * Poor quality (32 kb/s)
   */
  public static final int POOR_QUALITY_KBPS = 32;

  private static Logger LOGGER = LoggerFactory.getLogger(SRApi.class);

  /**
   * Static, so all SRApi instances share it; entries expire 3600 seconds after being written, and
   * refreshChannel can evict one sooner.
   */
  private static Cache<Integer, SRChannel> channelsCache = CacheBuilder.newBuilder().expireAfterWrite(3600,
          TimeUnit.SECONDS).build();

  /**
   * Cache hit returns the stored channel; a miss runs fetchChannel on this thread. When
   * fetchChannel is absent, get() throws inside the loader, the cache wraps that, and the catch
   * turns it into absent, so failures are not cached and the next call tries again.
   */
  public Optional<SRChannel> getChannel(final int channelId) {
    SRChannel srChannel;
    try {
      srChannel = channelsCache.get(channelId, new Callable<SRChannel>() {
        @Override
        public SRChannel call() throws Exception {
          return fetchChannel(channelId).get();
        }
      });
    } catch (Exception e) {
      return Optional.absent();
    }
    return Optional.fromNullable(srChannel);
  }

  /**
   * A failed request yields an empty list rather than null.
   */
  public List<SRSchedule> getChannelsEpisodes(int channelId) {
    final String url = buildScheduledEpisodesChannelIdURL(channelId);
    Optional<String> jsonData = HttpUtil.executeRequestToResponseString(url);
    return !jsonData.isPresent() ? Collections.<SRSchedule>emptyList() : JsonParser.parse(jsonData.get(),
            SRScheduledEpisodes.class).getEpisodes();
  }

  /**
   * Fills in a missing program image as it goes, which can add a second request for the program.
   * The episode object it returns is changed in place.
   */
  public Optional<SRSchedule> getCurrentScheduledEpisode(int channelId) {
    final String url = buildScheduledEpisodesRightNowChannelIdURL(channelId);
    Optional<String> jsonData = HttpUtil.executeRequestToResponseString(url);
    Optional<SRSchedule> foundEpisode;
    if (!jsonData.isPresent()) {
      foundEpisode = Optional.absent();
    } else {
      foundEpisode = JsonParser.parse(jsonData.get(), SRChannelsSingle.class).getChannel()
              .getCurrentScheduledEpisode();
      if (foundEpisode.isPresent()) {
        SRSchedule srSchedule = foundEpisode.get();
        // fill in a missing program image
        if (srSchedule.getProgram().isPresent()) {
          SRProgram srProgram = srSchedule.getProgram().get();
          // Only the image is copied from the full program; other fields of the embedded program
          // stay as the schedule response gave them.
          if (!srProgram.getProgramImage().isPresent()) {
            // fetch the program to retrieve its image
            Optional<SRProgram> program = getProgram(srProgram.getId());
            if (program.isPresent()) {
              srProgram.setProgramImage(program.get().getProgramImage());
            }
          }
        }
      }
    }
    return foundEpisode;
  }

  public Optional<SRSchedule> getNextScheduledEpisode(int channelId) {
    // Same URL as getCurrentScheduledEpisode, but fetched again and read for the next episode
    // instead.
    final String url = buildScheduledEpisodesRightNowChannelIdURL(channelId);
    Optional<String> jsonData = HttpUtil.executeRequestToResponseString(url);
    return !jsonData.isPresent() ? Optional.<SRSchedule>absent() : JsonParser.parse(jsonData.get(),
            SRChannelsSingle.class).getChannel().getNextScheduledEpisode();
  }

  public Optional<SRPlayList> getPlaylist(int channelId) {
    final String url = buildPlaylistsRightNowChannelIdURL(channelId);
    Optional<String> jsonData = HttpUtil.executeRequestToResponseString(url);
    return !jsonData.isPresent() ? Optional.<SRPlayList>absent() : JsonParser.parse(jsonData.get(),
            SRPlaylistEntity.class).getPlaylist();
  }

  public Optional<SRProgram> getProgram(int programId) {
    final String url = buildProgramsProgramIdURL(programId);
    Optional<String> jsonData = HttpUtil.executeRequestToResponseString(url);
    return !jsonData.isPresent() ? Optional.<SRProgram>absent() : JsonParser.parse(jsonData.get(),
            SRProgramsSingle.class).getProgram();
  }

  /**
   * Evicting first forces getChannel to miss and reload through fetchChannel, so the channel comes
   * back with fresh live URLs, episodes and playlist.
   */
  public Optional<SRChannel> refreshChannel(int channelId) {
    LOGGER.info("refreshChannel: " + channelId);
    channelsCache.invalidate(channelId);
    return getChannel(channelId);
  }

  /**
   * Endpoint paths without a query string get "?" before FORMAT_PARAMS, e.g. channel 132 gives
   * base + "/channels/132?format=json&indent=true&pagination=false".
   */
  private String buildChannelsChannelIdURL(final int channelId) {
    return String.format("%s%s%s", HTTP_SR_API_V2, String.format(API_CHANNELS_CHANNEL_ID, channelId), "?" +
            FORMAT_PARAMS);
  }

  /**
   * Absolute address used on its own, not joined to HTTP_SR_API_V2.
   */
  private String buildChannelsM3UURL(final int channelId) {
    return String.format(API_LIVE_M3U, channelId);
  }

  private String buildChannelsURL() {
    return String.format("%s%s%s", HTTP_SR_API_V2, API_CHANNELS, "?" + FORMAT_PARAMS);
  }

  /**
   * The path already holds "?channelid=%d", so the format parameters join with "&", e.g. channel
   * 132 gives base + "/playlists/rightnow?channelid=132&format=json&indent=true&pagination=false".
   */
  private String buildPlaylistsRightNowChannelIdURL(final int channelId) {
    return String.format("%s%s%s", HTTP_SR_API_V2, String.format(API_PLAYLISTS_RIGHT_NOW_CHANNEL_ID, channelId), "&" +
            FORMAT_PARAMS);
  }

  private String buildProgramsProgramIdURL(final int programId) {
    return String.format("%s%s%s", HTTP_SR_API_V2, String.format(API_PROGRAMS_PROGRAM_ID, programId), "?" +
            FORMAT_PARAMS);
  }

  private String buildScheduledEpisodesChannelIdURL(final int channelId) {
    return String.format("%s%s%s", HTTP_SR_API_V2, String.format(API_SCHEDULED_EPISODES_CHANNEL_ID, channelId), "&" +
            FORMAT_PARAMS);
  }

  private String buildScheduledEpisodesRightNowChannelIdURL(final int channelId) {
    return String.format("%s%s%s", HTTP_SR_API_V2, String.format(API_SCHEDULED_EPISODES_RIGHT_NOW_CHANNEL_ID,
            channelId), "&" + FORMAT_PARAMS);
  }

  private Optional<String> extractLinks(String data) {
    BufferedReader reader = new BufferedReader(new StringReader(data));
    String line;
    try {
      while ((line = reader.readLine()) != null) {
        if (line.startsWith("http://")) {
          return Optional.of(line);
        }
      }
    } catch (IOException e) {
      LOGGER.error(e.getMessage());
    }
    return Optional.absent();
  }

  /**
   * Enrichment runs in a fixed order after parsing: live URLs, then episodes, then playlist. A
   * failing step leaves its fields unset and does not stop the rest, so a present result can still
   * be partly filled.
   */
  private Optional<SRChannel> fetchChannel(int channelId) {
    Optional<SRChannel> result;
    LOGGER.info("fetchChannel: " + channelId);
    String url = buildChannelsChannelIdURL(channelId);
    Optional<String> jsonData = HttpUtil.executeRequestToResponseString(url);
    if (!jsonData.isPresent()) {
      result = Optional.absent();
    } else {
      SRChannel channel = JsonParser.parse(jsonData.get(), SRChannelsSingle.class).getChannel();
      setLiveUrlsForChannel(channel);
      setRightNowEpisodesForChannel(channel);
      setRightNowPlaylistsForChannel(channel);
      LOGGER.info("fetched: " + channel.getId());
      result = Optional.of(channel);
    }
    return result;
  }

  private void setLiveUrlsForChannel(SRChannel channel) {
    String link;
    final String url = buildChannelsM3UURL(channel.getId());
    Optional<String> response = HttpUtil.executeRequestToResponseString(url);
    if (response.isPresent()) {
      Optional<String> foundLink = extractLinks(response.get());
      if (foundLink.isPresent()) {
        link = foundLink.get();
        // Keeps everything up to and including the last '-', so a link ending "-128" becomes a
        // prefix ending "-" and each bitrate is appended below. With no '-', the prefix is empty
        // and new URL throws MalformedURLException, caught below.
        link = link.substring(0, link.lastIndexOf('-') + 1);
        try {
          // Each quality is probed with its own request and set only if it answers 200; an
          // exception here skips the remaining qualities.
          URL poorUrl = new URL(link + POOR_QUALITY_KBPS);
          if (testUrl(poorUrl)) {
            channel.setLiveUrlPoorQuality(Optional.of(poorUrl));
          }
          URL lowUrl = new URL(link + LOW_QUALITY_KBPS);
          if (testUrl(lowUrl)) {
            channel.setLiveUrlLowQuality(Optional.of(lowUrl));
          }
          URL normalUrl = new URL(link + NORMAL_QUALITY_KBPS);
          if (testUrl(normalUrl)) {
            channel.setLiveUrlNormalQuality(Optional.of(normalUrl));
          }
          URL highUrl = new URL(link + HIGH_QUALITY_KBPS);
          if (testUrl(highUrl)) {
            channel.setLiveUrlHighQuality(Optional.of(highUrl));
          }
        } catch (IOException e) {
          LOGGER.error(e.getMessage());
        }
      }
    }
  }

  private void setRightNowEpisodesForChannel(SRChannel channel) {
    channel.setCurrentScheduledEpisode(getCurrentScheduledEpisode(channel.getId()));
    channel.setNextScheduledEpisode(getNextScheduledEpisode(channel.getId()));
  }

  private void setRightNowPlaylistsForChannel(SRChannel channel) {
    channel.setPlayList(getPlaylist(channel.getId()));
  }

  /**
   * True only for HTTP 200; any other status or an IOException gives false, and the connection is
   * disconnected either way.
   */
  private boolean testUrl(URL url) {
    boolean reachable = false;

    HttpURLConnection connection = HttpUtil.newHttpClient().open(url);
    try {
      int statusCode = connection.getResponseCode();
      if (statusCode == HttpURLConnection.HTTP_OK) {
        reachable = true;
      }
    } catch (IOException e) {
      // ignore, return false
    } finally {
      connection.disconnect();
    }
    return reachable;
  }

}
