/*
 * Lets the player choose which of five characters will play, storing each choice as a drawable
 * resource id, and opens the game screen once at least two are chosen. onCreate sends clicks from
 * all five character views and the start image to one handler. onClick uses each view's selected
 * state to fill or clear one slot of the shared array. The start image counts the filled slots
 * before handing the array to the next screen and closing this one.
 */
package se.quaveren.kabooom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

public class KaboomNewGame extends Activity implements View.OnClickListener {

	private final static String TAG = "KaboomNewGame";
	private KaboomCharView charView1;
	private KaboomCharView charView2;
	private KaboomCharView charView3;
	private KaboomCharView charView4;
	private KaboomCharView charView5;
	private int characters[];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Android requires requestFeature before setContentView, so this call must stay ahead of
		// the layout being set.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.kaboomnewgame);
		// Slot i belongs to character view i+1, and 0 marks an unchosen character.
		characters = new int[5];
		charView1 = findViewById(R.id.newgame_kaboomChar1);
		charView1.setOnClickListener(this);
		charView2 = findViewById(R.id.newgame_kaboomChar2);
		charView2.setOnClickListener(this);
		charView3 = findViewById(R.id.newgame_kaboomChar3);
		charView3.setOnClickListener(this);
		charView4 = findViewById(R.id.newgame_kaboomChar4);
		charView4.setOnClickListener(this);
		charView5 = findViewById(R.id.newgame_kaboomChar5);
		charView5.setOnClickListener(this);
		ImageView dynamite = findViewById(R.id.newgame_startgame);
		dynamite.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.newgame_kaboomChar1:
			// A view that is not selected writes 0, which clears any earlier choice in its slot.
			characters[0] = (v.isSelected()) ? R.drawable.character_name_butch
					: 0;
			break;
		case R.id.newgame_kaboomChar2:
			characters[1] = (v.isSelected()) ? R.drawable.character_name_deputy_deb
					: 0;
			break;
		case R.id.newgame_kaboomChar3:
			characters[2] = (v.isSelected()) ? R.drawable.character_name_dynamite_doc
					: 0;
			break;
		case R.id.newgame_kaboomChar4:
			characters[3] = (v.isSelected()) ? R.drawable.character_name_honest_randy
					: 0;
			break;
		case R.id.newgame_kaboomChar5:
			characters[4] = (v.isSelected()) ? R.drawable.character_name_sweetie
					: 0;
			break;
		case R.id.newgame_startgame:
			int chars_selected = 0;
			for (int i = 0; i < characters.length; i++) {
				if (characters[i] != 0) {
					chars_selected++;
				}
			}
			// For example, if slots 0 and 3 are filled, the count is 2 and the game starts; with
			// one choice, the toast shows and this screen stays open.
			if (chars_selected < 2) {
				Toast.makeText(this,
						"You must select at least two characters",
						Toast.LENGTH_SHORT).show();
				break;
			}
			Intent intent = new Intent(this, KaboomGame.class);
			// The array keeps its zero slots, so it has length 5 and its positions still match the
			// five views.
			intent.putExtra("characters", characters);
			startActivity(intent);
			finish();
			break;
		}
	}
}
