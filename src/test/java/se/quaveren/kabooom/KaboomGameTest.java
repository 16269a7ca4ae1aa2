/*
 * Drives KaboomGame end to end under Robolectric. Each test starts the game with Butch, Doc and
 * Sweetie in slots one, three and five, and fakes accelerometer readings to turn the phone face
 * down or up. It reads the game thread's progress back through saveState. The fuse burns on the
 * game thread in real time, so tests sleep or poll with a deadline, then idle the main looper so
 * posted UI and sound changes land. Media players are collected as they are created, so a test can
 * find the one for a raw resource.
 */
package se.quaveren.kabooom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class KaboomGameTest {

  private static final int BUTCH = R.drawable.character_name_butch;
  private static final int DOC = R.drawable.character_name_dynamite_doc;
  private static final int SWEETIE = R.drawable.character_name_sweetie;

  /**
   * Every ShadowMediaPlayer the game creates, in creation order; filled by the create listener set
   * in startGame.
   */
  private final List<ShadowMediaPlayer> players = new ArrayList<>();
  private SensorManager sensors;
  private Sensor accelerometer;
  private ActivityController<KaboomGame> controller;
  private KaboomGameView view;

  @Before
  public void startGame() {
    // Every sound reports a 1000 ms duration and a preparation delay of 0, so players can start at
    // once.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    sensors = (SensorManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.SENSOR_SERVICE);
    accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    shadowOf(sensors).addSensor(accelerometer);
    // Zeros mark empty slots; the game is expected to skip them, leaving three players.
    Intent intent = new Intent().putExtra("characters", new int[] {BUTCH, 0, DOC, 0, SWEETIE});
    controller = Robolectric.buildActivity(KaboomGame.class, intent).setup();
    view = controller.get().findViewById(R.id.kaboomSurface);
  }

  @After
  public void destroySurface() {
    // Tells every registered SurfaceHolder callback that the surface is gone, as Android would on
    // teardown.
    for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
      callback.surfaceDestroyed(view.getHolder());
    }
  }

  private void createSurface() {
    for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
      // Fires surfaceCreated on every registered callback; each test calls this before its first
      // turn.
      callback.surfaceCreated(view.getHolder());
    }
  }

  /**
   * A z reading of -9.8 means the screen faces down and 9.8 means it faces up; idling the main
   * looper runs whatever the listener posted.
   */
  private void turn(float z) {
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
        .setSensor(accelerometer).setValues(new float[] {0f, 0f, z}).build());
    shadowOf(Looper.getMainLooper()).idle();
  }

  private Bundle state() {
    // The Bundle that saveState returns is read as a snapshot of the game thread's fields under
    // their field-named keys.
    return view.getThread().saveState(new Bundle());
  }

  @SuppressWarnings("unchecked")
  private int lives(int character) {
    // The "lives" map is keyed by character drawable id, the same ids passed in as "characters".
    return ((HashMap<Integer, Integer>) state().getSerializable("lives")).get(character);
  }

  private int holder() {
    Bundle state = state();
    // mPlayers holds the players' drawable ids in turn order, and mCurrentPlayer indexes it.
    return state.getIntArray("mPlayers")[state.getInt("mCurrentPlayer")];
  }

  private ShadowMediaPlayer sound(int raw) {
    ShadowMediaPlayer found = null;
    // There is no break, so the last match wins: if a sound is recreated, the newest player is
    // returned; null if none matches.
    for (ShadowMediaPlayer player : players) {
      if (player.getSourceResId() == raw) {
        found = player;
      }
    }
    return found;
  }

  private int banner() {
    return controller.get().findViewById(R.id.passTheDynamite).getVisibility();
  }

  /** Gives the holder a fuse of the given length, turns the phone face down and waits for it. */
  private void explode(long fuse) throws InterruptedException {
    // Rewrites only mMillisecondsLeft in a snapshot and restores it, so the holder gets a short
    // fuse without touching lives or turn.
    Bundle state = state();
    state.putLong("mMillisecondsLeft", fuse);
    view.getThread().restoreState(state);
    view.getThread().unpause();
    int holder = holder();
    int before = lives(holder);
    turn(-9.8f);
    // Polls for up to 5 s of real time for the holder's lives to drop, since the fuse burns on the
    // game thread; a timeout just falls through to the test's asserts.
    long deadline = System.currentTimeMillis() + 5000;
    while (lives(holder) == before && System.currentTimeMillis() < deadline) {
      Thread.sleep(10);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Turns the phone face up once the 800 ms since the last hand-over have passed. */
  private void pass() throws InterruptedException {
    // 850 ms clears the 800 ms lock-out with 50 ms to spare.
    Thread.sleep(850);
    turn(9.8f);
  }

  @Test
  public void faceDownRunsFuseAndFaceUpPassesTurn() throws InterruptedException {
    createSurface();
    int first = holder();
    turn(-9.8f);
    assertEquals(View.INVISIBLE, banner());
    assertTrue(sound(R.raw.saloon).isReallyPlaying());
    Thread.sleep(850);
    // While the phone is face down, the fuse has burnt down from its start value.
    assertTrue(state().getLong("mMillisecondsLeft") < state().getLong("mMillisecondsBegin"));

    turn(9.8f);
    assertEquals(View.VISIBLE, banner());
    assertEquals(ShadowMediaPlayer.State.PAUSED, sound(R.raw.saloon).getState());
    int second = holder();
    assertTrue(second != first);
    // Face up, the fuse is frozen: 100 ms later it has not moved.
    long left = state().getLong("mMillisecondsLeft");
    Thread.sleep(100);
    assertEquals(left, state().getLong("mMillisecondsLeft"));

    // A flip right after a hand-over falls inside the 800 ms lock-out.
    turn(-9.8f);
    turn(9.8f);
    assertEquals("a hand-over within 800 ms is ignored", second, holder());
  }

  @Test
  public void fuseRunOutCostsHolderALife() throws InterruptedException {
    createSurface();
    int holder = holder();
    explode(50);

    // Lives start at 3, so one explosion leaves 2.
    assertEquals(2, lives(holder));
    assertTrue(sound(R.raw.boom).isReallyPlaying());
    assertEquals(View.VISIBLE, banner());
    long fuse = state().getLong("mMillisecondsLeft");
    // The next fuse is reset to somewhere between 20 and 65 seconds.
    assertTrue(fuse >= 20000 && fuse <= 65000);
  }

  @Test
  public void lastPlayerWithLivesWinsAndLongestHolderIsDareDevil() throws InterruptedException {
    createSurface();
    assertEquals(DOC, holder());
    // Doc's 1000 ms fuse is far longer than the 50 ms fuses after it, which makes Doc the one who
    // held the dynamite longest.
    explode(1000);
    // The turn goes Doc, Sweetie, Butch: Doc's third and Sweetie's third life end the game.
    for (int round = 1; round < 8; round++) {
      // Seven more explosions make eight: Doc and Sweetie lose three lives each and Butch loses
      // two, leaving Butch with the only life.
      pass();
      explode(50);
    }

    Intent winner = shadowOf(controller.get()).getNextStartedActivity();
    assertEquals(KaboomWinner.class.getName(), winner.getComponent().getClassName());
    assertEquals(BUTCH, winner.getIntExtra("mostlives", 0));
    assertEquals(DOC, winner.getIntExtra("mosttime", 0));
    assertTrue(controller.get().isFinishing());
  }

  @Test
  public void resumedGameGoesOnWithTheSameTurn() throws InterruptedException {
    createSurface();
    int holder = holder();
    // Losing and regaining window focus must not stop a face-down flip from running the fuse.
    controller.windowFocusChanged(false);
    controller.windowFocusChanged(true);
    turn(-9.8f);
    assertTrue("regained focus takes the game on", sound(R.raw.saloon).isReallyPlaying());

    // Pausing and destroying the surface must release the sensor listener, the saloon player and
    // the wake lock.
    controller.pause();
    destroySurface();
    assertFalse(shadowOf(sensors).hasListener(controller.get()));
    assertEquals(ShadowMediaPlayer.State.END, sound(R.raw.saloon).getState());
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

    controller.resume();
    createSurface();
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    long left = state().getLong("mMillisecondsLeft");
    turn(-9.8f);
    Thread.sleep(100);
    // After resume, the fuse runs on from where it stopped and the same player still holds the
    // dynamite.
    assertTrue(state().getLong("mMillisecondsLeft") < left);
    assertTrue(sound(R.raw.saloon).isReallyPlaying());
    assertEquals(holder, holder());
  }

  @Test
  @SuppressWarnings("unchecked")
  public void recreatedGameGoesOnFromSavedState() throws InterruptedException {
    createSurface();
    int holder = holder();
    explode(50);
    pass();
    Bundle before = state();
    destroySurface();

    // recreate builds a new activity, so the view field must be fetched again before the surface
    // callbacks are replayed on it.
    controller.recreate();
    view = controller.get().findViewById(R.id.kaboomSurface);
    createSurface();
    Bundle after = state();
    assertArrayEquals(before.getIntArray("mPlayers"), after.getIntArray("mPlayers"));
    assertEquals(2, lives(holder));
    // The exploded holder's recorded time includes at least the 50 ms fuse.
    assertTrue(((HashMap<Integer, Long>) after.getSerializable("times")).get(holder) >= 50);
    assertEquals(before.getInt("mCurrentPlayer"), after.getInt("mCurrentPlayer"));
    assertEquals(before.getLong("mMillisecondsLeft"), after.getLong("mMillisecondsLeft"));

    turn(-9.8f);
    Thread.sleep(100);
    assertTrue(state().getLong("mMillisecondsLeft") < before.getLong("mMillisecondsLeft"));
  }

  @Test
  public void stateChangesShowInDebugViews() {
    createSurface();
    TextView current = new TextView(controller.get());
    TextView previous = new TextView(controller.get());
    // The current and previous state names show up in the two debug TextViews.
    view.setDebugTextView(current, previous);
    turn(-9.8f);
    assertEquals("STATE_TIMER_RUNNING", current.getText().toString());
    assertEquals("STATE_TIMER_PAUSED", previous.getText().toString());
  }
}
