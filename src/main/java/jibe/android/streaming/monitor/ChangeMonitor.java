/*
 * Broadcast receiver that turns system broadcasts into bus events. A connectivity change is posted
 * sticky, so subscribers that register later still get the last known state. The audio becoming
 * noisy broadcast, sent when audio output is about to switch to the loudspeaker, is posted as a
 * plain pause request. Other actions are ignored.
 */
package jibe.android.streaming.monitor;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.inject.Inject;

import jibe.android.streaming.StreamingService;
import jibe.android.streaming.application.ApplicationEventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.receiver.RoboBroadcastReceiver;

public class ChangeMonitor extends RoboBroadcastReceiver {
    private static Logger LOGGER = LoggerFactory.getLogger(ChangeMonitor.class);
    @Inject
    private ApplicationEventBus eventBus;

    public static class Connectivity {
        private final boolean connected;

        public Connectivity(boolean connected) {
            this.connected = connected;
        }

        public boolean isConnected() {
            return connected;
        }
    }

    @Override
    protected void handleReceive(Context context, Intent intent) {
        // getAction is dereferenced directly, so an intent without an action would throw here.
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            eventBus.postSticky(getConnectivity(context));
        } else if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            eventBus.post(new StreamingService.Pause());
        }

    }

    public static Connectivity getConnectivity(Context context) {
        return new Connectivity(checkConnectivity(context));
    }

    /**
     * Static so services can read the current state directly, without waiting for a broadcast.
     */
    public static boolean checkConnectivity(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as disconnected, as does a network that
        // exists but is not yet connected.
        return networkInfo != null && networkInfo.isConnected();
    }

}
