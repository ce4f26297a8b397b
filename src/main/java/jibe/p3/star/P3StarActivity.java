/*
 * Launches the streaming screen for one fixed channel and supplies the app's name and icon to the
 * shared streaming activity.
 */
package jibe.p3.star;

import android.os.Bundle;

import jibe.android.streaming.application.StreamingActivity;

public class P3StarActivity extends StreamingActivity {
    /**
     * The channel number passed on to the streaming activity when the screen is created.
     */
    private static final int SR_API_CHANNEL = 1607;

    @Override
    public void onCreate(Bundle sis) {
        super.onCreate(sis, SR_API_CHANNEL);
    }

    @Override
    protected StreamingActivityInfo getStreamingActivityInfo() {
        return new StreamingActivityInfo(getClass(), getString(R.string.app_name), jibe.android.R.drawable.p3_star_512_512);
    }
}
