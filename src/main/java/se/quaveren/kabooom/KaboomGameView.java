package se.quaveren.kabooom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.SensorEvent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A SurfaceView whose drawing and game state live on KaboomGameThread; the game state is guarded
 * by the SurfaceHolder monitor.
 */
public class KaboomGameView extends SurfaceView implements SurfaceHolder.Callback {
	
	/**
	 * Runs the render loop and the game state machine: a hidden timer counts down while the z
	 * acceleration is zero or negative, each pause passes the turn, and whoever holds it at expiry
	 * loses a life.
	 */
	class KaboomGameThread extends Thread {
		/**
		 * State-tracking constants
		 */
		public static final int STATE_PREGAME = 10;
		/**
		 * Keep these values in ascending order; run() draws only for states greater than
		 * STATE_PAUSED, and the values also travel as Message.what and arg1 to the handlers.
		 */
		public static final int STATE_PAUSED = 11;
		public static final int STATE_TIMER_DONE = 12;
		public static final int STATE_TIMER_PAUSED = 13;
		public static final int STATE_TIMER_RUNNING = 14;
		public static final int STATE_FINISHED = 15;
		private static final int PADDING = 10;
		private static final String TAG = "GameThread";

		public static final int STARTING_LIVES = 3;
		public static final int RANDOM_TIME = 45000;
		public static final int MIN_TIME = 20000;
		
		/*
		 * Member (state) fields
		 */
		/** The state of the game */
        private int mState;
        
        

		/**
		 * Current height of the surface/canvas.
		 * 
		 * @see #setSurfaceSize
		 */
		private int mCanvasHeight = 1;

		/**
		 * Current width of the surface/canvas.
		 * 
		 * @see #setSurfaceSize
		 */
		private int mCanvasWidth = 1;

		private long MINIMUM_TIME_PLAYER_SWITCH = 800;
		
		/** What to draw for the Thread in its normal state */
		private Bitmap mBackgroundImage;

		/** Message handler used by thread to interact with TextView */
		private Handler mHandler;

		/** Number of milliseconds until timer is triggered */
		private long mMillisecondsBegin = 0;

		/** Number of milliseconds left until timer is triggered */
		private long mMillisecondsLeft = 0;
		
		/** Number of milliseconds held */
		private long mMillisecondsHeld = 0;
		
		/** The time when last player change happened */
		private long mLastPlayerChange = 0;
		
		/** Indicate whether the surface has been created & is ready to draw */
		private boolean mRun = false;
		
		/** Handle to the surface manager object we interact with */
		private SurfaceHolder mSurfaceHolder;

		/**
		 * Lives left per player, keyed by the character drawable id given to setCharacters.
		 */
		private HashMap<Integer, Integer> lives;
		
		/**
		 * Total milliseconds each character id has held the timer.
		 */
		private HashMap<Integer, Long> times;

		private Bitmap[] character_icons_dead;
		private Bitmap[] character_icons_alive;

		/** Time of last iteration in milliseconds */
		private long mLastTime;
		/**
		 * Character ids in selection order; mCurrentPlayer indexes this array.
		 */
		private int[] mPlayers;

		/**
		 * Held weakly; doDraw decodes the image again if the reference has been cleared.
		 */
		private WeakReference<Bitmap> character_one_lives;
		
		private WeakReference<Bitmap> character_two_lives;
		
		private WeakReference<Bitmap> character_three_lives;
		
		private WeakReference<Bitmap> character_highlight;
		private int mCurrentPlayer;
		/**
		 * State before the latest setState; the STATE_TIMER_PAUSED branch depends on it.
		 */
		private int mLastState;
		
        private boolean DEBUG = false;
		/**
		 * The constructor
		 */
		public KaboomGameThread(SurfaceHolder surfaceHolder, Context context,
				Handler handler) {
            if (DEBUG) {
                Log.i(TAG, "GameThread created");
            }
			mSurfaceHolder = surfaceHolder;
			mHandler = handler;

			mContext = context;

			mBackgroundImage = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.background_generic);

