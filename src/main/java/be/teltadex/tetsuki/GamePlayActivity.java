/*
 * Runs the screen for the user's own live game on the server, plus static listeners that keep
 * following that game whether or not a screen instance exists. init registers a request for the
 * next game and an undo-request listener. When the next game arrives, sNextGameListener makes it
 * the current request, works out the user's color, asks for the opponent's details and opens the
 * screen. sGameListener then pushes each update to the live instance, shows the game-over dialog
 * and the opponent connection alerts. Taps on the board and on buttons become server calls such as
 * playAt, pass, resign, done and report.
 */
package be.teltadex.tetsuki;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

public class GamePlayActivity extends OnlineGameActivity
{
  // 1 when playing black, -1 when playing white.
  private static int myColor;
  /**
   * Read only by isOpponentJapanese, which treats it as unknown until the request is done.
   */
  private static PlayerDetailsRequest sOpponentDetailsRequest;
  /**
   * Non-null while waiting for the next game; sGameListener only starts a new wait when this is
   * null.
   */
  private static GameRequest sNextGameRequest;
  
  /**
   * Set in onCreate and cleared in onDestroy only if it still points at the instance being
   * destroyed, so a newer instance is not lost.
   */
  private static GamePlayActivity sInstance;
  
  /**
   * Adopts the next game: it finishes any open screen, releases the old current request, and moves
   * the next request into sCurrentGameRequest with the game listener attached.
   */
  private static final Listener sNextGameListener = new Listener()
  {
    @Override
    public boolean Do()
    {
      if (sNextGameRequest == null)
        return false;
      if (sInstance != null)
        sInstance.finish();
      if (sCurrentGameRequest != null)
      {
        sCurrentGameRequest.removeListener(sGameListener);
        sCurrentGameRequest.release();
        sCurrentGameRequest = null;
      }
      // The next-game listener is detached before the request becomes the current one, so later
      // updates reach only sGameListener.
      sNextGameRequest.removeListener(sNextGameListener);
      sCurrentGameRequest = sNextGameRequest;
      sNextGameRequest = null;
      sCurrentGameRequest.addListener(sGameListener);
      Game game = sCurrentGameRequest.getResult();
      // The user plays black (1) when their server ID matches the black player's ID, otherwise
      // white (-1).
      if (Main.getMainServer().getMyID().equals(game.getGameSettings().getBlackPlayer().getID()))
        myColor = 1;
      else
        myColor = -1;
      // The opponent is the player of the other color.
      sOpponentDetailsRequest = Main.getMainServer().requestPlayerDetails(myColor == 1 ? game.getGameSettings().getWhitePlayer() : game.getGameSettings().getBlackPlayer());
      SoundManager.playSound(R.raw.gong, false);
      // The screen this opens calls sGameListener.Do from onCreate to draw the adopted game.
      Main.getDispatcher().goToMyGame();
      return true;
    }
  };
  
