/*
 * Runs the stream player in the background: it owns one MediaPlayer, prepares and starts a stream
 * address asynchronously, and reports each state change as a "BackgroundMusic" broadcast with a
 * "player" extra. A bound activity calls play and stop through LocalBinder and sets isPaused so
 * the service posts its own notification when a stream becomes ready while the screen is hidden.
 * onStartCommand must run before play does anything, since it creates the player, and it also
 * starts a timer that stops playback when the network goes away.
 */
package pk.oblerix.awamfm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MusicService extends Service  {
    /**
     * Created in InitializePlayer, then released and set back to null in onDestroy.
     */
    MediaPlayer mMediaPlayer=null;
    Timer tmr= null;
    private final int NotificationID=198971;
    Notification mNotification=null;
    NotificationManager mNotificationManager=null;
    /**
     * Set by the activity; read when preparation finishes to decide whether to post the
     * notification.
     */
    public boolean isPaused=false;
    /**
     * True from a play request until stop or a player error; the activity's back handling reads it
     * to tell a pending start from idle.
     */
    public boolean mInvokePlay=false;
    /**
     * Reports false both when there is no active network at all and when the active one is not
     * connected.
     */
    public boolean isConnected(){
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        return isConnected;
    }
    /**
     * When the network drops during playback, this stops the player and broadcasts "internet-off".
     * It runs every 3 seconds on tmr, scheduled when the service is first started.
     */
    TimerTask Task = new TimerTask() {
        @Override
        public void run() {

            System.out.println("Current : "+new Date());


            // Both conditions are checked on each tick on the timer's own thread, so a drop while
            // idle does nothing and a reconnect does not restart playback.
            if(!isConnected() && mMediaPlayer.isPlaying())
            {
                stop();
                BroadcastStatus("player","internet-off");
            }


        }
    };

    public class LocalBinder extends Binder{
        public  MusicService getService()
        {
            return MusicService.this;
        }
    }
    public LocalBinder mLocalBinder=new LocalBinder();

    /**
     * A failure to send is printed and swallowed, so callers never get an exception from a status
     * update.
     */
    private void  BroadcastStatus( String key, String Status)
    {
        try {
            Intent intent = new Intent();
            intent.setAction("BackgroundMusic");
            intent.putExtra(key, Status);
            sendBroadcast(intent);
        }catch (Exception Ex)
        {
            System.out.println(Ex.getMessage());
        }

    }
    /**
     * Returns true only when it creates a new player; an existing player and a construction
     * failure both return false, and on failure the field is left null.
     */
    public boolean InitializePlayer()
    {
        if(mMediaPlayer==null)
        {
            try {
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }catch (Exception Ex)
            {
                mMediaPlayer=null;
                return false;
            }
            return  true;
        }
        return false;
    }

    /**
     * Does nothing while the player is null. Otherwise it resets the player so a new address can
     * be set even after earlier playback, starts preparing without blocking, and registers the
     * listeners; listeners see "Please wait ..." at once and later either "Grooving" or "Unable to
     * connect!".
     */
    public void play(String Address)
    {
        if(mMediaPlayer!=null) {
            try {
                mInvokePlay=true;
                mMediaPlayer.reset();
                mMediaPlayer.setDataSource(Address);
                mMediaPlayer.prepareAsync();
                BroadcastStatus("player", "Please wait ...");

                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {

                        mMediaPlayer.setLooping(true);
                        mMediaPlayer.start();
                        BroadcastStatus("player", "Grooving");
                        if(isPaused)
                            ShowHideNotification(true);
                        mInvokePlay=true;

                    }
                });

                mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {

                        // Server-died and unknown errors reset the player so a later play can set
                        // a new source; for every error the pending flag is cleared and a failure
                        // is broadcast.
                        if(what== MediaPlayer.MEDIA_ERROR_SERVER_DIED)
                        {
                            mMediaPlayer.reset();
                        }else if(what== MediaPlayer.MEDIA_ERROR_UNKNOWN)
                        {
                             mMediaPlayer.reset();
                        }
                        mInvokePlay=false;
                        BroadcastStatus("player", "Unable to connect!");

                        return false;
                    }
                });

            } catch (Exception Ex) {
                BroadcastStatus("player", "Unable to connect!");
            }
        }
    }

    /**
     * Clears the pending flag first, then stops the player between "Stopping" and "Stopped"
     * broadcasts; an exception from the player reports "Unable to connect!" instead of "Stopped".
     */
    public void stop()
    {

            mInvokePlay=false;

            if (mMediaPlayer!= null) {
                try {
                    BroadcastStatus("player", "Stopping");
                if (mMediaPlayer != null)
                {
                        mMediaPlayer.stop();
                }
                    BroadcastStatus("player", "Stopped");
                } catch (Exception Ex) {
                    BroadcastStatus("player", "Unable to connect!");
                }
            }
    }


    public MusicService() {
    }

    /**
     * Runs on every startService call; InitializePlayer keeps an existing player and the null
     * check keeps a single timer. START_STICKY asks the system to recreate the service after it is
     * killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        InitializePlayer();
        if(tmr==null) {
            tmr=new Timer();
            tmr.schedule(Task, 0, 3000);
        }

        return START_STICKY;
    }

    /**
     * Stops and releases the player, then cancels the timer; an exception at any step skips the
     * remaining steps.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();


        try {
            if(mMediaPlayer!=null && mMediaPlayer.isPlaying())
                mMediaPlayer.stop();
            if(mMediaPlayer!=null) {
                mMediaPlayer.release();
                mMediaPlayer = null;
            }

            if(tmr!=null) {
                tmr.cancel();
            }
        }catch(Exception ex)
        {

        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        return mLocalBinder;
    }

    /**
     * Posts the same notification as the activity, under the same id, so whichever side cancels it
     * removes it.
     */
    public  void ShowHideNotification(boolean Status)
    {

        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        if(Status)
        {

            Intent notificationIntent = new Intent(this, MainActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent,
                    0);
            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            mNotification = new Notification.Builder(this)
                    .setContentTitle("Skyline Radio")
                    .setContentText("Tap for more options!")
                    .setTicker("Skyline Radio is playing in background ...")
                    .setLargeIcon(bm)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(false).getNotification();

            mNotification.flags |= Notification.FLAG_NO_CLEAR;
            mNotification.flags |= Notification.FLAG_ONGOING_EVENT;

            mNotificationManager.notify(NotificationID, mNotification);
        } else
        {
            mNotificationManager.cancel(NotificationID);
        }

    }

}
