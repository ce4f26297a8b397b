/*
 * Turns Prepare requests from the event bus into prepared MediaPlayer instances, one at a time. A
 * request is stored in the prepare field while a new player is given this service as every
 * listener, pointed at the request's URL and prepared asynchronously. Success posts Prepared with
 * the player. Errors, completion or a 120 s PrepareCleaner timeout release the player, clear the
 * field and post Completed. While the field holds a request, further requests are logged and
 * dropped, and info callbacks are forwarded to the bus as Info objects stamped with the local
 * time.
 */
package jibe.android.streaming;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.PowerManager;

import com.google.common.base.Optional;

import java.net.URL;
import java.util.TimeZone;

import jibe.android.service.JibeService;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaPlayerService extends JibeService implements OnBufferingUpdateListener,
        OnPreparedListener, OnCompletionListener, OnErrorListener, OnInfoListener {

    private final static Logger LOGGER = LoggerFactory.getLogger(MediaPlayerService.class);

    /**
     * The single pending request; absent means the next Prepare is accepted.
     */
    private Optional<Prepare> prepare = Optional.absent();

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        LOGGER.info("onBufferingUpdate: " + percent);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        LOGGER.info("onCompletion: " + mp);
        // Players already handed out through Prepared still have this service as their listener,
        // so they are released here when playback ends.
        if(mp != null) {
            mp.release();
        }
        // Only the pending request's own player, or a setup failure before it had one, clears the
        // request and lets the next Prepare be accepted.
        if(prepare.isPresent() && (prepare.get().getMediaPlayer() == null || prepare.get().getMediaPlayer() == mp)) {
            prepare = Optional.absent();
        }
        // Posted on every call, even when the player was not the pending one.
        eventBusPost(new Completed());
    }

    @Override
    public synchronized void onCreate() {
        super.onCreate();
        if(!prepare.isPresent()) {
            prepare = eventBusGetStickyEvent(Prepare.class);
            if(prepare.isPresent()) {
                // Removing the sticky event keeps the same request from being delivered again.
                eventBusRemoveStickyEvent(prepare.get());
            }
        }
        if(prepare.isPresent()) {
            prepare(prepare.get());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Shutting down the executor cancels the PrepareCleaner, so a pending player is released here.
        if(prepare.isPresent() && prepare.get().getMediaPlayer() != null) {
            prepare.get().getMediaPlayer().release();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        LOGGER.error("onError: " + mp + ", " + what + ", " + extra);
        onCompletion(mp);
        // Returning true marks the error as handled, so the framework does not call onCompletion a
        // second time.
        return true;
    }

    /**
     * Synchronized with onCreate so that only one request is stored at a time; a request that
     * arrives while one is pending is dropped, not queued.
     */
    public synchronized void onEventAsync(Prepare prepareRequest) {
        LOGGER.info("prepare: " + prepareRequest);
        if(prepare.isPresent()) {
            LOGGER.info("prepare is present: " + prepare);
        } else {
            prepare(prepareRequest);
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Info info = new Info(what, extra);
        LOGGER.info("onInfo: " + mp + ", " + info.getInfo());
        eventBusPost(info);
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        LOGGER.info("onPrepared: " + mp);
        // The posted Prepare is a copy without the player, so receivers get the player from
        // Prepared.getMediaPlayer.
        eventBusPost(new Prepared(mp, Optional.of(new Prepare(prepare.get()))));
        // Clearing the field lets the next Prepare in and makes the pending PrepareCleaner see the
        // request as ready.
        prepare = Optional.absent();
    }

    private void prepare(Prepare prepareRequest) {

        // Stored before any step can fail, so the catch path's onCompletion finds the request and
        // clears it.
        prepare = Optional.of(prepareRequest);

        MediaPlayer mediaPlayer = new MediaPlayer();

        try {
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setLooping(false);
            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

            mediaPlayer.setDataSource(prepareRequest.getMediaLocation().toExternalForm());

            // The cleaner is scheduled before prepareAsync, so a prepare that never calls back is
            // still timed out; withMediaPlayer attaches the player to the same object held in the
            // field.
            startPrepareCleaner(prepareRequest.withMediaPlayer(mediaPlayer));

            mediaPlayer.prepareAsync();

        } catch (Exception ex) {
            LOGGER.error(ex.getMessage());
            onCompletion(mediaPlayer);
        }
    }

    private void startPrepareCleaner(Prepare prepare) {
        // If the base class has no executor, no timeout is scheduled.
        schedule(new PrepareCleaner(prepare), Seconds.seconds(120));
    }

    public class Info {

        private final int what;

        private final int extra;

        private final String ts;

        public Info(int what, int extra) {
            this.what = what;
            this.extra = extra;
            // The timestamp is fixed at construction, as HH:mm:ss in the device's default zone.
            this.ts = DateTimeFormat.forPattern("HH:mm:ss").print(new DateTime().withZone(DateTimeZone.forTimeZone(TimeZone.getDefault())));
        }

        public String getInfo() {
            // For example, BUFFERING_START with extra 0 at 14:03:07 gives
            // "MEDIA_INFO_BUFFERING_START,0, 14:03:07".
            return whatToString() + "," + extra + ", " + ts;
        }

        public boolean isBufferingEnd() {
            return what == MediaPlayer.MEDIA_INFO_BUFFERING_END;
        }

        public boolean isBufferingStart() {
            return what == MediaPlayer.MEDIA_INFO_BUFFERING_START;
        }

        private String whatToString() {
            String whatString;
            switch (what) {
                case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                    whatString = "MEDIA_INFO_BAD_INTERLEAVING";
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    whatString = "MEDIA_INFO_BUFFERING_END";
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    whatString = "MEDIA_INFO_BUFFERING_START";
                    break;
                case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                    whatString = "MEDIA_INFO_METADATA_UPDATE";
                    break;
                case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                    whatString = "MEDIA_INFO_NOT_SEEKABLE";
                    break;
                case MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
                    whatString = "MEDIA_INFO_SUBTITLE_TIMED_OUT";
                    break;
                case MediaPlayer.MEDIA_INFO_UNKNOWN:
                    whatString = "MEDIA_INFO_UNKNOWN";
                    break;
                case MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                    whatString = "MEDIA_INFO_UNSUPPORTED_SUBTITLE";
                    break;
                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    whatString = "MEDIA_INFO_VIDEO_RENDERING_START";
                    break;
                case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                    whatString = "MEDIA_INFO_VIDEO_TRACK_LAGGING";
                    break;
                default:
                    // Values with no case keep their number, e.g. 9999 gives "UNKNOWN(9999)".
                    whatString = "UNKNOWN(" + what + ")";
                    break;
            }
            return whatString;
        }

    }

    public static class Completed {
    }

    /**
     * Location and quality are fixed, while the player is attached later, and only on this
     * instance.
     */
    public static class Prepare {

        private final URL mediaLocation;

        private final int mediaQuality;

        private MediaPlayer mediaPlayer;

        public Prepare(int mediaQuality, URL mediaLocation) {
            this.mediaQuality = mediaQuality;
            this.mediaLocation = mediaLocation;
        }

        /**
         * Copies location and quality but not the player, so the copy's getMediaPlayer returns
         * null.
         */
        public Prepare(Prepare prepare) {
            mediaQuality = prepare.mediaQuality;
            mediaLocation = prepare.mediaLocation;
        }

        public URL getMediaLocation() {
            return mediaLocation;
        }

        public MediaPlayer getMediaPlayer() {
            return mediaPlayer;
        }

        public int getMediaQuality() {
            return mediaQuality;
        }

        @Override
        public String toString() {
            return "Prepare{" +
                    "mediaLocation=" + mediaLocation +
                    ", mediaQuality=" + mediaQuality +
                    '}';
        }

        /**
         * Mutates this object and returns it rather than a copy, so it stays identical to the
         * request held in the field.
         */
        public Prepare withMediaPlayer(MediaPlayer mediaPlayer) {
            this.mediaPlayer = mediaPlayer;
            return this;
        }
    }

    public class Prepared {

        private final MediaPlayer mediaPlayer;

        private final Optional<Prepare> prepare;

        public Prepared(MediaPlayer mediaPlayer, Optional<Prepare> prepare) {
            this.mediaPlayer = mediaPlayer;
            this.prepare = prepare;
        }

        public MediaPlayer getMediaPlayer() {
            return mediaPlayer;
        }

        public Optional<Prepare> getPrepare() {
            return prepare;
        }
    }

    /**
     * Timeout for one request: when it runs, if that exact request is still pending, it is handled
     * as a completion that releases its player and posts Completed.
     */
    private class PrepareCleaner implements Runnable {

        private final Prepare checkPrepare;

        public PrepareCleaner(Prepare checkPrepare) {
            this.checkPrepare = checkPrepare;
        }

        @Override
        public void run() {
            LOGGER.info("run");
            if(!isReady()) {
                onCompletion(checkPrepare.getMediaPlayer());
            }
        }

        private boolean isReady() {
            // Prepare does not override equals, so this is an identity check; a newer request for
            // the same URL counts as ready.
            return !prepare.isPresent() || !prepare.get().equals(checkPrepare);
        }
    }

}
