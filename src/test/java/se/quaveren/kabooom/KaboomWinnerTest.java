/*
 * Starts KaboomWinner with two character drawable ids and checks that each ImageView's drawable
 * came from the id in its matching extra.
 */
package se.quaveren.kabooom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KaboomWinnerTest {

  @Test
  public void showsWinnerAndDareDevil() {
    Intent intent = new Intent()
        .putExtra("mostlives", R.drawable.character_name_sweetie)
        .putExtra("mosttime", R.drawable.character_name_honest_randy);
    KaboomWinner winner = Robolectric.buildActivity(KaboomWinner.class, intent).setup().get();

    ImageView imgwinner = winner.findViewById(R.id.imgwinner);
    ImageView imgdaredevil = winner.findViewById(R.id.imgdaredevil);
    // getCreatedFromResId names the resource the shadow drawable came from, so this proves which
    // id the view loaded, not just that it has an image.
    assertEquals(R.drawable.character_name_sweetie,
        shadowOf(imgwinner.getDrawable()).getCreatedFromResId());
    assertEquals(R.drawable.character_name_honest_randy,
        shadowOf(imgdaredevil.getDrawable()).getCreatedFromResId());
  }
}