			character_highlight = new WeakReference<Bitmap>(BitmapFactory.decodeResource(getResources(),
					R.drawable.in_game_character_selected));

			character_one_lives = new WeakReference<Bitmap>(BitmapFactory.decodeResource(getResources(),
					R.drawable.in_game_lives_one_dynamite_left));

			character_two_lives = new WeakReference<Bitmap>(BitmapFactory.decodeResource(getResources(),
					R.drawable.in_game_lives_two_dynamites_left));

			character_three_lives = new WeakReference<Bitmap>(BitmapFactory.decodeResource(getResources(),
					R.drawable.in_game_lives_three_dynamites_left));
		}

		/**
		 * Starts a new round with the timer paused.
		 */
		public void doStart() {
            if (DEBUG) {
                Log.i(TAG, "doStart");
            }
			synchronized (mSurfaceHolder) {
				// Initialize game variables
				doNewGame();
				
				// Set time of last iteration
				mLastTime = System.currentTimeMillis() + 100;

				// set state to timer paused
				setState(STATE_TIMER_PAUSED);
			}
		}

		/**
		 * Pauses the game while the timer is paused or running.
		 */
		public void pause() {
            if (DEBUG) {
                Log.i(TAG, "pause");
            }
			synchronized (mSurfaceHolder) {
				// Pauses only from the two timer states; pregame, done and finished are left as
				// they are.
				if (mState == STATE_TIMER_RUNNING || mState == STATE_TIMER_PAUSED) {
					setState(STATE_PAUSED);
				}
			}
		}

		/**
		 * Restores game state from the indicated Bundle. Typically called when the
		 * Activity is being restored after having been previously destroyed.
		 * 
		 * @param savedState
		 *            Bundle containing the game state
		 */
		public synchronized void restoreState(Bundle savedState) {
			synchronized (mSurfaceHolder) {
	            if (DEBUG) {
	                Log.i(TAG, "restoreState");
	            }

				mPlayers = savedState.getIntArray("mPlayers");
				// saveState stores the map with putSerializable, hence the unchecked cast back.
				lives = (HashMap<Integer, Integer>)savedState.getSerializable("lives");
				times = (HashMap<Integer, Long>)savedState.getSerializable("times");
				mMillisecondsBegin = savedState.getLong("mMillisecondsBegin");
				mMillisecondsLeft = savedState.getLong("mMillisecondsLeft");
				mCurrentPlayer = savedState.getInt("mCurrentPlayer");
				// paused, so that unpause takes the game on with the timer paused
				setState(STATE_PAUSED);
			}
		}

		@Override
		public void run() {
            if (DEBUG) {
                Log.i(TAG, "run");
            }
			// Each pass is one frame: advance the timer if running, then draw. The loop ends once
			// setRunning(false) is called.
			while (mRun) {
				Canvas c = null;
				try {
					// lockCanvas can return null while the surface is not available; doDraw and
					// the finally block both check for it.
					c = mSurfaceHolder.lockCanvas(null);
					synchronized (mSurfaceHolder) {
						if (mState == STATE_TIMER_RUNNING) {
							updateTimer();
						}
						// Relies on the numeric order of the STATE_ constants: only states above
						// STATE_PAUSED (timer done, timer paused, timer running, finished) are
						// drawn, so nothing is drawn in pregame or while paused.
						if (mState > STATE_PAUSED) {
							doDraw(c);
						}
					}
				} finally {
					// do this in a finally so that if an exception is thrown
					// during the above, we don't leave the Surface in an
					// inconsistent state
					if (c != null) {
						mSurfaceHolder.unlockCanvasAndPost(c);
					}
				}
			}
		}

		/**
		 * Dump game state to the provided Bundle. Typically called when the
		 * Activity is being suspended.
		 * 
		 * @return Bundle with this view's state
		 */
		public Bundle saveState(Bundle map) {
            if (DEBUG) {
                Log.i(TAG, "saveState");
            }
			synchronized (mSurfaceHolder) {
				if (map != null) {

					// Keys must match those read in restoreState.
					map.putIntArray("mPlayers", mPlayers);
					map.putSerializable("lives", lives);
					map.putSerializable("times", times);
					map.putLong("mMillisecondsBegin", mMillisecondsBegin);
					map.putLong("mMillisecondsLeft", mMillisecondsLeft);
					map.putInt("mCurrentPlayer", mCurrentPlayer);
				}
			}
			return map;
		}

