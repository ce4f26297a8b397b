package jibe.p3.star;

import static org.junit.Assert.*;

import android.view.View;

import jibe.android.streaming.StreamingService;
import jibe.android.streaming.sr.SRInfoService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class P3StarActivityTest {
    private RunningApp app;

    @Before
    public void launch() throws Exception {
        app = new RunningApp(P3StarActivity.class);
    }

    @After
    public void close() throws Exception {
        app.close();
    }

    @Test
    public void launchShowsBothFragmentsAndBindsTheServices() throws Exception {
        View bottom = app.activity().findViewById(R.id.bottomLayout);
        assertNotNull(bottom.findViewById(R.id.bottomLayout_textView));
        assertNotNull(app.activity().findViewById(R.id.centerLayout).findViewById(R.id.centerLayout_imageView));
        assertEquals(1607, app.sticky(SRInfoService.RegisterChannel.class).get().getChannelId());
        assertTrue(app.waitFor(() -> app.count(StreamingService.Started.class) > 0, 20));
        System.out.println(app.events);
    }
}
