package pk.oblerix.awamfm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SkylineRadioTest {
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

    MusicService service() {
        return host.service.get();
    }

    void networkGone() {
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Presses play once the address came, and lets the player prepare. */
    void playToGrooving() throws Exception {
        host.launch().awaitAnswer();
        host.activity.mbtnPlay.performClick();
        Host.idle();
        assertEquals("Status: Grooving", status());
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

    @Test
    public void tappingTheFailureMessageAsksForTheAddressAgain() throws Exception {
        Host.station(null);
        host.launch().awaitAnswer();
        assertEquals("Unable to connect! TAP this Message check again", status());
        assertEquals(null, host.activity.ChannelAddress);

        Host.station(Host.STREAM);
        host.activity.txtStatus.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        host.awaitAnswer();
        assertEquals("Press play! And let the rhythm take control", status());
        assertEquals(Host.STREAM, host.activity.ChannelAddress);
    }

    @Test
    public void losingTheNetworkWhilePlayingStopsThePlayer() throws Exception {
        playToGrooving();
        long started = System.currentTimeMillis();
        Host.await(() -> service().Task.scheduledExecutionTime() >= started);
        assertTrue(service().mMediaPlayer.isPlaying());
        assertEquals("Status: Grooving", status());

        networkGone();
        Host.await(() -> status().equals("Status: internet-off"));
        assertFalse(service().mMediaPlayer.isPlaying());
        assertEquals("Status: internet-off", status());
    }
}