		/**
		 * Used to signal the thread whether it should be running or not.
		 * Passing true allows the thread to run; passing false will shut it
		 * down if it's already running. Calling start() after this was most
		 * recently called with false will result in an immediate shutdown.
		 * 
		 * @param running
		 *            true to run, false to shut down
		 */
		public void setRunning(boolean running) {
            if (DEBUG) {
                Log.i(TAG, "setRunning");
            }
			mRun = running;
		}

		/**
		 * Sets the game mode. That is, whether we are running, paused, in the
		 * failure state, in the victory state, etc.
		 * 
		 * @see #setState(int, CharSequence)
		 * @param state
		 *            one of the STATE_* constants
		 */
		public void setState(int state) {
			synchronized (mSurfaceHolder) {
				setState(state, null);
			}
		}

		/**
		 * Sets the state of the timer.
		 * 
		 * @param state
		 *            one of the STATE_* constants
		 */
		public void setState(int state, CharSequence message) {
			synchronized (mSurfaceHolder) {
				mLastState = mState;
				mState = state;
				if (DEBUG) {
					Log.i(TAG, "setState (current: " + mState + " last: " + mLastState + ")");
				}
				// Reports what = new state and arg1 = previous state; the view's handler shows
				// them in the debug text views.
				mHandler.obtainMessage(mState, mLastState, 0).sendToTarget();

				// pregame
				if (mState == STATE_PREGAME) {
					if (DEBUG) {
						Log.i(TAG, "STATE_PREGAME");
					}
					// doStart ends in a nested setState(STATE_TIMER_PAUSED), so pregame is left at
					// once and the handler gets two messages; the monitor is reentrant, so the
					// nested call does not block. Because the last state is then STATE_PREGAME,
					// the turn moves from index 0 to index 1 before the first round.
					doStart();
				// timer paused
				} else if (mState == STATE_TIMER_PAUSED) {
					if (DEBUG) {
						Log.i(TAG, "STATE_TIMER_PAUSED");
					}
					// pause the music
					mUiHandler.sendEmptyMessage(KaboomGame.PAUSE_MUSIC);
					// Coming back from STATE_PAUSED is not a hand-over, so no time is credited and
					// the turn stays.
					if (mLastState != STATE_PAUSED) {
						// Credits the held time to the player who held the timer before
						// doNextPlayer moves the turn on; swapping the two calls would credit the
						// next player.
						doChangeTime();
						doNextPlayer();
					}

				// timer running
				} else if (mState == STATE_TIMER_RUNNING) {
					if (DEBUG) {
						Log.i(TAG, "STATE_TIMER_RUNNING");
					}
					// play the music
					mUiHandler.sendEmptyMessage(KaboomGame.PLAY_MUSIC);
					mLastTime = System.currentTimeMillis();
					
				// timer completed
				} else if (mState == STATE_TIMER_DONE) {
					if (DEBUG) {
						Log.i(TAG, "STATE_TIMER_DONE");
					}
					// pause the music and trigger the explosion
					mUiHandler.sendEmptyMessage(KaboomGame.PAUSE_MUSIC);
					mUiHandler.sendEmptyMessage(KaboomGame.PLAY_ALARM);
					
					// The life is taken from the player holding the timer when it ran out, before
					// the winner check.
					doChangeLives();

					if (doWinningConditions()) {
						// the one player with lives left is the winner
						setState(STATE_FINISHED);
					} else {
						// if not a winning condition, start a new round
						doNewGame();
					}
				} else if (mState == STATE_FINISHED) {
					if (DEBUG) {
						Log.i(TAG, "STATE_FINISHED");
					}
					int mostTime = getPlayerWithMostTime();
					int mostLives = 0;
					for (int player : mPlayers) {
						if (lives.get(player) > 0) {
							mostLives = player;
						}
					}

					// arg1 is the character id with lives left, arg2 the id with the most held
					// time.
					mUiHandler.obtainMessage(STATE_FINISHED, mostLives, mostTime).sendToTarget();
				} else if (mState == STATE_PAUSED) {
					if (DEBUG) {
						Log.i(TAG, "STATE_PAUSED");
					}
				}
			}
		}

