package pk.oblerix.awamfm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import example.stations.StationServer;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the Android host's part for the app under Robolectric, for the start and the tests alike:
 * the station stand-in, reached through the proxy settings; MusicService created, bound and started
 * as Android does it; the launcher activity resolved from the manifest and launched.
 */
class Host {
    static final String STREAM = "http://stream.stations.example/live.mp3";
    private static StationServer station;
    private static String streamAddress;

    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<MusicService> service;
    ActivityController<? extends MainActivity> screen;
    MainActivity activity;

    /** Starts the station stand-in with this stream address, or only stops it when given null. */
    static void station(String address) throws IOException {
        // A second start has to free the first server's port before a new server opens one.
        if (station != null) station.stop();
        station = null;
        // The proxy settings are not cleared here, so after a stop the app's request goes to the
        // old port, where no server listens, and the fetch fails.
        if (address == null) return;
        // This is kept after a stop, so launch can still register the player's media info for the
        // last address.
        streamAddress = address;
        station = new StationServer(address);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(station.port()));
    }

    Host launch() throws Exception {
        // the player stand-in accepts the station's address and takes half a second to prepare
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(streamAddress),
                new ShadowMediaPlayer.MediaInfo(60000, 500));
        // The service is created before the activity so the bind made during setup finds this
        // binder.
        service = Robolectric.buildService(MusicService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicService.class), service.get().onBind(null));
        // Resolving the launcher from the manifest means a renamed launcher activity is still
        // found. asSubclass fails if it is not a MainActivity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        screen = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(MainActivity.class), launcher).setup();
        activity = screen.get();
        // Robolectric only records startService, so onStartCommand is run here by hand, and only
        // for the first started intent.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) service.withIntent(started).startCommand(0, 1);
        return this;
    }

    /** Waits until the station's answer, which Volley hands to the main looper, closes the dialog. */
    void awaitAnswer() throws InterruptedException {
        // A dialog must have been shown by then, or getLatestDialog gives null.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Runs the main looper until what other threads hand it makes this true, for 5 seconds at most. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 25 ms make the 5 seconds. A timeout returns without failing, and the
        // caller's asserts then fail.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
    }

    static void idle() {
        // This runs only the tasks that are due now; the main looper's clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets a second of the app's time pass, which the player needs to prepare. */
    static void letPrepare() {
        // One second is more than the 500 ms preparation delay that launch registers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
