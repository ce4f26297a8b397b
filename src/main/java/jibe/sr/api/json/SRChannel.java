/*
 * Holds one channel as Gson fills it from JSON, plus fields that other code sets after parsing.
 * Gson fills the id, color, image and the two scheduled episodes, matching the episode fields by
 * their @SerializedName keys. The play list and the four live URLs are transient, so Gson skips
 * them and they stay null until their setters run. Every getter wraps its field in an Optional and
 * every setter unwraps one, so null means absent inside the class and never reaches callers.
 */
package jibe.sr.api.json;

import com.google.common.base.Optional;
import com.google.gson.annotations.SerializedName;

import java.net.URL;

/**
 * A channel as SR open API v2 gives it, with what SRApi adds: the right-now episodes, the play
 * list and the live stream URLs that answered, one per quality.
 */
public class SRChannel {
    /**
     * Zero when the JSON has no id, because Gson leaves a missing primitive at its default value.
     */
    private int id;
    /**
     * Hex without '#', e.g. "31a1bd".
     */
    private String color;
    /**
     * Kept as the raw JSON string; nothing here parses it.
     */
    private String image;
    /**
     * These keys match the all-lowercase names in the JSON. Without the annotation, Gson would
     * look for the camel-case field names and leave these fields null.
     */
    @SerializedName("currentscheduledepisode")
    private SRSchedule currentScheduledEpisode;
    @SerializedName("nextscheduledepisode")
    private SRSchedule nextScheduledEpisode;
    /**
     * Set only through setPlayList after parsing; it is never read from the channel JSON.
     */
    private transient SRPlayList playList;
    private transient URL liveUrlPoorQuality;
    private transient URL liveUrlLowQuality;
    private transient URL liveUrlNormalQuality;
    private transient URL liveUrlHighQuality;

    public int getId() {
        return id;
    }

    public Optional<String> getColor() {
        return Optional.fromNullable(color);
    }

    public Optional<String> getImage() {
        return Optional.fromNullable(image);
    }

    public Optional<SRSchedule> getCurrentScheduledEpisode() {
        return Optional.fromNullable(currentScheduledEpisode);
    }

    public void setCurrentScheduledEpisode(Optional<SRSchedule> currentScheduledEpisode) {
        // Passing Optional.absent() clears the episode, while a null argument throws a
        // NullPointerException.
        this.currentScheduledEpisode = currentScheduledEpisode.orNull();
    }

    public Optional<SRSchedule> getNextScheduledEpisode() {
        return Optional.fromNullable(nextScheduledEpisode);
    }

    public void setNextScheduledEpisode(Optional<SRSchedule> nextScheduledEpisode) {
        this.nextScheduledEpisode = nextScheduledEpisode.orNull();
    }

    public Optional<SRPlayList> getPlayList() {
        return Optional.fromNullable(playList);
    }

    public void setPlayList(Optional<SRPlayList> playList) {
        this.playList = playList.orNull();
    }

    public Optional<URL> getLiveUrlPoorQuality() {
        return Optional.fromNullable(liveUrlPoorQuality);
    }

    public void setLiveUrlPoorQuality(Optional<URL> liveUrlPoorQuality) {
        this.liveUrlPoorQuality = liveUrlPoorQuality.orNull();
    }

    public Optional<URL> getLiveUrlLowQuality() {
        return Optional.fromNullable(liveUrlLowQuality);
    }

    public void setLiveUrlLowQuality(Optional<URL> liveUrlLowQuality) {
        this.liveUrlLowQuality = liveUrlLowQuality.orNull();
    }

    public Optional<URL> getLiveUrlNormalQuality() {
        return Optional.fromNullable(liveUrlNormalQuality);
    }

    public void setLiveUrlNormalQuality(Optional<URL> liveUrlNormalQuality) {
        this.liveUrlNormalQuality = liveUrlNormalQuality.orNull();
    }

    public Optional<URL> getLiveUrlHighQuality() {
        return Optional.fromNullable(liveUrlHighQuality);
    }

    public void setLiveUrlHighQuality(Optional<URL> liveUrlHighQuality) {
        this.liveUrlHighQuality = liveUrlHighQuality.orNull();
    }

    @Override
    public String toString() {
        // The play list is left out of this text.
        return "SRChannel{" +
                "id=" + id +
                ", color=" + color +
                ", image=" + image +
                ", currentScheduledEpisode=" + currentScheduledEpisode +
                ", nextScheduledEpisode=" + nextScheduledEpisode +
                ", liveUrls=" + liveUrlPoorQuality + ", " + liveUrlLowQuality + ", " + liveUrlNormalQuality + ", " + liveUrlHighQuality +
                '}';
    }
}
