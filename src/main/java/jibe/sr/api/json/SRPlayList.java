package jibe.sr.api.json;

import com.google.common.base.Optional;

/**
 * The right-now play list of a channel.
 */
public class SRPlayList {
    private Song song;

    /**
     * The song on air; absent between songs.
     */
    public Optional<Song> getSong() {
        return Optional.fromNullable(song);
    }

    public static class Song {
        private String title;
        private String artist;

        public Optional<String> getTitle() {
            return Optional.fromNullable(title);
        }

        public Optional<String> getArtist() {
            return Optional.fromNullable(artist);
        }
    }
}
