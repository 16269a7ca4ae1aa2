/*
 * Hosts the game screen: the surface view's game thread runs play, this activity feeds it
 * accelerometer readings and reacts to the messages it posts. A handler turns those messages into
 * music, alarm and banner fades, and on game over starts the winner screen with the results.
 * Lifecycle calls are paired: onResume registers the sensor, creates the sound players, takes the
 * wake lock and unpauses the thread, and onPause undoes each of these. Characters chosen earlier
 * arrive in the intent and go to the thread before its state is set or restored, and the thread's
 * state is written to the saved bundle.
 */
package se.quaveren.kabooom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

/**
 * Initializing game. Surface View and Thread.
 * 
 */
public class KaboomGame extends Activity implements SensorEventListener {

  private KaboomGameView.KaboomGameThread mGameThread;
  private KaboomGameView mKaboomGameView;
  /**
   * Local log switch, separate from BuildConfig.DEBUG.
   */
  private boolean DEBUG = false;

  private static final String TAG = "KaboomGame";
  private SensorManager mSensorManager;
  private Sensor mAccelerometer;
  private PowerManager.WakeLock mWakeLock;

  private MediaPlayer sound_alarm;
  private MediaPlayer sound_music;
  /**
   * Message codes share msg.what with the thread's STATE_FINISHED in the handler, which is tested
   * first, so a code equal to that state would be read as game over.
   */
  public static final int PLAY_MUSIC = 100;
  public static final int PAUSE_MUSIC = 101;
  public static final int PLAY_ALARM = 102;
  protected static final int PAUSE_ALARM = 103;

  private ImageView passTheDynamite;
  private Animation animFadeIn;
  private Animation animFadeOut;

  /**
   * Created during construction on the main thread, so it is bound to the main looper and may
   * touch views and players posted from the game thread.
   */
  private Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      if( DEBUG ) Log.i( TAG, "handleMessage" );
      // Game over: show the winner screen
      if( msg.what == KaboomGameView.KaboomGameThread.STATE_FINISHED ) {
        Intent winner = new Intent( KaboomGame.this, KaboomWinner.class );
        // The thread puts the most-lives result in arg1 and the most-time result in arg2; both go
        // to the winner screen as extras.
        winner.putExtra( "mostlives", msg.arg1 );
        winner.putExtra( "mosttime", msg.arg2 );
        KaboomGame.this.startActivity( winner );
        KaboomGame.this.finish();
      }

      else if( msg.what == PLAY_MUSIC ) {
        // The null checks cover messages arriving after onPause has released and cleared the
        // players.
        if( sound_music != null && !sound_music.isPlaying() ) {
          passTheDynamite.startAnimation( animFadeOut );
          passTheDynamite.setVisibility( ImageView.INVISIBLE );
          sound_music.start();
        }
      }

      else if( msg.what == PLAY_ALARM ) {
        if( sound_alarm != null && !sound_alarm.isPlaying() ) {
          passTheDynamite.startAnimation( animFadeIn );
          passTheDynamite.setVisibility( ImageView.VISIBLE );
          sound_alarm.start();
        }
      }

      else if( msg.what == PAUSE_MUSIC ) {
        if( sound_music != null && sound_music.isPlaying() ) {
          passTheDynamite.startAnimation( animFadeIn );
          passTheDynamite.setVisibility( ImageView.VISIBLE );
          sound_music.pause();
        }
      }
      
      else if( msg.what == PAUSE_ALARM ) {
        
      }
    }
  };
  

  @Override
  protected void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );
    getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN );
    // Window features must be requested before setContentView, or the call fails.
    requestWindowFeature( Window.FEATURE_NO_TITLE );
    setContentView( R.layout.kaboomgame );
    if( DEBUG ) Log.i( TAG, "onCreate" );

    mSensorManager = (SensorManager)getSystemService( SENSOR_SERVICE );
    mAccelerometer = mSensorManager.getDefaultSensor( Sensor.TYPE_ACCELEROMETER );

    setVolumeControlStream( AudioManager.STREAM_MUSIC );
    PowerManager pm = (PowerManager)getSystemService( Context.POWER_SERVICE );
    mWakeLock = pm.newWakeLock(
        PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "My Tag" );

    mKaboomGameView = findViewById( R.id.kaboomSurface );
    // The handler is given to the view before its thread is fetched and configured, so messages
    // from the thread have somewhere to go.
    mKaboomGameView.setUiHandler( mHandler );
    mGameThread = mKaboomGameView.getThread();

    int[] chars = getIntent().getIntArrayExtra( "characters" );
    mKaboomGameView.getThread().setCharacters( chars );

    // A fresh start begins the thread in STATE_PREGAME. A recreated activity resumes from the
    // saved bundle instead.
    if( savedInstanceState == null ) {
      mGameThread.setState( KaboomGameView.KaboomGameThread.STATE_PREGAME );
    } else {
      mGameThread.restoreState( savedInstanceState );
    }

    this.passTheDynamite = findViewById( R.id.passTheDynamite );

    animFadeIn = AnimationUtils.loadAnimation( this, R.anim.image_fadein );
    animFadeOut = AnimationUtils.loadAnimation( this, R.anim.image_fadeout );

  }

  @Override
  protected void onResume() {
    super.onResume();
    if( DEBUG ) Log.i( TAG, "onResume" );
    // SENSOR_DELAY_GAME gives a rate suited to gameplay; each reading is passed straight to the
    // thread.
    mSensorManager.registerListener( this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME );
    // Players are created fresh on every resume because onPause releases them.
    loadSounds();
    // The screen is kept on only while resumed; onPause releases the lock.
    mWakeLock.acquire();
    mKaboomGameView.getThread().unpause();
  }

  @Override
  protected void onPause() {
    super.onPause();
    if( DEBUG ) Log.i( TAG, "onPause" );
    mKaboomGameView.getThread().pause();
    mSensorManager.unregisterListener( this );
    unloadSounds();
    // Released here to match the acquire in onResume; each acquire has one release.
    mWakeLock.release();
  }

  @Override
  protected void onSaveInstanceState( Bundle outState ) {
    super.onSaveInstanceState( outState );
    if( DEBUG ) Log.i( TAG, "onSaveInstanceState" );
    // Only the thread's state is saved; onCreate hands the bundle back through restoreState.
    mGameThread.saveState( outState );
  }

  public void onAccuracyChanged( Sensor sensor, int accuracy ) {
    if( DEBUG ) Log.i( TAG, "onAccuracyChanged" );
  }

  public void onSensorChanged( SensorEvent event ) {
    mGameThread.accelerometerEvent( event );
  }

  private void loadSounds() {
    if( DEBUG ) Log.i( TAG, "loadSounds" );
    sound_alarm = MediaPlayer.create( getApplicationContext(), R.raw.boom );
    sound_music = MediaPlayer.create( getApplicationContext(), R.raw.saloon );
    // Only the background music loops; the alarm plays once per start.
    sound_music.setLooping( true );
  }

  /**
   * Stop, release, then null each player, so the handler's null checks skip later messages instead
   * of using a released player.
   */
  private void unloadSounds() {
    if( DEBUG ) Log.i( TAG, "unloadSounds" );
    sound_alarm.stop();
    sound_alarm.release();
    sound_alarm = null;
    sound_music.stop();
    sound_music.release();
    sound_music = null;
  }

}
