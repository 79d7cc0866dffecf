/*
 * Shows a game header with both players and whose turn it is, plus one status line per side.
 * setGameAndScore stores the game and optional score, fills names, title and turn image, then
 * calls updateTime. updateTime picks one mode in fixed priority: finished game, reconnect
 * countdown, score, title, blank, or live clocks. Only the live-clock mode can start the looped
 * ticking sound; every other mode that runs stops it.
 */
package be.teltadex.tetsuki;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TitleView extends LinearLayout {

	/**
	 * When non-null, the side texts show scores instead of clocks or the title.
	 */
	private ScoreCount score;
	private Game game;

	public TitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.title, this);
	}
	
	public void setGameAndScore(Game game, ScoreCount score) {
		this.game = game;
		this.score = score;
		TextView blackplayer = (TextView)findViewById(R.id.blackplayer);
		TextView whiteplayer = (TextView)findViewById(R.id.whiteplayer);
		TextView gametitle = (TextView)findViewById(R.id.gametitle);
		ImageView turn = (ImageView)findViewById(R.id.turnimage);
		// Without a game, placeholders are shown and the turn image is hidden.
		if (game == null) {
			blackplayer.setText(R.string.black);
			whiteplayer.setText(R.string.white);
			TextView blacktime = (TextView)findViewById(R.id.blacktime);
			TextView whitetime = (TextView)findViewById(R.id.whitetime);
			blacktime.setText("0:00");
			whitetime.setText("0:00");
			turn.setVisibility(View.INVISIBLE);
			gametitle.setText("");
		} else {
			gametitle.setText(game.getGameSettings().getTitle());
			blackplayer.setText(game.getGameSettings().getBlackPlayer().getID());
			whiteplayer.setText(game.getGameSettings().getWhitePlayer().getID());
			turn.setVisibility(View.VISIBLE);
			int t = game.getTurn();
			// Turn 1 is black and -1 white; any other value hides the image.
			if (t == 1)
				turn.setImageResource(R.drawable.blackturn);
			else if (t == -1)
				turn.setImageResource(R.drawable.whiteturn);
			else
				turn.setVisibility(View.INVISIBLE);
			updateTime();
		}
	}

	public void updateTime() {
		// Returns before touching the sound, so a looped sound already playing keeps playing.
		if (game == null) {
			return;
		}
		TextView blacktext = (TextView)findViewById(R.id.blacktime);
		TextView whitetext = (TextView)findViewById(R.id.whitetime);
		TextView gametitle = (TextView)findViewById(R.id.gametitle);
		
		boolean soundIsOn = false;
		if (game.isOver()) {
			gametitle.setVisibility(View.GONE);
			// A turn value of 2 marks black as the winner, -2 white.
			blacktext.setText(game.getTurn() == 2 ? getContext().getString(R.string.winner) : "");
			whitetext.setText(game.getTurn() == -2 ? getContext().getString(R.string.winner) : "");
		} else if (game.hasReconnectTimer()) {
			int seconds = game.getReconnectTimerSeconds(PlayerTimer.getCurrentTime());
			String time = stringForSeconds(seconds);
			// The countdown is shown on the opponent's side: when the local ID is black, it
			// appears under white.
			if (game.getGameSettings().getBlackPlayer().getID().equals(Main.getMainServer().getMyID())) {
				blacktext.setText("");
				whitetext.setText(time);
			} else {
				blacktext.setText(time);
				whitetext.setText("");
			}
			gametitle.setVisibility(View.GONE);
		} else if (score != null) {
			gametitle.setVisibility(View.GONE);
			Context context = getContext();
			float s = score.getBlackScore();
			// The truncated integer decides whole or half points; 6.5 gives i = 6 and the
			// half-points text, 7.0 the plain one.
			int i = (int)s;
			if (s == i)
				blacktext.setText(String.format(context.getString(R.string.n_points), i));
			else
				blacktext.setText(String.format(context.getString(R.string.n_half_points), i));
			s = score.getWhiteScore();
			i = (int)s;
			if (s == i)
				whitetext.setText(String.format(context.getString(R.string.n_points), i));
			else
				whitetext.setText(String.format(context.getString(R.string.n_half_points), i));
		} else if (game.getGameSettings().hasTitle()) {
			blacktext.setText("");
			whitetext.setText("");
			gametitle.setVisibility(View.VISIBLE);
		} else if (!game.isAfterLastMove()) {
			blacktext.setText("");
			whitetext.setText("");
			gametitle.setVisibility(View.GONE);
		} else {
			// One time sample serves both clocks so they are updated against the same moment.
			long time = PlayerTimer.getCurrentTime();
			boolean nearlyOutOfTime = false;
			gametitle.setVisibility(View.GONE);
			String id = Main.getMainServer().getMyID();
			PlayerTimer black = game.getBlackPlayerTimer();
			boolean isTurn = game.getTurn() == 1;
			black.update(time, isTurn);
			blacktext.setText(stringForTimer(black));
			if (isTurn && black.isNearlyOutOfTime()) {
				// Only the local player's own clock triggers the ticking sound.
				if (id != null && id.equals(game.getGameSettings().getBlackPlayer().getID()))
					nearlyOutOfTime = true;
				// A clock turns red only when it is that side's turn and it is nearly out of time.
				blacktext.setTextColor(0xffff5555);
			} else {
				blacktext.setTextColor(0xffffffff);
			}
			PlayerTimer white = game.getWhitePlayerTimer();
			isTurn = game.getTurn() == -1;
			white.update(time, isTurn);
			whitetext.setText(stringForTimer(white));
			if (isTurn && white.isNearlyOutOfTime()) {
				if (id != null && id.equals(game.getGameSettings().getWhitePlayer().getID()))
					nearlyOutOfTime = true;
				whitetext.setTextColor(0xffff5555);
			} else {
				whitetext.setTextColor(0xffffffff);
			}
			// Ticking plays only when the nearly-out clock belongs to the local player's ID.
			soundIsOn = nearlyOutOfTime;
		}
		if (soundIsOn)
			SoundManager.playLoopedSound(R.raw.tiktak);
		else
			SoundManager.stopLoopedSound();
	}

	private String stringForTimer(PlayerTimer timer) {
		String time;
		int secs = timer.getTime();
		int moves = timer.getNrOfStones();
		// Main time shows m:ss; extra time with stones shows the stone count, e.g. 75 s and 10
		// stones gives 1:15 (10); otherwise the period count follows a plus sign.
		if (!timer.isInExtraTime()) {
			time = String.format("%d:%02d", secs / 60, secs % 60);
		} else {
			if (moves > 0)
				time = String.format("%d:%02d (%d)", secs / 60, secs % 60, moves);
			else
				time = String.format("%d:%02d + %d", secs / 60, secs % 60, timer.getNrOfPeriods());
		}
		return time;
	}
	
	/**
	 * For example 125 seconds gives 2:05.
	 */
	private String stringForSeconds(int seconds) {
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}
}
