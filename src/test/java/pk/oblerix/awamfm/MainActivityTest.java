package pk.oblerix.awamfm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Host host;

    @Before
    public void launch() throws Exception {
        Host.station(Host.STREAM);
        host = new Host();
    }

    @After
    public void destroyService() {
        if (host.service != null) host.service.destroy();
    }

    String status() {
        return ((TextView) host.activity.findViewById(R.id.txtStatus)).getText().toString();
    }

    @Test
    public void startShowsTheScreenWithTheServiceBoundAndFetchesTheAddress() throws Exception {
        MainActivity activity = host.launch().activity;
        assertEquals("Skyline Radio", activity.getSupportActionBar().getTitle().toString());
        assertNotNull(activity.findViewById(R.id.visualizer));
        assertNotNull(activity.findViewById(R.id.fab_speed_dial));
        assertEquals(R.drawable.play, activity.mbtnPlay.getTag());
        assertSame(host.service.get(), activity.musicService);
        assertNotNull(host.service.get().mMediaPlayer);
        assertTrue(shadowOf(host.app).hasReceiverForIntent(new Intent("BackgroundMusic")));
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals("Connecting Station ...",
                shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        host.awaitAnswer();
        assertEquals(Host.STREAM, activity.ChannelAddress);
        assertEquals("Press play! And let the rhythm take control", status());
    }
}
