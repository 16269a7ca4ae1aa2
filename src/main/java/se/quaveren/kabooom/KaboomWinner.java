/*
 * Game-over screen: full screen and untitled, it fills its two images straight from the int extras
 * "mostlives" and "mosttime" of its starting Intent.
 */
package se.quaveren.kabooom;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * Game over: shows the winner and the dare devil, each as the character drawable id that
 * KaboomGame sends in the extras "mostlives" and "mosttime".
 */
public class KaboomWinner extends Activity {

  @Override
  protected void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );
    getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN );
    // requestWindowFeature has to run before setContentView, so the layout is set only after both
    // window calls.
    requestWindowFeature( Window.FEATURE_NO_TITLE );
    setContentView( R.layout.kaboomwinner );

    ImageView winner = findViewById( R.id.imgwinner );
    // A missing extra falls back to 0.
    winner.setImageResource( getIntent().getIntExtra( "mostlives", 0 ) );
    ImageView daredevil = findViewById( R.id.imgdaredevil );
    daredevil.setImageResource( getIntent().getIntExtra( "mosttime", 0 ) );
  }

}
