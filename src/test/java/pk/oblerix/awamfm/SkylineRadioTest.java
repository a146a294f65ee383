package pk.oblerix.awamfm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SkylineRadioTest {
    /**
     * Rebuilt before each test; launch() is left to the test so that it can stop or restart the
     * station first.
     */
    Host host;

    @Before
    public void launch() throws Exception {
        // Host.station(null) later stops this server but leaves http.proxyPort naming its port,
        // which is how the tests make the address request fail.
        Host.station(Host.STREAM);
        host = new Host();
    }

    @After
    public void destroyService() {
        // Guards against a launch() that threw before the service controller was built.
        if (host.service != null) host.service.destroy();
    }

    MusicService service() {
        return host.service.get();
    }

    /**
     * With no active network info, the app sees no connection at all.
     */
    void networkGone() {
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * Only notifications posted and not yet cancelled are listed, so an empty list means the app
     * cancelled its notification.
     */
    List<Notification> notifications() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Presses play once the address came, and lets the player prepare. */
    void playToGrooving() throws Exception {
        // One second of looper time is more than the 500 ms prepare delay that Host registers for
        // the stream.
        host.launch().awaitAnswer();
        host.activity.mbtnPlay.performClick();
        Host.letPrepare();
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
        // The dialog is read before awaitAnswer, while the answer is still on its way through the
        // main looper.
        assertEquals("Connecting Station ...",
                shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        host.awaitAnswer();
        assertEquals(Host.STREAM, activity.ChannelAddress);
        assertEquals("Press play! And let the rhythm take control", status());
    }

    @Test
    public void theTitleIsWhiteInTheBenderFontWhenMeasuredAndDrawn() throws Exception {
        MainActivity activity = host.launch().activity;
        Spanned title = (Spanned) activity.getSupportActionBar().getTitle();
        TextPaint bender = new TextPaint();
        // A span built the same way supplies the expected typeface, and assertSame below compares
        // it by identity, so the title's span must hand out that same Typeface object.
        new CustomTypefaceSpan(activity, "Bender-Solid.otf").updateDrawState(bender);
        TextPaint drawn = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // Every CharacterStyle span is applied to one paint, so the color and typeface checked are
        // what the spans produce together; measured gets only the CustomTypefaceSpan's measure
        // state.
        for (CharacterStyle span : title.getSpans(0, title.length(), CharacterStyle.class)) span.updateDrawState(drawn);
        TextPaint measured = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        title.getSpans(0, title.length(), CustomTypefaceSpan.class)[0].updateMeasureState(measured);

        assertEquals(Color.WHITE, drawn.getColor());
        for (TextPaint paint : new TextPaint[]{drawn, measured}) {
            assertSame(bender.getTypeface(), paint.getTypeface());
            // Masking with the two flags ignores all others; ANTI_ALIAS was set when the paint was
            // made, so the check shows that SUBPIXEL is added and anti-aliasing kept.
            assertEquals(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG,
                    paint.getFlags() & (Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG));
        }
    }

    @Test
    public void tappingTheFailureMessageAsksForTheAddressAgain() throws Exception {
        // With the station stopped before launch, the first address request fails.
        Host.station(null);
        host.launch().awaitAnswer();
        assertEquals("Unable to connect! TAP this Message check again", status());
        assertNull(host.activity.ChannelAddress);

        // The new server gets a new port, and station() points the proxy settings at it before the
        // tap retries.
        Host.station(Host.STREAM);
        host.activity.txtStatus.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        host.awaitAnswer();
        assertEquals("Press play! And let the rhythm take control", status());
        assertEquals(Host.STREAM, host.activity.ChannelAddress);
    }

    @Test
    public void playPlaysTheAddressInTheServiceWithTheVisualizerAttached() throws Exception {
        host.launch().awaitAnswer();
        ImageView play = host.activity.mbtnPlay;
        play.performClick();
        // Read right after the click, before any looper time passes, so this is the waiting state.
        assertEquals(R.drawable.processing, play.getTag());
        assertFalse(play.isEnabled());
        assertNotNull(play.getAnimation());
        // Index 0 is the first broadcast since the test started, the one sent on the play press.
        assertEquals("Please wait ...", shadowOf(host.app).getBroadcastIntents().get(0).getStringExtra("player"));

        Host.letPrepare();
        assertEquals("Status: Grooving", status());
        assertEquals(R.drawable.stop, play.getTag());
        assertTrue(play.isEnabled());
        MediaPlayer player = service().mMediaPlayer;
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(Host.STREAM), shadowOf(player).getDataSource());
        assertTrue(host.activity.mLineBarVisualizerflag);
    }

    @Test
    public void playIsRefusedWithoutAddressOrNetworkAndAPlayerErrorBringsPlayBack() throws Exception {
        Host.station(null);
        host.launch().awaitAnswer();
        ImageView play = host.activity.mbtnPlay;
        // Clearing the status proves that the click below writes the failure message itself, not
        // the earlier failed fetch.
        host.activity.txtStatus.setText("");
        play.performClick();
        assertEquals("Unable to connect! TAP this Message check again", status());
        assertEquals(R.drawable.play, play.getTag());

        Host.station(Host.STREAM);
        host.activity.txtStatus.performClick();
        host.awaitAnswer();
        play.performClick();
        // The error arrives before preparation ends; letPrepare then lets the queued work run.
        shadowOf(service().mMediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        Host.letPrepare();
        assertEquals("Status: Unable to connect!", status());
        assertEquals(R.drawable.play, play.getTag());
        assertTrue(play.isEnabled());
        assertFalse(service().mMediaPlayer.isPlaying());

        networkGone();
        play.performClick();
        // Without a network, the press is refused before the service is asked to play, so
        // mInvokePlay stays false.
        assertEquals("Oh Snap! Lost Connection", status());
        assertFalse(service().mInvokePlay);
    }

    @Test
    public void stopStopsThePlayerAndBringsPlayBack() throws Exception {
        playToGrooving();
        host.activity.mbtnPlay.performClick();
        // idle() runs what the stop posted without moving the clock.
        Host.idle();
        assertEquals("Status: Stopped", status());
        assertEquals(R.drawable.play, host.activity.mbtnPlay.getTag());
        assertFalse(service().mMediaPlayer.isPlaying());
    }

    @Test
    public void shareOpensAChooserWithTheShareText() throws Exception {
        host.launch();
        assertTrue(shadowOf(host.activity).clickMenuItem(R.id.menuItemShare));
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Let the rhythm take control. Download Skyline Radio app today!."
                        + " https://play.google.com/store/apps/details?id=YOUR_APP_ID",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void speedDialOpensThePagesAndTellsWhenNoneCanLoad() throws Exception {
        ViewGroup dial = (ViewGroup) host.launch().activity.findViewById(R.id.fab_speed_dial);
        String[] pages = {"https://www.facebook.com/example-radio-page/", "http://radio-station.example/",
                "http://radio-station.example/contacts/"};
        for (int i = 0; i < pages.length; i++) {
            // The last child is the "+" button, which FabSpeedDial adds after the item buttons; it
            // shows the items, and pressing an item hides them again, so each round starts hidden
            // and child i matches pages[i].
            dial.getChildAt(dial.getChildCount() - 1).performClick();
            dial.getChildAt(i).performClick();
            Intent page = shadowOf(host.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals(pages[i], page.getDataString());
        }

        // From here on, startActivity throws when no activity resolves the intent, which the app
        // reports with a toast.
        shadowOf(host.app).checkActivities(true);
        dial.getChildAt(dial.getChildCount() - 1).performClick();
        dial.getChildAt(0).performClick();
        assertEquals("Unable to load", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyADeniedRecordAudioPermissionIsReported() throws Exception {
        MainActivity activity = host.launch().activity;
        String[] recordAudio = {Manifest.permission.RECORD_AUDIO};
        activity.onRequestPermissionsResult(1, recordAudio, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(ShadowToast.getLatestToast());
        activity.onRequestPermissionsResult(1, recordAudio, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied, visualization disabled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playingGoesOnInTheBackgroundWithAnOngoingNotification() throws Exception {
        host.launch().awaitAnswer();
        host.activity.mbtnPlay.performClick();
        // Back while a stream is starting moves the app away instead of finishing it.
        host.activity.onBackPressed();
        assertFalse(host.activity.isFinishing());
        host.screen.pause().stop();
        // The notification waits for the player to be prepared, not for the screen to stop.
        assertTrue(notifications().isEmpty());
        Host.letPrepare();
        assertEquals(1, notifications().size());
        int ongoing = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        assertEquals(ongoing, notifications().get(0).flags & ongoing);

        host.screen.restart().resume();
        // Coming back to the foreground removes the notification, and leaving again while playing
        // posts it once more.
        assertTrue(notifications().isEmpty());
        host.activity.onBackPressed();
        assertFalse(host.activity.isFinishing());
        assertEquals(1, notifications().size());

        // The second press stops the player, after which back finishes the activity.
        host.activity.mbtnPlay.performClick();
        Host.idle();
        host.activity.onBackPressed();
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void comingBackWithoutAnAddressAsksForItAgain() throws Exception {
        Host.station(null);
        host.launch().awaitAnswer();
        Host.station(Host.STREAM);
        // A full stop-and-return with no address yet makes the app request it again from the
        // restarted station.
        host.screen.pause().stop().restart().resume();
        host.awaitAnswer();
        assertEquals(Host.STREAM, host.activity.ChannelAddress);
    }

    @Test
    public void losingTheNetworkWhilePlayingStopsThePlayer() throws Exception {
        playToGrooving();
        // scheduledExecutionTime gives the time of the task's latest scheduled run, so reaching
        // started means it has run at least once after playing began; the Timer runs on its own
        // thread, hence the wait.
        long started = System.currentTimeMillis();
        Host.await(() -> service().Task.scheduledExecutionTime() >= started);
        assertTrue(service().mMediaPlayer.isPlaying());
        assertEquals("Status: Grooving", status());

        networkGone();
        // The network check runs on the timer thread and reaches the status through the main
        // looper, so it is awaited rather than read at once.
        Host.await(() -> status().equals("Status: internet-off"));
        assertFalse(service().mMediaPlayer.isPlaying());
        assertEquals("Status: internet-off", status());
    }

    @Test
    public void closingUnbindsAndStopsTheServiceWhichReleasesItsPlayerAndTimer() throws Exception {
        playToGrooving();
        MediaPlayer player = service().mMediaPlayer;
        host.screen.pause().stop();
        assertEquals(1, notifications().size());
        host.screen.destroy();
        // Destroying the screen unbinds its one connection and stops the service, but the service
        // object lives on until host.service.destroy() below.
        assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());
        assertEquals(MusicService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
        assertTrue(notifications().isEmpty());
        assertFalse(shadowOf(host.app).hasReceiverForIntent(new Intent("BackgroundMusic")));

        host.service.destroy();
        assertNull(service().mMediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // java.util.Timer throws IllegalStateException on schedule once it has been cancelled, so
        // this shows that destroying the service cancels tmr.
        assertThrows(IllegalStateException.class, () -> service().tmr.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    @Test
    public void jsonStationsReadsChannelsUntilAnError() throws Exception {
        MainActivity activity = host.launch().activity;
        // Two complete entries give true, with ChannelList in JSON order and Channels mapping each
        // name to its address.
        assertTrue(activity.JsonStations("{\"results\":[{\"Channel\":\"One\",\"ChannelUrl\":\"http://one\"},"
                + "{\"Channel\":\"Two\",\"ChannelUrl\":\"http://two\"}]}"));
        assertArrayEquals(new String[]{"One", "Two"}, activity.ChannelList);
        assertEquals(Map.of("One", "http://one", "Two", "http://two"), activity.Channels);

        // An empty results array gives false.
        assertFalse(activity.JsonStations("{\"results\":[]}"));
        // The second entry has no ChannelUrl, so the result is false, yet Channels keeps Three
        // from before the error and no longer holds One or Two.
        assertFalse(activity.JsonStations("{\"results\":[{\"Channel\":\"Three\",\"ChannelUrl\":\"http://three\"},"
                + "{\"Channel\":\"Four\"}]}"));
        assertEquals(Map.of("Three", "http://three"), activity.Channels);

        assertTrue(activity.JsonStations("{\"results\":[{\"Channel\":\"One\",\"ChannelUrl\":\"http://one\"},"
                + "{\"Channel\":\"One\",\"ChannelUrl\":\"http://uno\"}]}"));
        assertEquals(2, activity.ChannelList.length);
        assertEquals(Map.of("One", "http://uno"), activity.Channels);
    }
}