		private int getPlayerWithMostTime() {
			if (DEBUG) {
				Log.i(TAG, "getPlayerWithMostTime");
			}
			// Stays 0 when no player has held the timer for any time; on a tie the first entry
			// found wins, as the comparison is strict.
			int playerid = 0;
			long timeheld = 0;

	        Set<Map.Entry<Integer, Long>> set = times.entrySet();
	        Iterator<Map.Entry<Integer, Long>> itr = set.iterator();
	        while(itr.hasNext()) {
	            Map.Entry<Integer, Long> me = itr.next();
	            if (me.getValue() > timeheld) {
	            	playerid = me.getKey();
	            	timeheld = me.getValue();
	            }
	        }
	        return playerid;
		}

		private boolean doWinningConditions() {
			if (DEBUG) {
				Log.i(TAG, "doWinningConditions");
			}
			// The game ends when exactly one player has lives left.
			return getRemainingPlayers() == 1;
		}

		private void doChangeLives() {
			if (DEBUG) {
				Log.i(TAG, "doChangeLives");
			}
			// Unboxing throws NullPointerException if the current character has no entry, so
			// setCharacters must have run before the timer first expires.
			Integer mylife = lives.get(mPlayers[mCurrentPlayer]);
			mylife = mylife - 1;
			lives.put(mPlayers[mCurrentPlayer], mylife);
		}

		private void doChangeTime() {
			if (DEBUG) {
				Log.i(TAG, "doChangeTime");
			}
			Long mytime = times.get(mPlayers[mCurrentPlayer]);
			mytime = mytime + mMillisecondsHeld;
			
			times.put(mPlayers[mCurrentPlayer], mytime);
			// Resetting the held counter keeps one hold from being credited twice.
			mMillisecondsHeld = 0;
		}

		private int getRemainingPlayers() {
			if (DEBUG) {
				Log.i(TAG, "getRemainingPlayers");
			}
			// Counts down from all players by each entry with zero or fewer lives; this assumes
			// lives has exactly one entry per entry in mPlayers.
			int remainingPlayers = mPlayers.length;

	        Set<Map.Entry<Integer, Integer>> set = lives.entrySet();
	        Iterator<Map.Entry<Integer, Integer>> itr = set.iterator();
	        while(itr.hasNext()) {
	            Map.Entry<Integer, Integer> me = itr.next();
	            if (me.getValue() <= 0) {
	            	remainingPlayers--;
	            }
	        }
	        return remainingPlayers;
		}

		private void doNextPlayer() {
			if (DEBUG) {
				Log.i(TAG, "doNextPlayer");
			}
			
			long now = System.currentTimeMillis();
			// A change within MINIMUM_TIME_PLAYER_SWITCH (800 ms) of the last one is ignored, so
			// repeated pause events in that window move the turn only once.
			if (now - mLastPlayerChange > MINIMUM_TIME_PLAYER_SWITCH) {
				mCurrentPlayer++;

				if (mCurrentPlayer >= mPlayers.length) {
					mCurrentPlayer = 0;
				}
	
				// Players with no lives left are skipped by recursing; mLastPlayerChange is
				// updated only when a living player is reached, so the recursive call passes the
				// time check again.
				if (lives.get(mPlayers[mCurrentPlayer]) <= 0) {
					// current player is dead, move on
					doNextPlayer();
				} else {
					mLastPlayerChange = now;
				}
			}
		}

