/*
 * Drives the radio's single screen: it fetches the stream address over HTTP, binds to and starts
 * MusicService, and turns play-button taps into play and stop calls on that service. The service
 * reports its state through broadcasts with action "BackgroundMusic", which the receiver here maps
 * onto the status text and the play button's image and tag. The button's tag (the play, processing
 * or stop drawable id) is the state onClick reads to decide what a tap does. Lifecycle callbacks
 * set the service's paused flag, post an ongoing notification while audio plays in the background,
 * and release the binding, receiver and request queue on destroy.
 */
package pk.oblerix.awamfm;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.chibde.visualizer.LineBarVisualizer;

import io.github.yavski.fabspeeddial.FabSpeedDial;
import io.github.yavski.fabspeeddial.SimpleMenuListenerAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity  implements View.OnClickListener{

    /**
     * Used both to bind and to start the service; a non-null value also tells onDestroy that
     * binding was done and must be undone.
     */
    Intent mMusicService=null;
    /**
     * Set by mServiceConnection once binding completes and cleared on disconnect, so it is null
     * until then and callers check it before use.
     */
    MusicService musicService=null;
    /**
     * Same id as MusicService uses, so either side can replace or cancel the one notification.
     */
    private final int NotificationID=198971;
    Notification mNotification=null;
    NotificationManager mNotificationManager=null;
    Map<String, String> Channels = new HashMap<>();
    ListView dList;
    TextView lnkChannelupdate;
    Spinner mSpinner;
    /**
     * ChannelAddress stays null until a fetch succeeds; onClick and onRestart treat null or empty
     * as not loaded yet.
     */
    String[] ChannelList; String ChannelAddress=null;
    ActionBarDrawerToggle toggle;
    String[] drawerMenu={"Home", "Facebook", "Twitter", "Sound Cloud", "SMS Us", "Our Celebrities", "Contact Us"};
    TextView txtStatus;
    ImageView mbtnPlay;
    Animation myAnim;
    LineBarVisualizer mLineBarVisualizer;
    /**
     * Keeps the visualizer from being attached to the player's audio session more than once.
     */
    boolean mLineBarVisualizerflag=false;
    RequestQueue requestQueue=null;

    /**
     * Parses a body of the form {"results":[{"Channel":..,"ChannelUrl":..},..]} into Channels and
     * ChannelList and returns true only when at least one entry was read. Both are reset before
     * the loop, and any exception returns false, leaving only the entries read before it. For
     * example two results give a ChannelList of length 2 and true, an empty array gives false, and
     * a repeated channel name keeps its last URL in the map but appears twice in the array.
     */
    public boolean JsonStations(String _response)
    {
        boolean _IsSuccess=false;
        try
        {
            JSONObject JsonObject = new JSONObject(_response);
            JSONArray results = JsonObject.getJSONArray("results");
            Channels.clear();
            ChannelList= new String[results.length()];
            for (int i = 0; i < results.length(); i++) {

                Channels.put(results.getJSONObject(i).getString("Channel")
                        , results.getJSONObject(i).getString("ChannelUrl"));

                ChannelList[i]=results.getJSONObject(i).getString("Channel");
            }

            if(Channels.size()>0)_IsSuccess=true;

        }catch (Exception Ex)
        {

        }
        return _IsSuccess;
    }

    /**
     * Handles the "player" extra from MusicService: "Grooving" switches the button to stop, while
     * "Unable to connect!" or "stopped" switch it back to play, and both re-enable it and end the
     * spinning animation. The service sends "Stopped", which matches because the comparison
     * ignores case. Any other text, such as "Please wait ..." or "internet-off", only updates the
     * status line.
     */
    BroadcastReceiver mBroadcastReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            txtStatus.setText("Status: " + intent.getStringExtra("player"));
            if(intent.getStringExtra("player").compareToIgnoreCase("Grooving")==0)
            {
                mbtnPlay.setEnabled(true);
                mbtnPlay.clearAnimation();

                // The tag is kept equal to the image so onClick can tell the current state without
                // inspecting the drawable.
                mbtnPlay.setTag(R.drawable.stop);
                mbtnPlay.setImageResource(R.drawable.stop);
            }else if(intent.getStringExtra("player").compareToIgnoreCase("Unable to connect!")==0
                    ||intent.getStringExtra("player").compareToIgnoreCase("stopped")==0)
            {
                mbtnPlay.setEnabled(true);
                mbtnPlay.setTag(R.drawable.play);
                mbtnPlay.setImageResource(R.drawable.play);
                mbtnPlay.clearAnimation();
            }

            if(txtStatus.getText()=="")txtStatus.setVisibility(View.GONE);
            else txtStatus.setVisibility(View.VISIBLE);

        }
    };

    /**
     * Shows a non-cancelable progress dialog and issues a GET; both the success and the error
     * callback dismiss it. On failure the status text is set to the exact string onClick compares
     * against, which turns the message itself into the retry button.
     */
    public void fetchChannels()
    {

        try {
            String url = "http://stations.example/apps/radio/stations-json.aspx";

                    final ProgressDialog mProgressDialog =new ProgressDialog(MainActivity.this);
                    mProgressDialog.setMessage("Connecting Station ...");
                    mProgressDialog.setCancelable(false);


            StringRequest _requestStr = new StringRequest(Request.Method.GET, url
                    , new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // The response body is used directly as the stream address
                    ChannelAddress=response;
                    txtStatus.setVisibility(View.VISIBLE);
                    txtStatus.setText("Press play! And let the rhythm take control");
                    mProgressDialog.dismiss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mProgressDialog.dismiss();
                    txtStatus.setVisibility(View.VISIBLE);
                    txtStatus.setText("Unable to connect! TAP this Message check again");
                }
            })
            ;
            mProgressDialog.show();
            // One request queue serves every fetch of this screen; it is stopped in onDestroy.
            if(requestQueue==null)
                requestQueue= Volley.newRequestQueue(this);
            requestQueue.add(_requestStr);
   } catch (Exception Ex)
        {

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_screen, menu);
        return true;
    }

    /**
     * Only the share item is handled here: it builds a plain-text message and lets a chooser pick
     * the receiving app; every other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.menuItemShare:
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareSubText ="";
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubText);
                String shareBodyText = "Let the rhythm take control. Download Skyline Radio app today!.";
                shareBodyText+=" https://play.google.com/store/apps/details?id=YOUR_APP_ID";
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBodyText);
                startActivity(Intent.createChooser(sharingIntent, "Share via"));
                return true;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test);
        SpannableString ss = new SpannableString("Skyline Radio");

        Typeface.createFromAsset(getAssets(), "CaviarDreams.ttf");

        ss.setSpan(new ForegroundColorSpan(Color.WHITE), 0, ss.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        // Both spans cover the whole title, from 0 to its length.
        ss.setSpan(new CustomTypefaceSpan(this,"Bender-Solid.otf"), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        getSupportActionBar().setTitle(ss);

        mbtnPlay=(ImageView) findViewById(R.id.btnPlay);
        mbtnPlay.setImageResource(R.drawable.play);

        mLineBarVisualizer = (LineBarVisualizer) findViewById(R.id.visualizer);

        mLineBarVisualizer.setColor(ContextCompat.getColor(this, R.color.textToolbar));
        mLineBarVisualizer.setDensity(70);
        myAnim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        txtStatus =(TextView) findViewById(R.id.txtStatus);
        if(txtStatus.getText()=="")txtStatus.setVisibility(View.GONE);
        // The tag starts as the play drawable so the first tap is treated as a play request.
        mbtnPlay.setTag(R.drawable.play);

        fetchChannels();

        // startService runs the service's onStartCommand, which is where the service builds its
        // MediaPlayer and starts its connectivity timer; binding alone only creates the service
        // and delivers the binder.
        if(mMusicService==null) {
            mMusicService=new Intent(this,MusicService.class);
            bindService(mMusicService,mServiceConnection, Context.BIND_AUTO_CREATE);
            MainActivity.this.startService(mMusicService);
            IntentFilter intentFilter= new IntentFilter();
            // Must match the action MusicService broadcasts with, or status updates would never
            // reach this receiver.
            intentFilter.addAction("BackgroundMusic");
            registerReceiver(mBroadcastReceiver,intentFilter);
        }

        mbtnPlay.setOnClickListener(this);
        txtStatus.setOnClickListener(this);
        // Request code 1 is the one onRequestPermissionsResult checks, and its denial message
        // there ties this permission to the visualizer.
        ActivityCompat.requestPermissions(MainActivity.this,
                new String[]{Manifest.permission.RECORD_AUDIO},
                1);

        FabSpeedDial fabSpeedDial = (FabSpeedDial) findViewById(R.id.fab_speed_dial);
        // Each item opens a web page: the two named ids get their own pages, any other item falls
        // through to the contacts page, and if no activity can be started a toast is shown
        // instead.
        fabSpeedDial.setMenuListener(new SimpleMenuListenerAdapter() {
            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
                Intent intent;
                try {
                    if (menuItem.getItemId() == R.id.action_fb) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example-radio-page/"));
                    } else if (menuItem.getItemId() == R.id.action_web) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://radio-station.example/"));
                    } else
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://radio-station.example/contacts/"));


                    startActivity(intent);
                }catch (Exception Ex)
                {
                    Toast.makeText(getApplicationContext(),"Unable to load", Toast.LENGTH_LONG).show();
                }
                return false;

            }
        });

    }

    /**
     * Only request code 1 is handled; an empty result array, which Android returns when the
     * request is interrupted, counts as denied just like an explicit refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                else {
                    Toast.makeText(this, "Permission denied, visualization disabled", Toast.LENGTH_SHORT).show();
                }
                return;
            }

        }
    }



    /**
     * Posts or cancels the ongoing notification under NotificationID. When shown, tapping it opens
     * MainActivity, and FLAG_NO_CLEAR with FLAG_ONGOING_EVENT keep the user from swiping it away,
     * so it stays until cancelled here or by the service. The manager is kept in a field, which
     * onDestroy reads to know this method has run.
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

    /**
     * On returning to the screen, removes the background notification, clears the service's paused
     * flag so the service no longer posts its own notification when a stream becomes ready, and
     * retries the address fetch if none was loaded.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        System.out.println("Restarted");
        if(musicService!=null)
        {
            ShowHideNotification(false);
                musicService.isPaused=false;
            if(ChannelAddress==null ||  ChannelAddress.length()<= 0)
            {
                fetchChannels();
            }
        }

    }

    /**
     * Leaving the screen while audio plays posts the notification; isPaused is set even when
     * nothing plays yet, so a stream still preparing makes the service post the notification once
     * it starts.
     */
    @Override
    protected void onStop() {
        super.onStop();
        //onStop(), is called when the activity is no longer visible.

        System.out.println("Stopped");
        if(musicService!=null) {

                if (musicService.mMediaPlayer != null && musicService.mMediaPlayer.isPlaying()) {

                    ShowHideNotification(true);
                }

            musicService.isPaused = true;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        System.out.println("Pause");

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if(toggle!=null)toggle.syncState();
    }

    /**
     * Back finishes the activity only when nothing is playing or being started. While playing it
     * posts the notification and moves the task to the background; while a play request is still
     * pending (mInvokePlay) it only moves to the background, and the service posts the
     * notification on prepare because onStop has set isPaused by then.
     */
    @Override
    public void onBackPressed() {
        if(musicService!=null)
        {
            if(musicService.mMediaPlayer!=null && musicService.mMediaPlayer.isPlaying())
            {
                ShowHideNotification(true);
                moveTaskToBack(true);
            } else if(musicService.mMediaPlayer!=null && musicService.mInvokePlay)
            {
                moveTaskToBack(true);
            }
            else super.onBackPressed();
        }else super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(toggle!=null)toggle.onConfigurationChanged(newConfig);
    }

    /**
     * Unbinding before stopping lets the service be destroyed, which stops and releases its player
     * and cancels its timer. The notification is cancelled here only if this activity has called
     * ShowHideNotification before.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();


        if(mMusicService!=null) {
            unbindService(mServiceConnection);
            stopService(mMusicService);
        }

        if(mNotificationManager!=null)
            ShowHideNotification(false);

        if(mBroadcastReceiver!=null)
            unregisterReceiver(mBroadcastReceiver);

        if(requestQueue!=null)
            requestQueue.stop();
    }

    /**
     * Taps on the status text retry the fetch only when it shows the failure message. Taps on the
     * play button check, in order, that an address is loaded and that the network is up, then act
     * on the tag: play starts the stream, disables the button and spins a processing image until
     * the receiver reports the outcome, and stop stops the service, whose broadcast turns the
     * button back to play. While the tag is processing neither branch matches.
     */
    @Override
    public void onClick(View v) {
        if(v instanceof TextView) {
            // Must equal the text set by fetchChannels and by the play-button check below, or the
            // retry would not trigger.
            if (((TextView) v).getText().toString().compareToIgnoreCase("Unable to connect! TAP this Message check again") == 0) {
                fetchChannels();
            }
        }else if(v instanceof ImageView)
        {
            if(v.getId()==mbtnPlay.getId())
            {
                if(ChannelAddress==null || ChannelAddress.length()<=0)
                {
                    txtStatus.setText("Unable to connect! TAP this Message check again");
                        return;
                }

                // Skipped while the service is not yet bound; the play branch below also requires
                // musicService before doing anything.
                if(musicService!=null && !musicService.isConnected())
                {
                    txtStatus.setText("Oh Snap! Lost Connection");
                    return;
                }

                if(((Integer)mbtnPlay.getTag() == R.drawable.play))
                {
                    if (musicService!=null && !musicService.mMediaPlayer.isPlaying() && ChannelAddress != null && ChannelAddress.length() > 0) {
                        musicService.play(ChannelAddress);
                        mbtnPlay.setEnabled(false);

                        //START -- Geting MediaPlayer id for visualization
                        try {
                            // The audio session id is read right after play() resets the player.
                            // If attaching throws, the flag stays false, so the next play tries
                            // again.
                            if(mLineBarVisualizerflag==false) {
                                mLineBarVisualizer.setPlayer(musicService.mMediaPlayer.getAudioSessionId());
                            }
                            mLineBarVisualizerflag=true;
                        } catch (Exception Ex) {

                        }
                        //END -- Geting MediaPlayer id for visualization

                        mbtnPlay.setTag(R.drawable.processing);
                        mbtnPlay.startAnimation(myAnim);
                        mbtnPlay.setImageResource(R.drawable.processing);

                    }
                } else if(((Integer)mbtnPlay.getTag() == R.drawable.stop))
                {
                    if(musicService!=null && musicService.mMediaPlayer.isPlaying())
                    musicService.stop();

                    mbtnPlay.setTag(R.drawable.stop);
                    mbtnPlay.setImageResource(R.drawable.stop);
                }
            }
        }
    }
    /**
     * musicService becomes available only when onServiceConnected runs, some time after
     * bindService returns, so taps right after launch see it as null.
     */
    private ServiceConnection mServiceConnection= new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            musicService=((MusicService.LocalBinder) iBinder).getService();
            System.out.println("onServiceConnected");

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            musicService=null;
            System.out.println("onServiceDisconnected");
        }
    };
}
