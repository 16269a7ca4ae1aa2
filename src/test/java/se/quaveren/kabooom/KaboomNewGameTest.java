/*
 * Tests the character screen of KaboomNewGame: players tap character cards on and off, then tap
 * start, which hands KaboomGame one drawable id per card slot. Taps are sent as raw touch events
 * rather than performClick, so the views' own touch handling is exercised. The launcher test
 * starts from the package's launch intent, so it checks whichever activity the manifest names.
 */
package se.quaveren.kabooom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KaboomNewGameTest {

  private KaboomNewGame newGame;

  @Before
  public void openCharacterScreen() {
    newGame = Robolectric.buildActivity(KaboomNewGame.class).setup().get();
  }

  /** A finger down and up on the view, as a player's tap reaches it. */
  private void tap(int id) {
    View view = newGame.findViewById(id);
    // Down and up share one timestamp at (1, 1), inside any laid-out view; idling the main looper
    // then runs the click the view posted.
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void launcherOpensCharacterScreenWithFiveCardsAndDynamite() throws Exception {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("se.quaveren.kabooom");
    Class<? extends Activity> start =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    Activity screen = Robolectric.buildActivity(start, launch).setup().get();

    for (int id : new int[] {R.id.newgame_kaboomChar1, R.id.newgame_kaboomChar2,
        R.id.newgame_kaboomChar3, R.id.newgame_kaboomChar4, R.id.newgame_kaboomChar5,
        R.id.newgame_startgame}) {
      View view = screen.findViewById(id);
      assertTrue(view.isShown());
      // A positive size proves that layout gave each card and the dynamite button room, not just
      // that it is visible.
      assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
    }
  }

  @Test
  public void pickedCardsStartGameWithTheirSlots() {
    tap(R.id.newgame_kaboomChar1);
    tap(R.id.newgame_kaboomChar3);
    // Tapping card five twice deselects it, so only cards one and three are picked.
    tap(R.id.newgame_kaboomChar5);
    tap(R.id.newgame_kaboomChar5);
    assertTrue(newGame.findViewById(R.id.newgame_kaboomChar1).isSelected());
    assertFalse(newGame.findViewById(R.id.newgame_kaboomChar5).isSelected());

    tap(R.id.newgame_startgame);

    Intent game = shadowOf(newGame).getNextStartedActivity();
    assertEquals(KaboomGame.class.getName(), game.getComponent().getClassName());
    // The array keeps all five slots in card order: picked slots hold the character's drawable id
    // and unpicked ones hold 0; card one is Butch and card three is Doc.
    assertArrayEquals(new int[] {R.drawable.character_name_butch, 0,
        R.drawable.character_name_dynamite_doc, 0, 0}, game.getIntArrayExtra("characters"));
    assertTrue(newGame.isFinishing());
  }

  @Test
  public void oneCardIsNotEnoughToStart() {
    tap(R.id.newgame_kaboomChar2);
    // A single pick gets a toast, and the screen neither starts the game nor closes.
    tap(R.id.newgame_startgame);

    assertEquals("You must select at least two characters", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(newGame).getNextStartedActivity());
    assertFalse(newGame.isFinishing());
  }

  @Test
  public void cardDrawsItsArtAtItsHeightCentred() {
    // The card art is 100 x 140, so a 300 x 280 card draws it twice as large, 50 px in.
    View card = newGame.findViewById(R.id.newgame_kaboomChar1);
    // Exact specs force the card to 300 x 280 without a parent layout.
    card.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(280, MeasureSpec.EXACTLY));
    Canvas canvas = new Canvas(Bitmap.createBitmap(300, 280, Bitmap.Config.ARGB_8888));
    card.draw(canvas);

    // The shadow canvas records its drawing calls as text; 280 / 140 gives the scale of 2, and
    // (300 - 100 x 2) / 2 gives the 50 px offset.
    assertTrue(shadowOf(canvas).getDescription(),
        shadowOf(canvas).getDescription().contains("scale 2.0 2.0, translate 50.0 0.0"));
  }
}