		/**
		 * Sets the surface size.
		 * 
		 * @param width
		 *            width of surface in pixels
		 * @param height
		 *            height of surface in pixels
		 */
		public void setSurfaceSize(int width, int height) {
            if (DEBUG) {
                Log.i(TAG, "setSurfaceSize");
            }
			synchronized (mSurfaceHolder) {
				mCanvasWidth = width;
				mCanvasHeight = height;
				// Rescales the current background to the surface size so doDraw can draw it at 0,0
				// to fill the canvas; each call replaces the bitmap.
				mBackgroundImage = Bitmap.createScaledBitmap(mBackgroundImage,
						width, height, true);
			}
		}

		/**
		 * Resumes a paused game with the timer paused.
		 */
		public void unpause() {
            if (DEBUG) {
                Log.i(TAG, "unpause");
            }
			synchronized (mSurfaceHolder) {
				// Acts only while the game is paused.
				if (mState == STATE_PAUSED) {
					// Move the real time clock up to now
					mLastTime = System.currentTimeMillis() + 100;
					
					// set to timer paused state
					setState(STATE_TIMER_PAUSED);
					
				}
			}
		}

		/**
		 * Draws the background, the characters and their lives to the Canvas.
		 * 
		 * @param canvas
		 *            the canvas to draw into
		 */
		private void doDraw(Canvas canvas) {
			if (canvas != null) {
				canvas.drawBitmap(mBackgroundImage, 0, 0, null);
				
		        // The slot and icon index i follow the order of mPlayers, as the icon arrays do.
		        for (int i = 0; i < mPlayers.length; i++) {
					// The overlay bitmaps are held only through weak references, so each is
					// decoded again when the collector has cleared it.
					if (character_highlight == null || character_highlight.get() == null) {
						character_highlight = new WeakReference<Bitmap>(BitmapFactory.decodeResource(getResources(),
								R.drawable.in_game_character_selected));
					}
					// Half the width and height of the highlight at 0.6 scale, used to centre
					// every sprite on its slot point; e.g. a 200 px wide highlight gives cw = 60.
					int cw = (int)((character_highlight.get().getWidth() * 0.6f) / 2);
					int ch = (int)((character_highlight.get().getHeight() * 0.6f) / 2);
					
					Matrix m = new Matrix();
					m.reset();
					m.postScale(0.6f, 0.6f);
					// Five slots: 0, 2 and 4 on the lower row at W/4, W/2 and 3W/4, y = 2H/3 +
					// PADDING; 1 and 3 on the upper row at W/3 + W/32 and 2W/3 - W/32, y = H/3 +
					// PADDING. On an 800 x 480 canvas slot 0 centres at (200, 330) and slot 1 at
					// (291, 170). A sixth entry gets no translation.
					switch(i) {
						case 0:
							m.postTranslate((mCanvasWidth / 4) - (cw), ((mCanvasHeight * 2) / 3) + PADDING - ch);
							break;
						case 1:
							m.postTranslate(((mCanvasWidth / 32) + (mCanvasWidth / 3)) - (cw), (mCanvasHeight / 3) + PADDING - ch);
							break;
						case 2:
							m.postTranslate((mCanvasWidth / 2) - (cw), ((mCanvasHeight * 2) / 3) + PADDING - ch);
							break;
						case 3:
							m.postTranslate((((mCanvasWidth * 2) / 3) - (mCanvasWidth / 32)) - (cw), (mCanvasHeight / 3) + PADDING - ch);
							break;
						case 4:
							m.postTranslate(((mCanvasWidth * 3) / 4) - (cw), ((mCanvasHeight * 2) / 3) + PADDING - ch);
							break;
					}

					// current player shall be marked
					if (mCurrentPlayer == i) {
						if (character_highlight == null || character_highlight.get() == null) {
							character_highlight = new WeakReference<Bitmap>(BitmapFactory.decodeResource(getResources(),
									R.drawable.in_game_character_selected));
						}
						canvas.drawBitmap(character_highlight.get(), m, null);
					}
					int lives = this.lives.get(mPlayers[i]);
					
					// draw count of lives left
					switch (lives) {
						case 0:
							// draw dead character
							canvas.drawBitmap(character_icons_dead[i], m, null);
							break;
						case 1:
							// draw one lives left
							if (character_one_lives == null || character_one_lives.get() == null) {
								character_one_lives = new WeakReference<Bitmap>(BitmapFactory.decodeResource(getResources(),
										R.drawable.in_game_lives_one_dynamite_left));
							}
							canvas.drawBitmap(character_one_lives.get(), m, null);
							break;
						case 2:
							// draw two lives left
							if (character_two_lives == null || character_two_lives.get() == null) {
								character_two_lives = new WeakReference<Bitmap>(BitmapFactory.decodeResource(getResources(),
										R.drawable.in_game_lives_two_dynamites_left));
							}
							canvas.drawBitmap(character_two_lives.get(), m, null);
							break;
						case 3:
							// draw three lives left
							if (character_three_lives == null || character_three_lives.get() == null) {
								character_three_lives = new WeakReference<Bitmap>(BitmapFactory.decodeResource(getResources(),
										R.drawable.in_game_lives_three_dynamites_left));
							}
							canvas.drawBitmap(character_three_lives.get(), m, null);
							break;
					}
					// The alive icon is drawn last, over the dynamite overlay.
					if (lives > 0) {
						// draw the live character
						canvas.drawBitmap(character_icons_alive[i], m, null);
					}
				}
			}
		}

