/*
 * Plays a live channel stream as an Android service and picks the stream quality from a measured
 * download speed. A periodic ConnectionSpeedMeterTask times a download, keeps up to five samples
 * and posts their average as a sticky Kbps event. The service caches that speed, connectivity,
 * channel info and activity info from the event bus. On each HeartBeat with no player,
 * readyForPrepare gates a Prepare request, and the Prepared reply's MediaPlayer is started only
 * while the audio focus flag is set. Later Kbps events may switch to another stream or release the
 * player, and a foreground notification is kept up.
 */
package jibe.android.streaming;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import jibe.android.R;
import jibe.android.service.JibeService;
import jibe.android.streaming.application.ApplicationEventBus;
import jibe.android.streaming.application.JibeActivity;
import jibe.android.streaming.application.StreamingActivity;
import jibe.android.streaming.monitor.ChangeMonitor;
import jibe.android.streaming.sr.ChannelPrefsService;
import jibe.android.streaming.sr.SRInfoService;
import jibe.sr.RightNowProgramInfoBuilder;
import jibe.sr.api.json.SRChannel;
import jibe.util.http.HttpUtil;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Audio focus callbacks, the Start and Pause commands and the bus handlers all read and change the
 * same Optional fields, which hold the current player, its URL and quality, and the cached inputs
 * to stream selection.
 */
public class StreamingService extends JibeService implements AudioManager.OnAudioFocusChangeListener {

    private static final Logger LOGGER = LoggerFactory.getLogger( StreamingService.class );

    public final static String EMPTY_STRING = "";
    public final static String SPACE_STRING = " ";
    /**
     * Set from the audio focus request result and from focus callbacks, and cleared whenever focus
     * is abandoned; startPlayer needs it set or a fresh grant before it starts playback.
     */
    private final AtomicBoolean haveAudioFocusFlag = new AtomicBoolean( false );
    /**
     * Absent until the first sendNotification call, which sets it to 1 and starts the foreground;
     * after that, updates go through NotificationManager.notify with the same id.
     */
    public Optional<Integer> notificationId = Optional.absent();
    private Optional<MediaPlayer> mediaPlayer = Optional.absent();
    private Optional<SRInfoService.ChannelInfo> channelInfo = Optional.absent();

    /**
     * Each value is both the minimum measured speed for a tier and the quality tag sent with that
     * tier's Prepare, so the quality constants below equal their thresholds.
     */
    public final static int LOW_MEDIA_QUALITY_THRESHOLD = 64;
    public final static int NORMAL_MEDIA_QUALITY_THRESHOLD = 128;
    public final static int HIGH_MEDIA_QUALITY_THRESHOLD = 192;
    public final static int LOW_MEDIA_QUALITY = LOW_MEDIA_QUALITY_THRESHOLD;
    public final static int NORMAL_MEDIA_QUALITY = NORMAL_MEDIA_QUALITY_THRESHOLD;
    public final static int HIGH_MEDIA_QUALITY = HIGH_MEDIA_QUALITY_THRESHOLD;
    public final static int POOR_MEDIA_QUALITY_THRESHOLD = 32;
    public final static int POOR_MEDIA_QUALITY = POOR_MEDIA_QUALITY_THRESHOLD;

    /**
     * Latest average from the speed meter; createPrepare reads it with get(), so it must be
     * present, which both callers ensure (onEvent sets it first, the heartbeat path checks it in
     * readyForPrepare).
     */
    private Optional<BigDecimal> kbps = Optional.absent();
    /**
     * Set together with mediaQuality when a player is prepared and cleared together on completion;
     * startPlayer reads both with get() when it posts Started.
     */
    private Optional<URL> mediaUrl = Optional.absent();
    private Optional<Integer> mediaQuality = Optional.absent();
    private Optional<Notification> notification = Optional.absent();
    private Optional<StreamingActivity.StreamingActivityInfo> activityInfo = Optional.absent();
    private Optional<ConnectionSpeedMeterTask> connectionSpeedMeterTask = Optional.absent();

