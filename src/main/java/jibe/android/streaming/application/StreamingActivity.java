/*
 * Abstract screen for one streaming channel, built on the bus and pool lifecycle of its parent.
 * Its bindServices override binds the streaming and channel-info services and posts a sticky
 * description of the screen that the subclass supplies. onCreate with a channel id posts sticky
 * setup events for the preferences and info services, so services that start after the
 * asynchronous bind can still read them. It then inflates the layout and adds the two fragments
 * only on first creation. Back presses use a counter, so the user must press twice within four
 * seconds to leave.
 */
package jibe.android.streaming.application;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.widget.Toast;

import com.google.common.base.Optional;

import java.util.concurrent.atomic.AtomicInteger;

import jibe.android.R;
import jibe.android.fragment.BottomFragment;
import jibe.android.fragment.CenterFragment;
import jibe.android.streaming.StreamingService;
import jibe.android.streaming.sr.ChannelPrefsService;
import jibe.android.streaming.sr.SRInfoService;

import org.joda.time.Seconds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class StreamingActivity extends JibeActivity {
    private static final Logger LOGGER = LoggerFactory.getLogger(StreamingActivity.class);
    /**
     * Atomic because the UI thread increments it while a pool thread decrements it four seconds
     * later.
     */
    private AtomicInteger backPressed = new AtomicInteger(0);
    private Optional<Toast> oneMoreTimeToExitToast = Optional.absent();

    /**
     * Describes the screen (its activity class, title and icon); a subclass supplies it and it is
     * posted sticky for subscribers.
     */
    public class StreamingActivityInfo {
        private final Class<? extends StreamingActivity> activityClass;
        private final String title;
        private final int icon;

        public StreamingActivityInfo(Class<? extends StreamingActivity> activityClass, String title, int icon) {
            this.activityClass = activityClass;
            this.title = title;
            this.icon = icon;
        }

        public Class<? extends StreamingActivity> getActivityClass() {
            return activityClass;
        }

        public int getIcon() {
            return icon;
        }

        public String getTitle() {
            return title;
        }
    }

    protected abstract StreamingActivityInfo getStreamingActivityInfo();

    @Override
    public void bindServices() {
        super.bindServices();
        bindService(StreamingService.class);
        bindService(SRInfoService.class);

        // Posted after both binds are requested, so it is on the bus when either service
        // registers.
        eventBusPostSticky(getStreamingActivityInfo());
    }

    @Override
    public void onBackPressed() {
        // First press: the count goes 0 to 1, a toast shows and a decrement is scheduled. A second
        // press within 4 s sees 2 and exits. A press at 5 s sees 1 again, because the count fell
        // back to 0 at 4 s.
        if (backPressed.incrementAndGet() == 1) {
            oneMoreTimeToExitToast = Optional.of(Toast.makeText(this, R.string.oneMoreTimeToExit, Toast.LENGTH_SHORT));
            oneMoreTimeToExitToast.get().show();
            schedule(new Runnable() {
                @Override
                public void run() {
                    backPressed.decrementAndGet();
                }
            }, Seconds.seconds(4)
            );
        } else {
            if (oneMoreTimeToExitToast.isPresent()) {
                // Hides the reminder so it does not outlive the screen.
                oneMoreTimeToExitToast.get().cancel();
            }
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle sis) {
        super.onCreate(sis);
    }

    public void onCreate(Bundle sis, int channelId) {
        super.onCreate(sis);

        // Carries this channel's own preference file, the app cache directory and the id that the
        // preferences service needs before it can do anything.
        eventBusPostSticky(new ChannelPrefsService.Init(ChannelPrefsService.getChannelPreferences(this, channelId), getCacheDir(), channelId));
        // Sticky, so the info service can also read it in its own onCreate if it starts after this
        // post.
        eventBusPostSticky(new SRInfoService.RegisterChannel(channelId));

        // Must come before the fragment transaction, because the bottomLayout and centerLayout
        // containers are defined in this layout.
        setContentView(R.layout.main2);

        // A recreated activity gets both fragments back from the saved state.
        if (sis != null) {
            return;
        }

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Both fragments get the same injected bus, so they see the events this activity and its
        // services post.
        BottomFragment bottomFragment = new BottomFragment(eventBus);
        fragmentTransaction.add(R.id.bottomLayout, bottomFragment);

        CenterFragment centerFragment = new CenterFragment(eventBus);
        fragmentTransaction.add(R.id.centerLayout, centerFragment);

        fragmentTransaction.commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        LOGGER.info("onStop");
        super.onStop();
    }

    @Override
    protected void onStart() {
        LOGGER.info("onStart");
        super.onStart();
    }
}