		@SuppressWarnings("unused")
		private void printlives(Canvas canvas) {
			Paint paint = new Paint();
			paint.setColor(Color.LTGRAY);
			
	        Set<Map.Entry<Integer, Integer>> set = lives.entrySet();
	        Iterator<Map.Entry<Integer, Integer>> itr = set.iterator();
	        int i = 0;
	        while(itr.hasNext()) {
	            Map.Entry me = itr.next();

	            canvas.drawText("player: " + me.getKey()+"  life: "+me.getValue(), 200.0f, (i*20) + 40, paint);
	            i = i + 1;
	        }
		}

		/**
		 * Set up the game starting state
		 */
		private void doNewGame() {
            if (DEBUG) {
                Log.i(TAG, "doNewGame");
            }
			// set time to new random time
			mMillisecondsLeft = (int)(MIN_TIME + (Math.random() * RANDOM_TIME));
			mMillisecondsBegin = mMillisecondsLeft;
		}

		/**
		 * Updates the timer based on the time elapsed since the last iteration.
		 */
		private void updateTimer() {
            if (DEBUG) {
                Log.i(TAG, "updateTimer");
            }
			// Current time
			long now = System.currentTimeMillis();

			// Elapsed time
			long elapsedTime = now - mLastTime;

			// change the current time left
			mMillisecondsLeft = mMillisecondsLeft - elapsedTime;
			// Held time grows by the same amount the time left shrinks, and is credited to the
			// current player at the next hand-over.
			mMillisecondsHeld = mMillisecondsHeld + elapsedTime;
			
			// Save this frame's timestamp for use next time around
			mLastTime = now;

			// Expiry moves to STATE_TIMER_DONE, which takes a life and rearms the timer.
			if (mMillisecondsLeft <= 0) {
				// timer completed
				setState(STATE_TIMER_DONE);
			}
		}