  private static GameRequest sCurrentGameRequest = null;
  /**
   * Reacts to every update of the current game: it redraws the screen, announces the end of the
   * game once, and alerts on changes in the opponent's connection.
   */
  private static final Listener sGameListener = new Listener()
  {
    @Override
    public boolean Do()
    {
      if (sCurrentGameRequest == null || !sCurrentGameRequest.isAvailable())
        return true;
      Game game = sCurrentGameRequest.getResult();
      if (sInstance != null)
        sInstance.updateGame(game);

      // Because sNextGameRequest is set at once, later updates of the same finished game skip this
      // block, so the dialog appears only once per game.
      if (game != null && game.isOver() && sNextGameRequest == null)
      {
        sNextGameRequest = Main.getMainServer().observeMyNextGame();
        sNextGameRequest.addListener(sNextGameListener);

        Context context = TetsukiActivity.getForegroundActivity();
        // Any earlier game-over or connection dialog is dismissed so that only one of them is on
        // screen.
        if (sGameOverDialog != null)
        {
          sGameOverDialog.dismiss();
          sGameOverDialog = null;
        }
        if (sOpponentConnectionDialog != null)
        {
          sOpponentConnectionDialog.dismiss();
          sOpponentConnectionDialog = null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        ScoreCount scores = null;
        // A score count is built only for a game won on points; otherwise null goes to the result
        // text.
        if (game.isWonOnPoints())
          scores = new ScoreCount(game);
        builder.setTitle(R.string.game_over);
        String text = ScoreFragment.localizedTextForGameResult(context, game, scores);
        // The save choice is offered only while a game screen exists to save from.
        if (sInstance != null)
        {
          text = text + " " + context.getString(R.string.save_question);
          builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              if (sInstance != null)
                sInstance.saveCopyToArchive(false);
              sGameOverDialog = null;
            }
          });
        }
        builder.setMessage(text);
        builder.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            sGameOverDialog = null;
          }
        });
        // Not cancelable, so the field is cleared only through one of the buttons.
        builder.setCancelable(false);
        sGameOverDialog = builder.create();
        sGameOverDialog.show();
      }

      // Check on opponent being still there.
      if (game != null && !game.isOver())
      {
        // A running reconnect timer means the opponent is offline.
        boolean isOnline = !game.hasReconnectTimer();
        // An alert shows only when the state differs from the last alert; the flag starts true, so
        // the first alert is a disconnect.
        if (isOnline != sOpponentConnectedAccordingToLastAlert)
        {
          sOpponentConnectedAccordingToLastAlert = isOnline;

          Context context = TetsukiActivity.getForegroundActivity();
          if (sGameOverDialog != null)
          {
            sGameOverDialog.dismiss();
            sGameOverDialog = null;
          }
          if (sOpponentConnectionDialog != null)
          {
            sOpponentConnectionDialog.dismiss();
            sOpponentConnectionDialog = null;
          }
          
          AlertDialog.Builder builder = new AlertDialog.Builder(context);
          builder.setTitle(isOnline ? R.string.opponent_back : R.string.opponent_lost_connection);
          if (isOnline)
            builder.setMessage("");
          else
            builder.setMessage(String.format(context.getString(R.string.opponent_has_n_minutes), (game.getReconnectTimerSeconds(PlayerTimer.getCurrentTime()) + 30) / 60));
          builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              sOpponentConnectionDialog = null;
            }
          });
          builder.setCancelable(false);
          sOpponentConnectionDialog = builder.create();
          sOpponentConnectionDialog.show();
        }
      }
      
      return true;
    }
  };
  
  /**
   * Asks the user to accept or refuse the opponent's undo and sends the answer to the server.
   */
  private static Listener sUndoListener = new Listener()
  {
    @Override
    public boolean Do()
    {
      TetsukiActivity activity = TetsukiActivity.getForegroundActivity();
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle(R.string.opponent_requests_undo);
      builder.setMessage(R.string.opponent_undo_message);
      builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          Main.getMainServer().answerUndoRequest(true);
        }
      });
      builder.setNegativeButton(R.string.refuse, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          Main.getMainServer().answerUndoRequest(false);
        }
      });
      builder.setCancelable(false);
      builder.create().show();
      return true;
    }
  };

  private static Dialog sGameOverDialog = null;
  private static Dialog sOpponentConnectionDialog = null;
  /**
   * Connection state at the last alert shown; true means the opponent was online.
   */
  private static boolean sOpponentConnectedAccordingToLastAlert = true;

  /**
   * Replaces any pending next-game request with a new one, first detaching and releasing the old
   * one.
   */
  public static void init()
  {
    if (sNextGameRequest != null)
    {
      sNextGameRequest.removeListener(sNextGameListener);
      sNextGameRequest.release();
      sNextGameRequest = null;
    }
    sNextGameRequest = Main.getMainServer().observeMyNextGame();
    sNextGameRequest.addListener(sNextGameListener);
    Main.getMainServer().observeUndoRequest().addListener(sUndoListener);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    sInstance = this;
    // Draws whatever state the current request already holds, without waiting for the next update.
    sGameListener.Do();
  }
  
  @Override
  public void onDestroy()
  {
    if (this == sInstance)
      sInstance = null;
    super.onDestroy();
  }
  
  @Override
  public void onPause()
  {
    if (sCurrentGameRequest != null)
    {
      // A missing or finished game drops the current request, so hasGameToShow returns false after
      // leaving the screen.
      if (!sCurrentGameRequest.isAvailable() || sCurrentGameRequest.getResult().isOver())
      {
        sCurrentGameRequest.removeListener(sGameListener);
        sCurrentGameRequest = null;
      }
    }
    super.onPause();
  }
  
  /**
   * True only when the current request has a result and that game is still running.
   */
  public static boolean hasGameToShow()
  {
    if (sCurrentGameRequest == null)
      return false;
    if (!sCurrentGameRequest.isAvailable())
      return false;
    return !sCurrentGameRequest.getResult().isOver();
  }
  
  @Override
  public void speak(String message)
  {
    // After the game ends, chat goes straight to the opponent (white when myColor is 1); during
    // play it goes to the game.
    if (game.isOver())
    {
      String id;
      if (myColor == 1)
        id = game.getGameSettings().getWhitePlayer().getID();
      else
        id = game.getGameSettings().getBlackPlayer().getID();
      Main.getMainServer().sayTo(Preferences.encode(message), id);
    }
    else
      Main.getMainServer().say(Preferences.encode(message));
  }
  
  @Override
  public boolean canSpeak()
  {
    // Chat is refused on a server error, with no available game, or while the opponent is
    // disconnected.
    if (Main.getMainServer().getErrorState() != 0)
      return false;
    if (sCurrentGameRequest == null)
      return false;
    if (!sCurrentGameRequest.isAvailable())
      return false;
    return !sCurrentGameRequest.getResult().hasReconnectTimer();
  }
  
  @Override
  public String infoTextForChatView()
  {
    return "";
  }
  
  @Override
  public void updateGame(Game game)
  {
    super.updateGame(game);
  }
  
  @Override
  public boolean isZoomEnabled()
  {
    // Zoom is always on outside total view; in total view it follows the preference.
    if (!getGameView().getTotalView())
      return true;
    return Preferences.getZoom();
  }
  
  @Override
  public void onGobanTapped(Position position, boolean force)
  {
    GameView gameView = getGameView();
    // Taps are handled here only when forced or when zoom is off; otherwise they fall through to
    // the base class.
    if ((force || !isZoomEnabled()) && game != null)
    {
      // Turn 0 means the game is in the scoring phase.
      if (game.getTurn() == 0)
      {
        if (game.getGoban().hasStone(position))
        {
          // With move confirmation, the first tap on a stone ghosts its whole chain; a second tap
          // on a ghosted stone sends removeDeadStones.
          if (Preferences.moveConfirmation() && gameView.getGhostState(position) == 0)
          {
            // Each chain position is copied into a new Position because getPosition fills the
            // object it is given.
            Chain chain = new Chain(position, game.getGoban());
            Position[] positions = new Position[chain.size()];
            for (int i = 0; i < chain.size(); i++)
            {
              Position p = new Position(0, 0);
              chain.getPosition(i, p);
              positions[i] = p;
            }
            gameView.setGhostStones(positions, game.getGoban().getState(position));
            return;
          }
          Main.getMainServer().removeDeadStones(position);
          return;
        }
        else if (gameView.hasGhostStones())
        {
          gameView.setGhostStones(null, 0);
          return;
        }
        else
        {
          Main.getMainServer().toggleDame(position);
          return;
        }
      }
      else
      {
        if (game.getGoban().hasStone(position))
        {
          // Tapping the stone of the last play move offers to take it back; the method goes on to
          // the turn check below without returning.
          Position p = new Position(0, 0);
          if (game.isLastMovePlayMove(p) && position.equals(p))
          {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(descriptionForStone(position));
            
            builder.setPositiveButton(R.string.take_back, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                Main.getMainServer().requestForUndo();
              }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.create().show();
          }
        }
        // Moves are sent only on the user's turn and while isAfterLastMove holds.
        if (game.getTurn() == myColor && game.isAfterLastMove())
        {
          // With confirmation on, the first tap on an empty point shows a ghost; a tap on the
          // ghosted point plays there.
          if (Preferences.moveConfirmation() && gameView.getGhostState(position) == 0 && !game.getGoban().hasStone(position))
          {
            gameView.setGhostStone(position, myColor);
            return;
          }
          // If playAt returns false, the tap falls through to the base class.
          if (Main.getMainServer().playAt(position))
          {
            if (Preferences.getAutoZoom())
              zoomOutDelayed();
            return;
          }
        }
      }
    }
    super.onGobanTapped(position, force);
  }
  
  @Override
  public boolean isReplayEnabled()
  {
    return false;
  }
  
  @Override
  public boolean isMyTurn()
  {
    // During scoring both players count as having the turn.
    return game != null && (game.isScoring() || game.getTurn() == myColor);
  }

  @Override
  public boolean canIResign()
  {
    return game != null && !game.isOver();
  }
  
  @Override
  public void onPassTapped()
  {
    Main.getMainServer().pass();
  }
  
  @Override
  public void onAddTimeTapped()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.add_time_info);
    
    // The items are 2, 5, 10 and 60 minutes, in that order.
    builder.setItems(new String[] { String.format(getString(R.string.n_minutes), 2), String.format(getString(R.string.n_minutes), 5), String.format(getString(R.string.n_minutes), 10), String.format(getString(R.string.n_minutes), 60) }, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // The chosen index maps to seconds; for example, index 2 gives 10 * 60 = 600.
        int seconds = 0;
        if (which == 3) seconds = 3600;
        else if (which == 2) seconds = 10 * 60;
        else if (which == 1) seconds = 5 * 60;
        else if (which == 0) seconds = 2 * 60;
        Main.getMainServer().donateTime(seconds);
      }
    });
    builder.create().show();
  }
  
  @Override
  public void onReportTapped()
  {
    if (game == null)
      return;
    boolean scoring = game.isScoring();
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.report);
    
    // The labels depend on whether scoring is under way when the dialog opens.
    builder.setItems(new String[] { getString(R.string.offensive_chatting), getString(scoring ? R.string.territory_not_closed : R.string.opponent_keeps_playing), getString(scoring ? R.string.scoring_disagreement : R.string.no_result) }, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // The phase is read again at click time, so the report codes follow the phase at that
        // moment rather than the labels shown.
        if (game.isScoring())
        {
          if (which == 0)
            Main.getMainServer().report(105); // Offensive Chatting
          if (which == 1)
            Main.getMainServer().report(103); // Territory not closed
          if (which == 2)
            Main.getMainServer().report(104); // Scoring disagreement
        }
        else
        {
          if (which == 0)
            Main.getMainServer().report(101); // Offensive Chatting 
          if (which == 1)
            Main.getMainServer().report(100); // Opponent keeps playing
          if (which == 2)
            Main.getMainServer().report(102); // No result.
        }
      }
    });
    builder.create().show();
  }
  
  @Override
  public void onResignTapped()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.resign);
    builder.setMessage(R.string.resign_sure);
    builder.setCancelable(true);
    builder.setNegativeButton(R.string.cancel, null);
    builder.setPositiveButton(R.string.resign, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        Main.getMainServer().resign();
      }
    });
    builder.create().show();
  }
  
  @Override
  public void onDoneTapped()
  {
    // done returning false means the opponent has not finished, which is shown in a blocking
    // alert.
    if (!Main.getMainServer().done())
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.opponent_not_done);
      builder.setMessage(R.string.opponent_not_done_message);
      builder.setCancelable(false);
      builder.setPositiveButton(R.string.ok, null);
      builder.create().show();
    }
  }
  
  @Override
  public void onRecountTapped()
  {
    Main.getMainServer().recount();
  }
  
  @Override
  public boolean canReport()
  {
    return game != null && !game.isOver();
  }

  @Override
  public void chooseHandicap(int i)
  {
    if (game == null)
      return;
    Main.getMainServer().playHandicap(i);
    // The score view is dismissed once the handicap is sent.
    dismissScore();
  }

  @Override
  public boolean isOpponentJapanese()
  {
    // The country comparison runs only after the details request is done; until then the answer is
    // false.
    if (sOpponentDetailsRequest != null && sOpponentDetailsRequest.isDone())
      return sOpponentDetailsRequest.getResult().getCountry().equals("Japan");
    return false;
  }
}
