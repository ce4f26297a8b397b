/*
 * Gson target for a response that lists scheduled episodes.
 */
package jibe.sr.api.json;

import java.util.Collections;
import java.util.List;

/**
 * {"schedule": [...]}
 */
public class SRScheduledEpisodes {
    private List<SRSchedule> schedule;

    public List<SRSchedule> getEpisodes() {
        // A missing schedule key gives an empty list, so callers can loop over the result without
        // a null check.
        return schedule == null ? Collections.<SRSchedule>emptyList() : schedule;
    }
}