		/**
		 * Select the characters for the game
		 * 
		 * @param characterIds
		 *            the character ids
		 */
		public void setCharacters(int[] characterIds) {
            if (DEBUG) {
                Log.i(TAG, "setCharacters");
            }
			int i, index, resource_alive, resource_dead;

			int nbrOfSelectedChars = 0;
			
			// loop through all the character resources ids that were selected
			for (i = 0;i < characterIds.length;i++) {
				if (characterIds[i] != 0) {
					nbrOfSelectedChars++;
				}
			}
			
			character_icons_alive = new Bitmap[nbrOfSelectedChars];
			character_icons_dead = new Bitmap[nbrOfSelectedChars];
			mPlayers = new int[nbrOfSelectedChars];
			
			lives = new HashMap<Integer, Integer>();
			times = new HashMap<Integer, Long>();
			
			index = 0;
			
			// loop through all the character resources ids that were selected
			for (i = 0;i < characterIds.length;i++) {
				if (characterIds[i] != 0) {
					resource_alive = 0;
					resource_dead = 0;
				
					// for every drawable resource id, get the correct in-game alive and dead image
					switch (characterIds[i]) {
						case R.drawable.character_name_honest_randy:
							resource_alive = R.drawable.in_game_honest_randy_alive;
							resource_dead = R.drawable.in_game_honest_randy_dead;
							break;
						case R.drawable.character_name_deputy_deb:
							resource_alive = R.drawable.in_game_deputy_deb_alive;
							resource_dead = R.drawable.in_game_deputy_deb_dead;
							break;
						case R.drawable.character_name_dynamite_doc:
							resource_alive = R.drawable.in_game_dynamite_doc_alive;
							resource_dead = R.drawable.in_game_dynamite_doc_dead;
							break;
						case R.drawable.character_name_sweetie:
							resource_alive = R.drawable.in_game_sweetie_alive;
							resource_dead = R.drawable.in_game_sweetie_dead;
							break;
						case R.drawable.character_name_butch:
							resource_alive = R.drawable.in_game_butch_alive;
							resource_dead = R.drawable.in_game_butch_dead;
							break;
					}
				
					// adds the characters images to the alive and dead arrays
					// also adds the id to the known players array
					// initializes the character life count to 3, and time held to 0
					character_icons_alive[index] = BitmapFactory.decodeResource(mContext.getResources(), resource_alive);
					character_icons_dead[index] = BitmapFactory.decodeResource(mContext.getResources(), resource_dead);
					mPlayers[index] = characterIds[i];
					lives.put(characterIds[i], STARTING_LIVES);
					times.put(characterIds[i], Long.valueOf(0));
					index++;
				}
			}
		}

