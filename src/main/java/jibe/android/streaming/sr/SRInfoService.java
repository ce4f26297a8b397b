/*
 * Background service that polls the SR API for the channels it has been told to track. Channels
 * come from RegisterChannel events or from the sticky one found at onCreate, and UnRegisterChannel
 * drops them. A scheduled task walks every registered id: the first successful fetch is stored and
 * posted as a sticky ChannelInfo. Later polls refresh through the API only when the stored
 * channel's current episode has ended, and post only when the refresh returns a channel. The
 * latest connectivity state gates every API call, so nothing is fetched while offline.
 */
package jibe.android.streaming.sr;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import jibe.android.service.JibeService;
import jibe.android.streaming.monitor.ChangeMonitor;
import jibe.sr.api.SRApi;
import jibe.sr.api.json.SRChannel;
import jibe.sr.api.json.SRSchedule;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Seconds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SRInfoService extends JibeService {
    private static final Logger LOGGER = LoggerFactory.getLogger(SRInfoService.class);

    public static class RegisterChannel {
        private final int channelId;

        public RegisterChannel(int channelId) {
            this.channelId = channelId;
        }

        public int getChannelId() {
            return channelId;
        }
    }

    public static class UnRegisterChannel {
        private final int channelId;

        public UnRegisterChannel(int channelId) {
            this.channelId = channelId;
        }

        public int getChannelId() {
            return channelId;
        }
    }

    /**
     * Ids that the scheduled task polls.
     */
    private final Set<Integer> registeredChannels = Sets.newHashSet();
    /**
     * The last channel data posted for each id; the staleness check reads from here.
     */
    private final Map<Integer, SRChannel> trackedChannels = Maps.newHashMap();

    public void onEvent(RegisterChannel registerChannel) {
        registerChannel(registerChannel.getChannelId());
    }

    public void onEvent(ChangeMonitor.Connectivity connectivity) {
        // Replaces the state read at onCreate, so getSrApi follows the latest broadcast.
        this.connectivity = Optional.of(connectivity);
    }

    public void onEvent(UnRegisterChannel unRegisterChannel) {
        unregisterChannel(unRegisterChannel.getChannelId());
    }

    private void registerChannel(int channelId) {
        registeredChannels.add(channelId);
    }

    private void unregisterChannel(int channelId) {
        registeredChannels.remove(channelId);
        // Dropping the tracked copy means a later re-registration posts a fresh ChannelInfo on its
        // first poll.
        trackedChannels.remove(channelId);
    }

    @Override
    protected void scheduleTasks() {
        scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                for (int channelId : registeredChannels) {
                    refreshChannel(channelId);
                }
            }
        }, Seconds.ONE);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Read directly because a sticky Connectivity may not have been posted yet, and getSrApi
        // needs a value from the start.
        connectivity = Optional.of(ChangeMonitor.getConnectivity(this));
        // Picks up a registration that was posted sticky before this service was created.
        Optional<RegisterChannel> event = eventBusGetStickyEvent(RegisterChannel.class);
        if (event.isPresent()) {
            registerChannel(event.get().getChannelId());
        }
    }

    private void refreshChannel(int channelId) {
        // Fetched on every poll, but the result is used only the first time a channel is seen;
        // after that the stored copy decides what happens.
        Optional<SRChannel> foundChannel = getChannelById(channelId);

        if (!foundChannel.isPresent()) {
            // not available
        } else {
            Optional<ChannelInfo> channelInfo = Optional.absent();

            SRChannel srChannel = foundChannel.get();
            if (!trackedChannels.containsKey(channelId)) {
                trackedChannels.put(channelId, srChannel);
                channelInfo = Optional.of(new ChannelInfo(srChannel));
            } else {
                SRChannel channel = trackedChannels.get(channelId);

                // Checks the stored copy, not the fetch just made, against the clock.
                if (isChannelInfoStale(channel)) {
                    Optional<SRChannel> refreshedChannel = apiRefreshChannel(channelId);

                    if (refreshedChannel.isPresent()) {
                        channelInfo = Optional.of(new ChannelInfo(refreshedChannel.get()));
                        trackedChannels.put(channelId, refreshedChannel.get());
                    }
                }
            }

            if (channelInfo.isPresent()) {
                // Sticky, so a subscriber that registers later still gets the newest channel data.
                eventBus.postSticky(channelInfo.get());
            }
        }
    }

    private boolean isChannelInfoStale(SRChannel srChannel) {
        boolean refresh;
        Optional<SRSchedule> currentScheduledEpisode = srChannel.getCurrentScheduledEpisode();
        if (currentScheduledEpisode.isPresent()) {
            Optional<DateTime> endTime = currentScheduledEpisode.get().getEndTime();
            // Stale only once now passes the end time; with an end of 12:00 UTC, a poll at
            // 12:00:01 refreshes, and an episode with no end time never does.
            refresh = endTime.isPresent() && new DateTime(DateTimeZone.UTC).isAfter(endTime.get());
        } else {
            refresh = false;
        }
        return refresh;
    }

    private Optional<SRChannel> getChannelById(int channelId) {
        Optional<SRChannel> channel;
        Optional<SRApi> srApi = getSrApi();

        if (!srApi.isPresent()) {
            LOGGER.warn("SR Api not available right now");
            channel = Optional.absent();
        } else {
            try {
                // Any failure in the call counts as not available, so that poll skips the channel.
                channel = srApi.get().getChannel(channelId);
            } catch (Exception e) {
                channel = Optional.absent();
            }
        }

        return channel;
    }

    private Optional<SRChannel> apiRefreshChannel(int channelId) {
        Optional<SRChannel> channel;
        Optional<SRApi> srApi = getSrApi();

        if (!srApi.isPresent()) {
            LOGGER.warn("SR Api not available right now");
            channel = Optional.absent();
        } else {
            channel = srApi.get().refreshChannel(channelId);
        }

        return channel;
    }

    private Optional<SRApi> getSrApi() {
        // Gives absent when connectivity is unknown or disconnected; otherwise it makes a new
        // client on each call.
        return (!(connectivity.isPresent() && connectivity.get().isConnected()) ? Optional.<SRApi>absent() : Optional.of(new SRApi()));
    }

    /**
     * Sticky event carrying one channel's latest data; ChannelPrefsService stores fields from it.
     */
    public class ChannelInfo {
        private final SRChannel channel;

        public ChannelInfo(SRChannel channel) {
            this.channel = channel;
        }

        public SRChannel getChannel() {
            return channel;
        }

        @Override
        public String toString() {
            return "ChannelInfo{" +
                    "channel=" + channel +
                    '}';
        }
    }
}
