/*
 * Game screen for online play that keeps the display on and, while resumed, refreshes the title
 * view's clock once per second through a Handler runnable that reschedules itself; onPause cancels
 * the ticks and stops any looped sound.
 */
package be.teltadex.tetsuki;

import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

public class OnlineGameActivity extends GameBaseActivity {
    
    Handler updateHandler = new Handler();
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            TitleView titleView = (TitleView) OnlineGameActivity.this.findViewById(R.id.title);
            titleView.updateTime();
            // Clearing queued posts before reposting keeps at most one tick pending, so the clock
            // never speeds up.
            updateHandler.removeCallbacks(updateRunnable);
            updateHandler.postDelayed(updateRunnable, 1000);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cleared first so a resume never adds a second chain of ticks.
        updateHandler.removeCallbacks(updateRunnable);
        updateHandler.postDelayed(updateRunnable, 1000);
    }
    
    @Override
    public void onPause() {
        updateHandler.removeCallbacks(updateRunnable);
        SoundManager.stopLoopedSound();

        super.onPause();
    }
    
    @Override
    public boolean isChatEnabled() {
        // Chat is offered only once a game is attached.
        return game == null ? false : true;
    }
    
    
    @Override
    public String attachmentFileName() {
        // Names the attachment white ID, then " - ", then black ID, e.g. "W - B".
        GameSettings settings = game.getGameSettings();
        return String.format("%s - %s", settings.getWhitePlayer().getID(), settings.getBlackPlayer().getID());
    }

    

}
