/*
 * One scheduled episode as Gson fills it. Each field is exposed as an Optional, so a key missing
 * from the JSON reads as absent.
 */
package jibe.sr.api.json;

import com.google.common.base.Optional;
import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

/**
 * One scheduled episode; times are UTC.
 */
public class SRSchedule {
    private String title;
    /**
     * These keys carry the "/Date(ms)/" strings that JsonParser's DateTime adapter turns into UTC
     * values. RightNowProgramInfoBuilder shifts them to the device's zone only when printing.
     */
    @SerializedName("starttimeutc")
    private DateTime startTime;
    @SerializedName("endtimeutc")
    private DateTime endTime;
    private SRProgram program;

    public Optional<String> getTitle() {
        return Optional.fromNullable(title);
    }

    public Optional<DateTime> getStartTime() {
        return Optional.fromNullable(startTime);
    }

    public Optional<DateTime> getEndTime() {
        return Optional.fromNullable(endTime);
    }

    public Optional<SRProgram> getProgram() {
        return Optional.fromNullable(program);
    }

    @Override
    public String toString() {
        return "SRSchedule{title=" + title + ", startTime=" + startTime + ", endTime=" + endTime + ", program=" + program + '}';
    }
}