		/**
		 * This makes the Timer state change depending on what orientation the dynamite is in
		 * or if the timer has run out, the values passed in change what state the timer
		 * is set to. If it's face down, it's STATE_TIMER_RUNNING, if not it's STATE_TIMER_PAUSED.
		 */
		public void accelerometerEvent(SensorEvent event) {
			float values[] = event.values;
			
			// the timer has gone off
			if (mState == STATE_TIMER_DONE) {
				// values[2] is the z-axis acceleration: a positive value pauses the timer, zero or
				// negative lets it run. After expiry only a positive value leaves
				// STATE_TIMER_DONE.
				if (values[2] > 0.0f) {
					setState(STATE_TIMER_PAUSED);
				}
			// was running and turned off
			} else if (values[2] > 0.0f) {
				if (mState == STATE_TIMER_RUNNING) {
					setState(STATE_TIMER_PAUSED);
				}
			// was paused and turned on
			} else if (mState == STATE_TIMER_PAUSED) {
				setState(STATE_TIMER_RUNNING);
			}
		}
	}
	
	/** Handle to the application context, used to e.g. fetch Drawables. */
	private Context mContext;
	private TextView txt;
	private TextView txt2;
	/**
	 * setState sends to this handler without a null check, so setUiHandler must be called before
	 * the game reaches any timer state.
	 */
	private Handler mUiHandler;
	
	/** Pointer to the actual thread */
	
	private KaboomGameThread thread;

	/** The thread running the game thread's loop since the last surfaceCreated */
	private Thread mRunner;

    private boolean DEBUG = false;
    
	private static final String TAG = "KaboomGameView";

	public KaboomGameView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initGameView(context, attrs);
	}

	/**
	 * Set the current debug textviews for debugging the current state
	 * 
	 * @param t
	 *            shows the current state
	 * @param t2
	 *            shows the previous state
	 */
	public void setDebugTextView(TextView t, TextView t2) {
		txt = t;
		txt2 = t2;
	}
	
	public KaboomGameView(Context context) {
		this(context, null);
	}

	public KaboomGameView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
            if (DEBUG) {
                Log.i(TAG, "handleMessage");
            }
			// txt2 is used under the same check, as setDebugTextView sets both.
			if (txt != null) {
				if (msg.what == KaboomGameThread.STATE_PREGAME) {
					txt.setText("STATE_PREGAME");
				} else if (msg.what == KaboomGameThread.STATE_PAUSED) {
					txt.setText("STATE_PAUSED");
				} else if (msg.what == KaboomGameThread.STATE_FINISHED) {
					txt.setText("STATE_FINISHED");
				} else if (msg.what == KaboomGameThread.STATE_TIMER_DONE) {
					txt.setText("STATE_TIMER_DONE");
				} else if (msg.what == KaboomGameThread.STATE_TIMER_PAUSED) {
					txt.setText("STATE_TIMER_PAUSED");
				} else if (msg.what == KaboomGameThread.STATE_TIMER_RUNNING) {
					txt.setText("STATE_TIMER_RUNNING");
				}
				
				if (msg.arg1 == KaboomGameThread.STATE_PREGAME) {
					txt2.setText("STATE_PREGAME");
				} else if (msg.arg1 == KaboomGameThread.STATE_PAUSED) {
					txt2.setText("STATE_PAUSED");
				} else if (msg.arg1 == KaboomGameThread.STATE_FINISHED) {
					txt2.setText("STATE_FINISHED");
				} else if (msg.arg1 == KaboomGameThread.STATE_TIMER_DONE) {
					txt2.setText("STATE_TIMER_DONE");
				} else if (msg.arg1 == KaboomGameThread.STATE_TIMER_PAUSED) {
					txt2.setText("STATE_TIMER_PAUSED");
				} else if (msg.arg1 == KaboomGameThread.STATE_TIMER_RUNNING) {
					txt2.setText("STATE_TIMER_RUNNING");
				}
			}
		}
	};

	/**
	 * The thread is only created here; surfaceCreated starts it.
	 */
	private void initGameView(Context context, AttributeSet attrs) {
		// register our interest in hearing about changes to our surface
        if (DEBUG) {
            Log.i(TAG, "initCameView");
        }
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);

		// create thread only; it's started in surfaceCreated()
		thread = new KaboomGameThread(holder, context, mHandler);
		
		setFocusable(true);
	}

	/**
	 * Fetches the animation thread corresponding to this GameView.
	 * 
	 * @return the animation thread
	 */
	public KaboomGameThread getThread() {
        if (DEBUG) {
            Log.i(TAG, "getThread");
        }
		return thread;
	}

	/**
	 * Standard window-focus override. Notice focus lost so we can pause on
	 * focus lost. e.g. user switches to take a call.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (DEBUG) {
            Log.i(TAG, "onWindowFocusChanged");
        }
		// Regained focus takes a paused game on with the timer paused.
		if (!hasWindowFocus) {
			thread.pause();
		} else {
			thread.unpause();
		}
	}

	/* Callback invoked when the surface dimensions change. */
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
        if (DEBUG) {
            Log.i(TAG, "surfaceChanged");
        }
		thread.setSurfaceSize(width, height);
	}

	/*
	 * Callback invoked when the Surface has been created and is ready to be
	 * used.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
        if (DEBUG) {
            Log.i(TAG, "surfaceCreated");
        }
		// start the thread here so that we don't busy-wait in run()
		// waiting for the surface to be created
		thread.setRunning(true);
		// A thread runs only once, so after surfaceDestroyed the game thread's loop goes on in a new one.
		mRunner = (thread.getState() == Thread.State.NEW) ? thread : new Thread(thread);
		mRunner.start();
	}

	/*
	 * Callback invoked when the Surface has been destroyed and must no longer
	 * be touched. WARNING: after this method returns, the Surface/Canvas must
	 * never be touched again!
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
        if (DEBUG) {
            Log.i(TAG, "surfaceDestroyed");
        }
		// we have to tell thread to shut down & wait for it to finish, or else
		// it might touch the Surface after we return and explode
		boolean retry = true;
		thread.setRunning(false);
		while (retry) {
			try {
				mRunner.join();
				retry = false;
			} catch (InterruptedException e) {
				// we will try it again and again...
			}
		}
	}

	/**
	 * Sets the handler the thread uses to notify the UI.
	 */
	public void setUiHandler(Handler toUiMessageHandler) {
        if (DEBUG) {
            Log.i(TAG, "setUiHandler");
        }
		mUiHandler = toUiMessageHandler;
	}
}
