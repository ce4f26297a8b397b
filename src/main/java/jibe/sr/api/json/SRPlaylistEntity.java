/*
 * Gson target for a response holding one play list; a missing key reads as absent.
 */
package jibe.sr.api.json;

import com.google.common.base.Optional;

/**
 * {"playlist": ...}
 */
public class SRPlaylistEntity {
    private SRPlayList playlist;

    public Optional<SRPlayList> getPlaylist() {
        return Optional.fromNullable(playlist);
    }
}