    /**
     * False when no player is held, so callers need no separate presence check.
     */
    public boolean isPlaying() {
        return mediaPlayer.isPresent() ? mediaPlayer.get().isPlaying() : false;
    }

    /**
     * GAIN starts playback and, through startPlayer, restores full volume after ducking. Full LOSS
     * pauses with keepAudioFocus true so pausePlayer does not abandon focus itself; releasePlayer
     * then frees the player and abandons focus. Transient loss keeps the player so a later GAIN
     * can resume it. Ducking drops the volume to 0.1 only while playing.
     */
    @Override
    public void onAudioFocusChange( int focusChange ) {
        LOGGER.info( "onAudioFocusChange: " + audioFocusChangeToName (  focusChange ) );
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                haveAudioFocusFlag.set( true );
                startPlayer();
                // resume playback
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                haveAudioFocusFlag.set( false );
                pausePlayer( true );
                releasePlayer();
                // Lost focus for an unbounded amount of time: stop playback and release media player
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                haveAudioFocusFlag.set( false );
                pausePlayer( true );
                // Lost focus for a short time, but we have to stop
                // playback. We don't release the media player because playback
                // is likely to resume
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if ( mediaPlayer.isPresent() && mediaPlayer.get().isPlaying() )
                    mediaPlayer.get().setVolume( 0.1f, 0.1f );
                // Lost focus for a short time, but it's ok to keep playing
                // at an attenuated level
                break;
        }
    }


    /**
     * Posts ProgressOn and asks for audio focus at once, so the flag may already be set by the
     * time the first heartbeat checks readiness.
     */
    @Override
    public void onCreate() {
        LOGGER.info( "onCreate" );
        super.onCreate();
        progressOn();
        requestAudioFocus();
    }


    /**
     * Unregisters the speed meter task, which registered itself on the bus in its constructor,
     * then releases any player and abandons audio focus.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if ( connectionSpeedMeterTask.isPresent() ) {
            eventBus.unregister( connectionSpeedMeterTask.get() );
        }
        releasePlayer();
    }


    /**
     * Stores the new speed, then recomputes the best stream while playing. Example: playing the
     * 128 URL and the average drops to 100.00: createPrepare picks the low URL, which differs from
     * mediaUrl, so a Prepare is posted and the Prepared handler later swaps players. If no URL
     * fits the speed at all, playback is released.
     */
    public void onEvent( ConnectionSpeedMeterTask.Kbps kbps ) {
        this.kbps = Optional.of( kbps.getValue() );

        if ( isPlaying() && mediaUrl.isPresent() && haveChannelInfo() ) {
            Optional<MediaPlayerService.Prepare> prepare = createPrepare( channelInfo.get().getChannel() );
            if ( prepare.isPresent() && !mediaUrl.get().equals( prepare.get().getMediaLocation() ) ) {
                eventBusPost( prepare.get() );
            } else if ( isPlaying() && !prepare.isPresent() ) {
                releasePlayer();
            }
        }
    }


    public void onEvent( ChangeMonitor.Connectivity connectivity ) {
        this.connectivity = Optional.of( connectivity );
    }


    /**
     * Only drops the references without calling release, so the next heartbeat sees no player and
     * may prepare the stream again.
     */
    public void onEvent( MediaPlayerService.Completed completed ) {
        LOGGER.info( "completed: " + completed );
        mediaPlayer = Optional.absent();
        mediaQuality = Optional.absent();
        mediaUrl = Optional.absent();
    }


    public void onEvent( SRInfoService.ChannelInfo channelInfo ) {
        this.channelInfo = Optional.of( channelInfo );
    }


    public void onEvent( StreamingActivity.StreamingActivityInfo streamingActivityInfo ) {
        activityInfo = Optional.of( streamingActivityInfo );
    }


    /**
     * Drives the initial start: with no player, it first shows the notification from the sticky
     * activity info if none is held, then posts a Prepare once readyForPrepare passes. An existing
     * player only triggers an empty Info event.
     */
    public void onEvent( JibeActivity.HeartBeat heartBeat ) {
        if ( mediaPlayer.isPresent() ) {
            LOGGER.info( "heartbeat: mediaplayer is present" );
            eventBusPost( new Info( "" ) );
        } else {
            if ( !notification.isPresent() ) {
                // This local shadows the field and reads the sticky event directly, so the
                // notification works even if the activityInfo handler has not run yet.
                Optional<StreamingActivity.StreamingActivityInfo> activityInfo = eventBusGetStickyEvent( StreamingActivity.StreamingActivityInfo.class );
                if ( activityInfo.isPresent() ) {
                    sendNotification( activityInfo.get().getActivityClass(), activityInfo.get().getTitle(), activityInfo.get().getIcon() );
                }
            }
            if ( readyForPrepare() ) {
                Optional<MediaPlayerService.Prepare> prepare = createPrepare( channelInfo.get().getChannel() );
                if ( prepare.isPresent() ) {
                    progressOn();
                    eventBusPost( prepare.get() );
                }
            }
        }
    }


    /**
     * Order matters: the old player is released first (which also abandons audio focus), the new
     * player and its Prepare data are stored, and then startPlayer requests focus again before
     * starting.
     */
    public void onEvent( MediaPlayerService.Prepared prepared )  throws IOException {
        progressOff();
        LOGGER.info( "prepared: " + prepared );
        releasePlayer();
        mediaPlayer = Optional.of( prepared.getMediaPlayer() );
        mediaQuality = Optional.of( prepared.getPrepare().get().getMediaQuality() );
        mediaUrl = Optional.of( prepared.getPrepare().get().getMediaLocation() );
        startPlayer();
    }



    public void onEventAsync( Start start ) throws IOException {
        LOGGER.info( "start" );
        startPlayer();
    }



    /**
     * Passes false, so a user pause also abandons audio focus; the next start has to request it
     * again.
     */
    public void onEventAsync( Pause pause ) throws IOException {
        LOGGER.info( "pause" );
        pausePlayer( false );
    }


    private void abandonAudioFocus() {
        AudioManager audioManager = (AudioManager) getSystemService( Context.AUDIO_SERVICE );
        audioManager.abandonAudioFocus( this );
        haveAudioFocusFlag.set( false );
    }


    /**
     * Only used for log output; values outside the four handled constants map to UNKNOWN.
     */
    private String audioFocusChangeToName( int audioFocus ) {
        String audioFocusName;
        switch ( audioFocus ) {
            case AudioManager.AUDIOFOCUS_GAIN:
                audioFocusName = "AUDIOFOCUS_GAIN";
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                audioFocusName = "AUDIOFOCUS_LOSS";
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                audioFocusName = "AUDIOFOCUS_LOSS_TRANSIENT";
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                audioFocusName = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
                break;
            default:
                audioFocusName = "UNKNOWN";
        }
        return audioFocusName;
    }


    /**
     * Returns an empty string without channel info; sendNotification treats empty text as a reason
     * not to keep the notification.
     */
    private String createNotificationTickerText() {
        if ( !haveChannelInfo() )
            return EMPTY_STRING;
        SRChannel channel = channelInfo.get().getChannel();
        return getString( R.string.program_info_on_air ) + SPACE_STRING
                + RightNowProgramInfoBuilder.buildRightNowInfoTextCurrent( channel, RightNowProgramInfoBuilder.Format.COMPACT );
    }


    /**
     * Chooses the best URL the speed allows, trying lower tiers when one is missing. Example:
     * speed 150.40 truncates to 150, which is at least 128 but under 192, so normal, then low,
     * then poor are tried; the first present URL is paired with its quality from qualityMap.
     */
    private Optional<MediaPlayerService.Prepare> createPrepare( SRChannel channel ) {
        Optional<MediaPlayerService.Prepare> prepare;
        Optional<URL> liveUrlHighQuality = channel.getLiveUrlHighQuality();
        Optional<URL> liveUrlPoorQuality = channel.getLiveUrlPoorQuality();
        Optional<URL> liveUrlLowQuality = channel.getLiveUrlLowQuality();
        Optional<URL> liveUrlNormalQuality = channel.getLiveUrlNormalQuality();

        Optional<URL> mediaUrl;

        // Keyed by the Optional itself, so a lookup with the chosen Optional returns the tier it
        // was put under.
        Map<Optional<URL>, Integer> qualityMap = new HashMap<>();
        qualityMap.put( liveUrlHighQuality, HIGH_MEDIA_QUALITY_THRESHOLD );
        qualityMap.put( liveUrlNormalQuality, NORMAL_MEDIA_QUALITY_THRESHOLD );
        qualityMap.put( liveUrlLowQuality, LOW_MEDIA_QUALITY_THRESHOLD );
        qualityMap.put( liveUrlPoorQuality, POOR_MEDIA_QUALITY_THRESHOLD );

        // intValue truncates, so 63.99 counts as 63 and falls to the poor tier.
        int connectionSpeed = kbps.get().intValue();

        // pick the best stream the measured connection speed allows
        if ( connectionSpeed >= HIGH_MEDIA_QUALITY_THRESHOLD ) {
            mediaUrl = pickFirstPresent( liveUrlHighQuality, liveUrlNormalQuality, liveUrlLowQuality, liveUrlPoorQuality );
            prepare = mediaUrl.isPresent() ? Optional.of( new MediaPlayerService.Prepare( qualityMap.get( mediaUrl ), mediaUrl.get() ) ) : Optional.<MediaPlayerService.Prepare>absent();
        } else if ( connectionSpeed >= NORMAL_MEDIA_QUALITY_THRESHOLD ) {
            mediaUrl = pickFirstPresent( liveUrlNormalQuality, liveUrlLowQuality, liveUrlPoorQuality );
            prepare = mediaUrl.isPresent() ? Optional.of( new MediaPlayerService.Prepare( qualityMap.get( mediaUrl ), mediaUrl.get() ) ) : Optional.<MediaPlayerService.Prepare>absent();
        } else if ( connectionSpeed >= LOW_MEDIA_QUALITY_THRESHOLD ) {
            mediaUrl = pickFirstPresent( liveUrlLowQuality, liveUrlPoorQuality );
            prepare = mediaUrl.isPresent() ? Optional.of( new MediaPlayerService.Prepare( qualityMap.get( mediaUrl ), mediaUrl.get() ) ) : Optional.<MediaPlayerService.Prepare>absent();
        } else {
            mediaUrl = pickFirstPresent( liveUrlPoorQuality );
            prepare = mediaUrl.isPresent() ? Optional.of( new MediaPlayerService.Prepare( qualityMap.get( mediaUrl ), mediaUrl.get() ) ) : Optional.<MediaPlayerService.Prepare>absent();
        }

        return prepare;
    }


    private boolean haveAudioFocus() {
        return haveAudioFocusFlag.get();
    }


    /**
     * Falls back to the sticky ChannelInfo event and caches it in the field, so later calls skip
     * the lookup.
     */
    private boolean haveChannelInfo() {
        if ( channelInfo.isPresent() )
            return true;
        channelInfo = eventBusGetStickyEvent( SRInfoService.ChannelInfo.class );
        return channelInfo.isPresent();
    }


    /**
     * The sticky Connectivity event is read only while the field is absent; after that, changes
     * arrive through the Connectivity handler.
     */
    private boolean haveConnectivity() {
        if ( !connectivity.isPresent() ) {
            connectivity = eventBusGetStickyEvent( ChangeMonitor.Connectivity.class );
        }
        return connectivity.isPresent() && connectivity.get().isConnected();
    }


    /**
     * Does nothing unless a player is actually playing; in that case it posts a sticky Paused
     * event.
     */
    private void pausePlayer( boolean keepAudioFocus ) {
        if ( mediaPlayer.isPresent() && mediaPlayer.get().isPlaying() ) {
            mediaPlayer.get().pause();
            eventBusPostSticky( new Paused() );
            if ( !keepAudioFocus ) {
                abandonAudioFocus();
            }
        }
    }


    /**
     * Returns the first present argument in the given order, or absent when none are present or
     * none are passed.
     */
    private Optional<URL> pickFirstPresent( Optional<URL>... mediaUrls ) {
        for ( Optional<URL> mediaUrl : mediaUrls ) {
            if ( mediaUrl.isPresent() ) {
                return mediaUrl;
            }
        }
        return Optional.absent();
    }


    private void progressOff() {
        eventBusPost( new ProgressOff() );
    }


    private void progressOn() {
        eventBusPost( new ProgressOn() );
    }


    /**
     * Checks run in a fixed order and the first failure decides the outcome. The three connection
     * checks also post NotReadyForPrepareOnConnectionQuality, missing channel info posts only an
     * Info, and missing focus posts ReadyForPrepareButNoAudioFocus. An average of 0.99 truncates
     * to 0 and counts as too slow.
     */
    private boolean readyForPrepare() {

        boolean result = false;
        String reason = "";

        if ( !haveConnectivity() ) {
            // no connectivity at all: not ready
            reason = "not ready: no connectivity";
            LOGGER.info( reason );
            eventBusPost( new Info( reason ) );
            eventBusPost( new NotReadyForPrepareOnConnectionQuality() );
        } else if ( !kbps.isPresent() ) {
            // we don't know anything about the quality of the connection: not ready
            reason = "not ready: no kbps";
            LOGGER.info( reason );
            eventBusPost( new Info( reason ) );
            eventBusPost( new NotReadyForPrepareOnConnectionQuality() );
        } else if ( kbps.get().intValue() == 0 ) {
            // connection is very slow: not ready
            reason = "not ready: connectivity speed";
            LOGGER.info( reason );
            eventBusPost( new Info( reason ) );
            eventBusPost( new NotReadyForPrepareOnConnectionQuality() );
        } else if ( !haveChannelInfo() ) {
            reason = "not ready: no channelInfo";
            LOGGER.info( reason );
            eventBusPost( new Info( reason ) );
        } else if ( !haveAudioFocus() ) {
            // not ready: no audio focus
            reason = "not ready: no audio focus";
            LOGGER.info( reason );
            eventBusPost( new Info( reason ) );
            eventBusPost( new ReadyForPrepareButNoAudioFocus() );
        } else {
            result = true;
        }
        return result;
    }


    /**
     * Always abandons audio focus, even when no player is held.
     */
    private void releasePlayer() {
        if ( mediaPlayer.isPresent() ) {
            mediaPlayer.get().release();
            mediaPlayer = Optional.absent();
        }
        abandonAudioFocus();
    }


    /**
     * Requests music stream focus and sets the flag from the result; returns true only on
     * AUDIOFOCUS_REQUEST_GRANTED.
     */
    private boolean requestAudioFocus() {
        AudioManager audioManager = (AudioManager) getSystemService( Context.AUDIO_SERVICE );
        int result = audioManager.requestAudioFocus( this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN );
        haveAudioFocusFlag.set( result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED );
        return haveAudioFocus();
    }


    /**
     * The channel name becomes both ticker and title, and the on-air text is the content. The
     * first call always starts the foreground with id 1. Later calls notify only when there is
     * text. Clearing the notification field on empty text makes the next playerless heartbeat
     * build it again.
     */
    private void sendNotification( Class<? extends StreamingActivity> activityClass, String channelName, int channelImageResourceId ) {

        notification = Optional.of( new Notification() );

        PendingIntent contentIntent = PendingIntent.getActivity(
                getApplicationContext(),
                0,
                new Intent( getApplicationContext(), activityClass ),
                PendingIntent.FLAG_UPDATE_CURRENT );

        String text = createNotificationTickerText();

        notification.get().tickerText = channelName;
        notification.get().icon = channelImageResourceId;
        // Marks the notification as ongoing.
        notification.get().flags |= Notification.FLAG_ONGOING_EVENT;

        notification.get().setLatestEventInfo(
                getApplicationContext(),
                channelName,
                text,
                contentIntent );

        if ( !notificationId.isPresent() ) {
            notificationId = Optional.of( 1 );
            startForeground( notificationId.get(), notification.get() );
            if ( Strings.isNullOrEmpty( text ) )
                notification = Optional.absent();
        } else {
            if ( !Strings.isNullOrEmpty( text ) ) {
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService( NOTIFICATION_SERVICE );
                notificationManager.notify( notificationId.get(), notification.get() );
            } else {
                // no text no show
                notification = Optional.absent();
            }
        }
    }


    /**
     * Needs existing focus or a new grant. Volume is reset to full on each call to undo ducking,
     * and Started is posted only on an actual transition from not playing to playing.
     */
    private void startPlayer() {
        if ( haveAudioFocus() || requestAudioFocus() ) {
            if ( mediaPlayer.isPresent() ) {
                mediaPlayer.get().setVolume( 1.0f, 1.0f );
                if ( !mediaPlayer.get().isPlaying() ) {
                    mediaPlayer.get().start();
                    eventBusPost( new Started( mediaUrl.get(), mediaQuality.get() ) );
                }
            }
        }
    }


    public static class Start {
    }



    public static class Pause {
    }



    /**
     * Posted when playback begins and carries the URL and quality that the Prepared handler
     * stored.
     */
    public class Started {
        private final URL mediaUrl;
        private final int mediaQuality;
        public Started( URL mediaUrl, int mediaQuality ) {
            this.mediaUrl = mediaUrl;
            this.mediaQuality = mediaQuality;
        }
        public int getMediaQuality() {
            return mediaQuality;
        }
        public URL getMediaUrl() {
            return mediaUrl;
        }
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder( "Started" );
            sb.append( "{mediaUrl=" ).append( mediaUrl );
            sb.append( ", mediaQuality=" ).append( mediaQuality );
            sb.append( '}' );
            return sb.toString();
        }
    }



    /**
     * Status text for listeners; the heartbeat posts an empty one while a player exists.
     */
    public class Info {

        private final String info;

        public Info( String info ) {
            this.info = info;
        }

        public String getInfo() {
            return info;
        }

        /**
         * Formats the creation time as hours, minutes and seconds in the device's default time
         * zone.
         */
        private final String ts = DateTimeFormat.forPattern( "HH:mm:ss" )
                .print( new DateTime().withZone( DateTimeZone.forTimeZone( TimeZone.getDefault() ) ) );
    }



    public class ProgressOn {
    }


    public class ProgressOff {
    }



    public class Paused {
    }



    public class ReadyForPrepareButNoAudioFocus {
    }



    public class NotReadyForPrepareOnConnectionQuality {
    }




    /**
     * Measures download speed from one request per run and keeps a rolling average of the newest
     * five samples. reset and run are synchronized, so clearing samples cannot interleave with
     * adding one.
     */
    public class ConnectionSpeedMeterTask implements Runnable {

        public final static int SAMPLE_SIZE = 5;

        private ApplicationEventBus eventBus;
        private URL testEndpoint;
        private LinkedList<BigDecimal> samples = new LinkedList<>();


        /**
         * Registers itself as a sticky subscriber, so it receives the last posted Connectivity at
         * once; a malformed address leaves testEndpoint null.
         */
        public ConnectionSpeedMeterTask( ApplicationEventBus eventBus, String testEndpoint ) {
            this.eventBus = eventBus;
            this.eventBus.registerSticky( this );
            try {
                this.testEndpoint = new URL( testEndpoint );
            } catch ( MalformedURLException ignore ) {
            }
        }


        /**
         * Losing connectivity discards old samples, so the average restarts from fresh
         * measurements.
         */
        public void onEventAsync( ChangeMonitor.Connectivity connectivity ) {
            if ( !connectivity.isConnected() ) {
                reset();
            }
        }


        public synchronized void reset() {
            samples.clear();
        }


        /**
         * Reads the enclosing service's connectivity field and measures only while it is present
         * and connected.
         */
        @Override
        public synchronized void run() {
            if ( connectivity.isPresent() && connectivity.get().isConnected() ) {
                InputStream is = null;
                Optional<HttpURLConnection> connection;
                try {
                    connection = HttpUtil.openConnection( testEndpoint.toExternalForm(), HttpURLConnection.HTTP_OK );
                    if ( connection.isPresent() ) {

                        byte[] buf = new byte[1024];
                        DateTime start = new DateTime();
                        boolean enough = false;

                        int read = 0;
                        Duration duration = new Duration( 0 );
                        is = connection.get().getInputStream();

                        // read for about two seconds or until the stream ends
                        while ( !enough ) {
                            // Read bytes are counted until the stream ends or two whole seconds
                            // have passed.
                            int nbr = is.read( buf );
                            if ( nbr != -1 ) {
                                read += nbr;
                            } else {
                                break;
                            }

                            DateTime now = new DateTime();
                            duration = new Duration( start, now );

                            if ( duration.getStandardSeconds() >= 2 ) {
                                enough = true;
                            }
                        }

                        // Example: 524288 bytes read over 2050 ms is 512 KB / 2.05 s, about
                        // 249.756, rounded to 249.76. If the first read already ends the stream,
                        // duration stays zero, the division gives NaN, and the BigDecimal
                        // constructor throws; the catch below logs it, so no sample is added.
                        double kb = ( read / 1024.0 ); // kilobytes

                        double seconds = ( duration.getMillis() / 1000.0 );
                        double kbps = kb / seconds;

                        BigDecimal d = new BigDecimal( kbps ).setScale( 2, RoundingMode.HALF_DOWN );
                        // Samples are kept newest first; at five, the oldest is dropped from the
                        // tail before the new one is added at the head.
                        if ( samples.size() == SAMPLE_SIZE )
                            samples.removeLast();
                        samples.addFirst( d );
                        // Sticky posting lets the service's Kbps handler and later sticky readers
                        // see the latest average.
                        eventBus.postSticky( new Kbps( average() ) );
                    } else {
                        LOGGER.info( "no connection" );
                    }
                } catch ( Exception e ) {
                    LOGGER.error( e.getMessage() );
                } finally {
                    if ( is != null ) {
                        try {
                            is.close();
                        } catch ( IOException e ) {
                            // no op
                        }
                    }
                }
            } else {
                LOGGER.info( "no connectivity" );
            }
        }


        /**
         * Only called right after a sample is added, so size is at least one. The sum keeps scale
         * 2 and the divide keeps that scale: samples 100.00, 50.00 and 75.01 sum to 225.01, and
         * dividing by 3 gives 75.00.
         */
        private BigDecimal average() {
            BigDecimal answer = BigDecimal.ZERO.setScale( 2 );
            final int size = samples.size();
            for ( BigDecimal d : samples ) {
                answer = answer.add( d );
            }
            return answer.divide( new BigDecimal( size ), RoundingMode.HALF_DOWN );
        }



        public class Kbps {
            private final BigDecimal kbps;
            public Kbps( BigDecimal kbps ) {
                this.kbps = kbps;
            }
            public BigDecimal getValue() {
                return kbps;
            }

            @Override
            public String toString() {
                final StringBuilder sb = new StringBuilder( "Kbps" );
                sb.append( "{kbps=" ).append( kbps );
                sb.append( '}' );
                return sb.toString();
            }
        }
    }




    /**
     * Creates the speed meter and schedules it with a ten second delay, after the superclass has
     * scheduled its own tasks.
     */
    @Override
    protected void scheduleTasks() {
        super.scheduleTasks();
        connectionSpeedMeterTask = Optional.of( new ConnectionSpeedMeterTask( eventBus, "http://sverigesradio.se" ) );
        scheduleWithFixedDelay(
                connectionSpeedMeterTask.get(),
                Seconds.seconds( 10 ) );
    }



    /**
     * Binds ChannelPrefsService and MediaPlayerService after the superclass bindings.
     */
    @Override
    protected void bindServices() {
        super.bindServices();
        bindService( ChannelPrefsService.class );
        bindService( MediaPlayerService.class );
    }
}
