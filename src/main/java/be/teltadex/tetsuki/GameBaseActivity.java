/*
 * Base activity for a game screen on a goban: it wires the board view, toolbar, move slider, chat
 * overlay and flag menu, and drives replay by winding the game forward or back. Touch, key, slider
 * and timer input all end in goForward or Game.Wind, and then in updateGame, which is the single
 * refresh point. updateGame compares the game's last move and quote numbers with the stored
 * lastMoveNr and lastQuoteNr to decide on sounds, ghost-stone clearing and chat bubbles, then
 * recomputes the score and redraws every control. onCreate must set the content view before any
 * lookup, because most methods fetch views by id on each call. Subclasses override the hooks that
 * return false, nothing or an empty string here.
 */
package be.teltadex.tetsuki;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

abstract public class GameBaseActivity extends TetsukiActivity
{
    protected Game game;
    protected GameSettings gameSettings;
    protected ScoreCount score;
    /**
     * Makes the game-over tooltip appear once per finished game; showResultToolTipIfNeeded sets it
     * when the tooltip is queued and resets it while the game is not over.
     */
    boolean hasShownResultToolTip = false;
    /**
     * Orientation the slider strip was last laid out for: 1 for landscape, 0 for portrait. The
     * initial -1 matches neither, so the first layoutSlider call always lays the strip out.
     */
    int sliderOrientation = -1;
    /**
     * Last move number seen by updateGame; -1 after a game switch, so the next update counts as a
     * change.
     */
    private int lastMoveNr = -1;
    /**
     * Index of the newest chat quote already shown, either as a bubble or in the open chat view;
     * -1 means none.
     */
    private int lastQuoteNr = -1;
    Handler autoZoomOutHandler = new Handler();
    /**
     * Fired by zoomOutDelayed after a short pause to return the board to the whole-board view.
     */
    private Runnable zoomOutRunnable = new Runnable() {
        public void run() {
            zoomOut(true);
            autoZoomOutHandler.removeCallbacks(zoomOutRunnable);
        }
    };
    /**
     * Bubbles still on screen, oldest first. The animation end handler removes from the front,
     * which relies on every bubble having the same timing.
     */
    private List<View> chatBubbles = new ArrayList<View>();
    /**
     * Bubbles that have finished animating but stay attached to the parent until the last bubble
     * ends and the chat view is closed.
     */
    private List<View> toDelete = new ArrayList<View>();
    private static Random random = new Random();
    int lastTappedMoveNr;
    protected ChatView chatView;
   
    /**
     * Repeats winding while a back or forward button is held, speeding up the longer it is held.
     * Ticks come every 150 ms. Tick 1 moves one step. Ticks 2 and 3 do nothing, which gives a
     * short pause before repeating. Ticks 4 to 7 move one step, and the step doubles after ticks
     * 7, 10, 13, 16 and 19, reaching 32 moves per tick from tick 20 on.
     */
    class Winder {
        private Runnable wind = new Runnable() {
            public void run() {
                counter += 1;
                int step = unitStep;
                if (counter > 7)  step *= 2;
                if (counter > 10) step *= 2;
                if (counter > 13) step *= 2;
                if (counter > 16) step *= 2;
                if (counter > 19) step *= 2;
                // The pause ticks override any doubling, so a quick tap moves exactly one move.
                if (counter > 1 && counter < 4) step = 0;
                if (game != null && step != 0) {
                    // Plays the placing sound only for the very first forward step. Backward steps
                    // are -1, so they never qualify.
                    goForward(step,false,(step == 1 && counter == 1));
                }
                handler.removeCallbacks(this);
                // Stops at either end of the game and sets unitStep to 0, so a later start call is
                // accepted again.
                if ((game == null) || game.isBeforeFirstMove() || game.isAfterLastMove()) {
                    unitStep = 0;
                } else {
                    handler.postDelayed(this,150);
                }
            }
        };

        /**
         * Direction of the current wind: +1 or -1, or 0 when idle. start ignores calls while it is
         * nonzero, so the touch and key listeners can't start two loops at once.
         */
        int unitStep = 0;
        int counter = 0;
        Handler handler = new Handler();

        public void start(boolean forward) {
            // Guards against a second ACTION_DOWN or key-down arriving while a wind is already
            // running.
            if (unitStep != 0) {
                return;
            }
            unitStep = forward ? 1 : -1;
            counter = 0;
            // Runs the first tick at once; run reschedules the later ticks itself.
            wind.run();
        }

        public void stop() {
            handler.removeCallbacks(wind);
            unitStep = 0;
        }
    }

    private Winder winder = new Winder();
    /**
     * Non-null exactly while auto-play has a next step pending; isAutoPlayActive reads only this.
     */
    private Runnable autoPlayRunnable = null;


    /**
     * Default hooks for speech, handicap, chat, turn and flag-menu actions; subclasses that
     * support these features override them.
     */
    public boolean canSpeak() {
        return false;
    }
    public void speak(String text) {
    }

    private Handler autoPlayHandler = new Handler();
    

    /**
     * Tablet and phone layouts differ in which optional views they hold, such as the slider group,
     * toolbar, wind and close buttons, so lookups of those ids are null-checked.
     */
    protected int getLayout() {
        return 
                Main.isTablet()?
                R.layout.gametablet : R.layout.gamephone;
    }
    
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns true for every event, so the buttons' click listeners never fire. Holding the
        // button winds and releasing it or cancelling stops the wind.
        View.OnTouchListener windingListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (v == findViewById(R.id.backbutton))
                        winder.start(false);
                    if (v == findViewById(R.id.forwardbutton))
                        winder.start(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                    winder.stop();
                }
                return true;
                
            }
        };

        // Lets the D-pad centre key wind like a held touch. Any other key returns false so normal
        // focus navigation still works.
        View.OnKeyListener windingKeyListener = new View.OnKeyListener() {       
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean forward = (v == findViewById(R.id.forwardbutton));                
                if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        winder.start(forward);
                        // Starts key tracking so this key's long-press and release are delivered
                        // as one tracked press.
                        event.startTracking();
                        return true;
                    } else if (event.getAction() == KeyEvent.ACTION_UP) {
                        winder.stop();
                        return true;
                    } else {
                        return false;
                    }
                }
                return false;
          
            }
        };

        Main.calculateScreenSize(this);

        // Screens judged unfit for landscape are locked to portrait before the layout is inflated.
        if (!Main.screenIsFitForLandscape())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        setContentView(getLayout());

        getGameView().setTapListener(new TapListener() {
            public void onTap(Position p,boolean zoomed) {
                onGobanTapped(p,zoomed);
            }
        });

        getGameView().setZoomListener(new Runnable() {
            public void run() {
                updateZoomAndReplayButton();
            }
        });

        getGameView().nrOfMovesToShowCommentMarks = nrOfMovesToShowCommentMarks();

        // Converts 55 dp to pixels, rounding to nearest. For example, density 2.0 gives 110.5,
        // which becomes 110 px.
        int buttonHeight = (int)(55 * getResources().getDisplayMetrics().density + 0.5);

        // Reserves room at the bottom of the board only when this layout has an overlaid toolbar.
        getGameView().setMargin(0, 0, 0, findViewById(R.id.toolbar) == null? 0 : buttonHeight);

        if (!Main.isTablet())  {
            ImageView navigateBackButton = (ImageView)findViewById(R.id.navigatebackbutton);
            navigateBackButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                
                    finish();
                }
            });
        }

        ImageView playButton = (ImageView)findViewById(R.id.playbutton);
        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                replayTapped();
            }
        });



        ImageView zoombutton = (ImageView)findViewById(R.id.zoombutton);
        zoombutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                zoomTapped();
            }
        });
        ImageView chatbutton = (ImageView)findViewById(R.id.chatbutton);
        chatbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                chatTapped();
            }
        });


        ImageView backbutton = (ImageView)findViewById(R.id.backbutton);
        backbutton.setOnTouchListener(windingListener);
        backbutton.setOnKeyListener(windingKeyListener);
        backbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // winding is handled by the touch and key listeners
            }
        });
        ImageView forwardbutton = (ImageView)findViewById(R.id.forwardbutton);
        forwardbutton.setOnTouchListener(windingListener);
        forwardbutton.setOnKeyListener(windingKeyListener);
        forwardbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // winding is handled by the touch and key listeners
            }
        });
        ImageView flagbutton = (ImageView)findViewById(R.id.flagbutton);
        flagbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finishTapped();
            }
        });
        ImageView scorebutton = (ImageView)findViewById(R.id.scorebutton);
        scorebutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showScore();
            }
        });
        ImageView settingsbutton = (ImageView)findViewById(R.id.settingsbutton);
        settingsbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showSettings();
            }
        });

        ImageView windbutton = (ImageView)findViewById(R.id.windbutton);
        if (windbutton != null) {
            windbutton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    flipToolBar();
                }
            });
        }

        ImageView closebutton = (ImageView)findViewById(R.id.closebutton);
        if (closebutton != null) {
            closebutton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    flipToolBar();
                }
            });
        }

        GameSliderView slider = (GameSliderView)findViewById(R.id.slider);
        if (slider != null) {
            slider.setListener(new GameSliderView.IndexListener() {
                // Turns the slider index into a relative wind. For example, at move 10, dragging
                // to 13 winds +3. A placing sound plays only for a single-step drag forward.
                public void indexChanged(int index,boolean wasDragged){
                    if (game == null) {
                        return;
                    }
                    int delta = index - game.getMoveNr(true);
                    if (delta != 0) {
                        goForward(delta,false,wasDragged && delta == 1);
                    }
                    // Refreshes even when the delta is 0, so the slider snaps back to the game's
                    // real index.
                    updateGame(game);
                }
            });
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }


    protected void showResultToolTipIfNeeded() {
        if (game == null) {
            return;
        }
        if (game.isOver()) {
            if (hasShownResultToolTip == true) {
                return;
            }
            // Posted to the view's queue so the tooltip is shown after the current UI work
            // finishes, when the score button can be used as its anchor.
            getGameView().post(new Runnable() {
                public void run() {
                    ImageView scoreButton = (ImageView)findViewById(R.id.scorebutton);
                    ToolTip.show(
                        ScoreFragment.localizedTextForGameResult(GameBaseActivity.this,game,score),
                        GameBaseActivity.this,scoreButton);
                }
            });
            hasShownResultToolTip = true;
        } else {
            hasShownResultToolTip = false;
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Drops the reference to a previously shown score screen, so updateGame stops forwarding
        // updates to it once this screen is in front again.
        scoreFragment = null;
        updateZoomAndReplayButton();

        // Lays the slider out for the current orientation, which may have changed while the
        // activity was paused.
        layoutSlider(getResources().getConfiguration());
        final GameView gameView = getGameView();
        if (gameView != null) {
            gameView.initDimensions();
            updateGame(game);
            gameView.invalidate();
        }
        if (game != null) {
            int lastMoveNr = game.getLastMoveNr(false);
            boolean blackCanChooseHandicap = game.getGameSettings().blackCanChooseHandicap();
            int nrOfStones = game.getGameSettings().getNrOfHandicapStones();
            boolean myTurn = isMyTurn();

            // At move 0 of a game where black may pick the handicap and none is set yet, the score
            // screen opens automatically when it is this player's turn.
            if (lastMoveNr == 0 && blackCanChooseHandicap && myTurn && nrOfStones == 0) {
                showScore();
            }
        }
    }

    GameView getGameView() {
        return (GameView)findViewById(R.id.gameview);
    }

    public void chooseHandicap(int nrOfStones) {
    }
    
    public void onPause() {
        GameView gameView = getGameView();
        if (gameView != null) {
            // Clears tentative ghost stones so they don't survive a pause.
            gameView.setGhostStones(null,0);
        }
        super.onPause();
        // Cancels a pending auto zoom-out and any auto-play step, so no timer fires while the
        // activity is paused.
        autoZoomOutHandler.removeCallbacks(zoomOutRunnable);
        stopAutoPlay();
    }

    public void onBackPressed() {
        GameView gameView = getGameView();
        // When zoomed in, Back first zooms out; only from the whole-board view does it leave the
        // screen.
        if (gameView == null || gameView.getTotalView()) {
            super.onBackPressed();
            return;
        }
        zoomTapped();
    }

    protected void dismissScore() {
        if (scoreFragment != null) {
            // The score fragment is shown inside its own activity, so closing it means finishing
            // that activity.
            scoreFragment.getActivity().finish();
        }
        scoreFragment = null;
    }
    private ScoreFragment scoreFragment = null;

    protected void showScore(){
        DialogFragmentActivity.startActivityWithFragment(
            scoreFragment = new ScoreFragment(this, game, score),
            this);
    }

    protected void showSettings(){
        DialogFragmentActivity.startActivityWithFragment(
            new PreferencesFragment(this),
            this);
    }

    private boolean layoutSlider(Configuration config) {
        // 1 and 0 match LinearLayout's VERTICAL and HORIZONTAL constants, so a landscape screen
        // gets a vertical strip, which is passed straight to setOrientation below.
        final int newOrientation = config.orientation == Configuration.ORIENTATION_LANDSCAPE ? 1 : 0;

        LinearLayout ll = (LinearLayout)findViewById(R.id.slidergroup);
        if (ll == null) {
            return false;
        }

        // Returns false when nothing changed. onConfigurationChanged uses the result to skip an
        // extra updateGame.
        if (newOrientation == sliderOrientation)  {
            return false;
        }

        float d = getResources().getDisplayMetrics().density;
        // 44 dp for the strip's thickness and 4 dp for its margin, both rounded to pixels. At
        // density 1.5 this gives 66 px and 6 px.
        int buttonSize = (int)(44 * d + 0.5);
        int margin     = (int)(4  * d + 0.5);

        sliderOrientation = newOrientation;

        ll.setOrientation(newOrientation);

        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        layout.setMargins(margin,margin,margin,margin);

        ImageView backbutton = (ImageView)findViewById(R.id.backbutton);
        ImageView forwardbutton = (ImageView)findViewById(R.id.forwardbutton);
        View gameView = findViewById(R.id.gameview);
        View slider   = findViewById(R.id.slider);

        // vertical slider in landscape
        if (sliderOrientation == 1) {
            // The strip runs down the right edge, from under the title bar to the bottom, and the
            // board gives up buttonSize at its top. The arrows and focus order are turned to match
            // the vertical direction.
            layout.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layout.addRule(RelativeLayout.BELOW,R.id.gametitlebar);
            layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            getGameView().setMargin(0, buttonSize, 0, 0);

            backbutton.setImageResource(R.drawable.up);
            forwardbutton.setImageResource(R.drawable.down);

            gameView.setNextFocusRightId(R.id.slider);
            slider.setNextFocusLeftId(R.id.gameview);
            findViewById(R.id.scorebutton).setNextFocusDownId(R.id.gameview);
        } else {
            // Portrait places the strip along the bottom edge, takes room from the board's bottom
            // margin, and uses left and right arrows.
            layout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            getGameView().setMargin(0, 0, 0, buttonSize);

            backbutton.setImageResource(R.drawable.left);
            forwardbutton.setImageResource(R.drawable.right);

            gameView.setNextFocusDownId(R.id.slider);
            slider.setNextFocusUpId(R.id.gameview);
        }

        ll.setLayoutParams(layout);
        return true;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (layoutSlider(newConfig) == true) {
            if (game != null) {
                updateGame(game);
            }
        }

        super.onConfigurationChanged(newConfig);
    }
 
    protected boolean isReplayEnabled() {
        return true;
    }
    protected boolean isZoomEnabled() {
        return false;
    }


    protected void replayTapped() {
        // The replay button cycles through three actions, matching the icons set in
        // updateZoomAndReplayButton: rewind at the end of the game, pause while auto-play runs,
        // and otherwise start auto-play with a sound.
        if (game != null && game.isAfterLastMove()) {
            game.WindToBegin();
            updateGame(game);
        } else if (isAutoPlayActive()) {
            stopAutoPlay();
            updateGame(game);
        } else {
            // autoAdvanceMove set to true makes goForward schedule the next step, which starts the
            // auto-play chain.
            goForward(1,true,true);
        }
    }

    protected void zoomTapped() {
        if (getGameView().getTotalView()) {
            Position centerPos = new Position(0,0);
            if (game == null) return;
            // With no current move, it zooms on the middle of the board. For example, with 19
            // columns the row becomes 9.
            if (game.getCurrentMove(centerPos) == false) {
                centerPos.row    = game.getGameSettings().getColumns() / 2;
                centerPos.column = game.getGameSettings().getRows()    / 2;
            }
            zoomOn(centerPos,true);
        } else {
            zoomOut(true);
        }
    }

    public boolean isChatEnabled() {
        return false;
    }

    public String infoTextForChatView() {
        return "";
    }

    public boolean canSaveCopyToArchive() {
        return game != null;
    }
    public String attachmentFileName() {
        return "";
    }
    public void goToPlayerDetails(int color) {
        if (game == null) return;
        GameSettings gameSettings = game.gameSettings;
        // Colour 1 selects black; any other value selects white.
        String playerID = (color == 1? gameSettings.getBlackPlayer() : gameSettings.getWhitePlayer()).getID();
        Main.getDispatcher().goToPlayer(playerID,false);
    }

    protected void chatTapped() {
        if (isChatEnabled() == false) return;

        // Acts as a toggle: tapping again while the chat is open closes it.
        if (chatView != null) {
            hideChat();
            return;
        }

        // show chat view
        for (View bubble : chatBubbles) {
            bubble.setVisibility(View.INVISIBLE);
        }

        int color = 0;
        if (game != null) {
            GameSettings gameSettings = game.getGameSettings();
            // The chat view gets 1 if this user plays black, -1 if white, or 0 otherwise. If both
            // IDs match, the later white check wins.
            if (gameSettings.getBlackPlayer().getID().equals(Main.getMainServer().getMyID()))   color = 1;
            if (gameSettings.getWhitePlayer().getID().equals(Main.getMainServer().getMyID()))   color = -1;
        }

        chatView = new ChatView(this,color);
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ViewGroup    gameViewParent  = (ViewGroup)findViewById(R.id.gameviewparent);
        gameViewParent.addView(chatView, layout);

        View toolbar = findViewById(R.id.toolbar);
        // Hides the controls that would sit on top of the chat; hideChat restores each of them.
        if (toolbar != null) toolbar.setVisibility(View.INVISIBLE);

        View sliderGroup = findViewById(R.id.slidergroup);
        if (sliderGroup != null) sliderGroup.setVisibility(View.GONE);

        View scoreButton = findViewById(R.id.scorebutton);
        scoreButton.setVisibility(View.INVISIBLE);

        chatView.updateGame(game);

        Button done = (Button)chatView.findViewById(R.id.donebutton);
        done.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideChat();
            }
        });
    }

    private void hideChat() {
        View toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
        }
        View scorebutton = findViewById(R.id.scorebutton);
        scorebutton.setVisibility(View.VISIBLE);

        View slidergroup = findViewById(R.id.slidergroup);
        if (slidergroup != null) slidergroup.setVisibility(View.VISIBLE);

        ViewGroup gameviewparent = (ViewGroup)findViewById(R.id.gameviewparent);
        gameviewparent.removeView(chatView);

        // The keyboard is hidden using the chat view's window token, so this must happen before
        // the reference is cleared.
        if (chatView == null) return;
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(chatView.getWindowToken(), 0);
        chatView = null;
    }

    protected void flipToolBar() {
        View normal  = findViewById(R.id.normal);
        View winding = findViewById(R.id.winding);
        View toolbar = findViewById(R.id.toolbar);
        // Needs all three views; layouts without the alternate toolbar ignore the wind and close
        // buttons.
        if (normal == null) return;
        if (winding == null) return;
        if (toolbar == null) return;

        if (normal.getVisibility() == View.GONE) {
            normal.setVisibility(View.VISIBLE);
            winding.setVisibility(View.GONE);
        } else {
            normal.setVisibility(View.GONE);
            winding.setVisibility(View.VISIBLE);
        }
    }

    public boolean isMyTurn() {
        return false;
    }

    public boolean canIResign() {
        return false;
    }
    public void onResignTapped() {
    }
    public void onDoneTapped() {
    }
    public void onRecountTapped() {
    }
    public void onPassTapped() {
    }
    public void onAddTimeTapped() {
    }
    public void onReportTapped() {
    }
        
    public boolean canReport() {
        return false;
    }

    protected void finishTapped() {
        // Menu item ids 1 to 6 map to the handlers in the switch below. While scoring, the menu
        // offers done and restart counting. Otherwise pass appears only on this player's turn, and
        // resign always appears.
        PopupMenu menu = new PopupMenu(this,findViewById(R.id.flagbutton));
        if (game != null && game.isScoring()) {
            menu.getMenu().add(0,1,0,R.string.scoring_done);
            menu.getMenu().add(0,2,0,R.string.restart_counting);
        } else {
            if (isMyTurn()) menu.getMenu().add(0,3,0,R.string.pass);
            menu.getMenu().add(0,4,0,R.string.resign);
        }

        if (canReport()) {
            menu.getMenu().add(0,5,0,R.string.report);
            menu.getMenu().add(0,6,0,R.string.add_time);
        }

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case 1: onDoneTapped();
                    break;
                case 2: onRecountTapped();
                    break;
                case 3: onPassTapped();
                    break;
                case 4: onResignTapped();
                    break;
                case 5: onReportTapped();
                    break;
                case 6: onAddTimeTapped();
                    break;
                }
                // Returns false after dispatching to the handler.
                return false;
            }
        });

        menu.show();


    }

    public int nrOfMovesToShowCommentMarks() {
        return 0;
    }

    public boolean isOpponentJapanese() {
        return false;
    }

    /**
     * Picks the flag icon from the game state. Game over gives flag_5. During scoring, no player
     * done gives flag_3 and one or both done gives flag_4. Otherwise the pass count decides: 1
     * gives flag_1, 2 gives flag_2, and 0 or 3 or more give the plain flag.
     */
    public int getResourceForFinishButton() {
        if (game == null) return R.drawable.flag;

        if (game.isOver())
            return R.drawable.flag_5;

        if (game.isScoring()) {
            int nrDone = 0;
            if (game.isBlackDoneScoring()) ++nrDone;
            if (game.isWhiteDoneScoring()) ++nrDone;
            if (nrDone == 0) return R.drawable.flag_3;
            return R.drawable.flag_4;
        }

        int count = game.getPassCount();
        if (count != 1) {
            return count != 2 ? R.drawable.flag : R.drawable.flag_2;
        } else {
            return R.drawable.flag_1;
        }

    }

    /**
     * Set when zoomOn plays a pick-up sound. zoomOut plays a put-back sound only while it is set,
     * and updateGame clears it once a stone is placed.
     */
    protected boolean stoneInHand = false;
    
    protected void updateGame(Game newGame) {
        
        // A different Game object resets both trackers, so the new game's moves and quotes are
        // judged from scratch. Passing null clears the game and skips the whole refresh.
        if (newGame == null || newGame.samePointer(game) == false) {
            lastMoveNr = -1;
            lastQuoteNr = -1;
            game = newGame;
            if (game == null) return;
        }
        GameView gameView = getGameView();
        if (game == null) {
            // do nothing
        } else {
            int  newMoveNr  = game.getLastMoveNr(false);
            // Ghost stones belong to the position they were drawn for, so they are cleared
            // whenever the last move number changes.
            if (newMoveNr != lastMoveNr) {

                if (gameView != null) {
                    gameView.setGhostStones(null, 0);
                }
            }
            
            Position playPoint = new Position(0,0);
            boolean isPlayMove = game.isLastMovePlayMove(playPoint);

            // The placing sound plays only when exactly one new move has appeared and it is a play
            // move, not a pass. It is skipped during auto-play because goForward already plays a
            // sound for each step. Example: lastMoveNr 41 and newMoveNr 42 sound, but 41 to 44
            // does not.
            if (newMoveNr == lastMoveNr + 1 && isPlayMove && isAutoPlayActive() == false) {
                int[] place =  { R.raw.place1, R.raw.place2, R.raw.place3 };
                int nr = random.nextInt(3);
                SoundManager.playSound(place[nr], true);
                stoneInHand = false;
            }

            lastMoveNr = newMoveNr;

        }

        if (chatView != null) {
            chatView.updateGame(game);
            // With the chat open, every quote counts as seen, so closing the chat doesn't replay
            // old quotes as bubbles.
            lastQuoteNr = game.getConversation().getNrOfQuotes() - 1;
        } else {
            
            // Only the newest unseen quote gets a bubble. For example, with lastQuoteNr 2 and 5
            // quotes, lastQuoteNr becomes 4 and quotes 3 is never shown as a bubble. Quotes from
            // the black player's ID go on the right.
            if (game.getConversation().getNrOfQuotes() > lastQuoteNr + 1) {
                lastQuoteNr = game.getConversation().getNrOfQuotes() - 1;
                View bubble = ChatView.makeBubble(this,game,lastQuoteNr);
                presentBubble(bubble,game.getGameSettings().getBlackPlayer().getID().equals(game.getConversation().getQuoteSource(lastQuoteNr)));
                SoundManager.playSound(R.raw.whistledown, false);
            }
        }
        
        // A score is computed only when the turn is 0 or the game was won on points; otherwise it
        // stays null for the views below.
        if (game == null || (game.getTurn() != 0 && game.isWonOnPoints() == false)) {
            score =  null;
        } else {
             score =  new ScoreCount(game);
        }
        
        // Shows the dead-stone explanation only once, using message id 1 in Preferences, and only
        // when this player must act at the end of a game in scoring.
        if (game != null && Preferences.isMessageShown(1) == false && game.isScoring() && isMyTurn() && game.isAfterLastMove()) {
            new AlertDialog.Builder(this)
                .setTitle(R.string.remove_dead_stones)
                .setMessage(R.string.remove_dead_stones_message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, null).show();
            Preferences.setMessageShown(1);
        }

        showResultToolTipIfNeeded();

        if (scoreFragment != null) {
            scoreFragment.updateGame(game, score);
        }

        // Called without a null check, so every layout used with this class must contain the game
        // view.
        gameView.setGameAndScore(game,score);
        
       
        if (Main.isTablet()) {
            View titlebar = findViewById(R.id.gametitlebar);
            if (titlebar != null) {
                titlebar.setBackgroundResource(
                        Preferences.getBackgroundStyle() == 0?
                               R.drawable.ribbonpattern : R.drawable.titlebar);
            }
        }

        
        boolean hasGame = game != null;

        updateZoomAndReplayButton();

        setButtonEnabled(R.id.chatbutton, isChatEnabled());

        setButtonEnabled(R.id.backbutton, hasGame && !game.isBeforeFirstMove());
        setButtonEnabled(R.id.forwardbutton, hasGame && !game.isAfterLastMove());

        // setButtonEnabled returns the button, which allows the flag icon to be set in the same
        // statement.
        setButtonEnabled(R.id.flagbutton, canIResign()).setImageResource(getResourceForFinishButton());

        GameSliderView slider = (GameSliderView)findViewById(R.id.slider);
        if (slider  != null) {
            if (game == null) {
                // Without a game the slider shows index 0 of a fixed total of 200.
                slider.setIndexAndTotal(0,200);
            } else {
                slider.setIndexAndTotal(game.getMoveNr(true),game.getLastMoveNr(true));
            }
        }

        ImageView windbutton = (ImageView)findViewById(R.id.windbutton);
        if (windbutton != null) {
            windbutton.setImageResource(hasGame && game.isAfterLastMove()? R.drawable.backward_noforward : R.drawable.backward_forward);
        }

        ((TitleView)findViewById(R.id.title)).setGameAndScore(game, score);
    }

    private void updateZoomAndReplayButton() {
        boolean zoomEnabled    = isZoomEnabled();
        // Zoom takes priority: when zoom is enabled the replay button is hidden, and when both are
        // disabled neither button shows.
        boolean replayEnabled  = isReplayEnabled() && !zoomEnabled;

        ImageView zoombutton    = (ImageView)findViewById(R.id.zoombutton);
        ImageView playbutton    = (ImageView)findViewById(R.id.playbutton);

        zoombutton.setVisibility(zoomEnabled ? View.VISIBLE : View.GONE);
        playbutton.setVisibility(replayEnabled ? View.VISIBLE : View.GONE);

        if (replayEnabled == false) {
            // The zoom icon shows the action a tap will take: zoom in from the whole-board view,
            // or zoom out when zoomed.
            if (getGameView().getTotalView()) {
                zoombutton.setImageResource(R.drawable.zoom_in);
            } else {
                zoombutton.setImageResource(R.drawable.zoom_out);
            }
        } else {
            if (game != null && game.isAfterLastMove()) {
                playbutton.setImageResource(R.drawable.rewind);
            } else {
                if (isAutoPlayActive()) {
                    playbutton.setImageResource(R.drawable.pause);
                } else {
                    playbutton.setImageResource(R.drawable.play);
                }
            }
        }
    }

    private ImageView setButtonEnabled(int id, boolean enabled) {
        ImageView button = (ImageView)findViewById(id);
        button.setEnabled(enabled);
        // Disabled buttons are drawn at alpha 0x7f, about half of the full 0xff.
        button.getDrawable().setAlpha(enabled ? 0xff : 0x7f);
        return button;
    }

    protected void zoomOn(Position p, boolean animated) {
        getGameView().zoomOnAnimated(p);
        // Zooming in on your own turn outside scoring counts as picking up a stone, which plays a
        // random pick-up sound and sets stoneInHand.
        if (isMyTurn() && game != null && game.isScoring() == false) {
            int[] pick = { 
               R.raw.pickup1, R.raw.pickup2, R.raw.pickup3, R.raw.pickup4, R.raw.pickup5 };
            int nr = random.nextInt(5);
            SoundManager.playSound(pick[nr], false);
            stoneInHand = true;
        }
    }
    protected void zoomOut(boolean animated) {
        getGameView().zoomOut(animated);
        // Plays a put-back sound only if a picked-up stone was never placed.
        if (stoneInHand) {
            int[] pick = { 
               R.raw.putback1, R.raw.putback2 };
            int nr = random.nextInt(2);
            SoundManager.playSound(pick[nr], false);
            stoneInHand = false;
        }
    }

    protected void zoomOutDelayed() {
        if (getGameView().getTotalView()) {
            return;
        }
        // Removing the callback before posting restarts the 400 ms delay, so repeated calls leave
        // only one zoom-out pending.
        autoZoomOutHandler.removeCallbacks(zoomOutRunnable);
        autoZoomOutHandler.postDelayed(zoomOutRunnable, 400);
    }

    protected boolean checkCommentTap(Position p, boolean zoomed) {
        // When zoom is enabled, only taps on the zoomed board count, matching onGobanTapped, where
        // an unzoomed tap zooms in.
        if (zoomed == false && isZoomEnabled()) {
            return false;
        }

        if (game == null) {
            return false;
        }
        int max = game.getNrOfMovesWithCommentedVariations(nrOfMovesToShowCommentMarks());

        if (max == 0) {
            return false;
        }

        int moveNr = -1;
        // Squared distance limit: zoomed taps must hit the point exactly (0 < 1). Unzoomed taps
        // accept up to 7, so an offset of (2,1), which is 5, matches but (2,2), which is 8, does
        // not.
        int dist   = zoomed ? 1 : 8;

        for (int i = 0;i < max;++i) {
            Position m = new Position(0,0);
            int moveNrWithCommentedVariation = game.getMoveNrWithCommentedVariation(nrOfMovesToShowCommentMarks(),i);

            if (game.isMovePlayMove(moveNrWithCommentedVariation,m)) {
                int dc = m.column - p.column;
                int dr = m.row    - p.row;
                int newDist = dc * dc + dr * dr;

                // The nearest marked move wins; on a tie the one found first is kept.
                if (newDist < dist) {
                    moveNr = moveNrWithCommentedVariation;
                    dist   = newDist;
                }
            }
        }

        if (moveNr >= 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String commentator = game.getCommentedVariation(moveNr,0).getGameSettings().getCommentator();
            builder.setTitle(commentator.equals("")?
                getString(R.string.commentary) :
                String.format(getString(R.string.commentary_from_s),commentator));

            int nrVariations = game.getNrOfCommentedVariationsAtMove(moveNr);
            builder.setMessage(nrVariations == 1 ?
                getString(R.string.one_variation) :
                String.format(getString(R.string.n_variations),nrVariations));
            builder.setPositiveButton(R.string.show_commentary,
                new ChatView.ShowVariationListener(game,moveNr,0,this));

            builder.setNegativeButton(R.string.cancel,null);

            builder.show();
            return true;
        }

        return false;
    }

    protected void onGobanTapped(Position p, boolean zoomed) {
        // An unzoomed tap only zooms in. Stone details are offered after zooming, or directly when
        // zoom is disabled.
        if (zoomed == false && isZoomEnabled()) {
            zoomOn(p,true);
        } else if (game != null && game.getGoban().hasStone(p)) {

            // Stored in a field so the dialog's button callback can read it after this method
            // returns.
            lastTappedMoveNr = game.getMoveNrOfStone(p);
            
            // Ignored when the stone has no move number, or when it is already the current move.
            if (lastTappedMoveNr < 0 || lastTappedMoveNr == game.getMoveNr(false)) {
                // ignore tap
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(descriptionForStone(p));
                builder.setPositiveButton(R.string.go_back,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d,int n) {
                        // Winds by the difference from the current move. For example, tapping move
                        // 12 while at move 30 winds -18.
                        game.Wind(lastTappedMoveNr - game.getMoveNr(false),false);
                        updateGame(game);
                    } 
                });
                builder.setNegativeButton(R.string.cancel,null);
                builder.show();
            }
        }
    }

    public String descriptionForStone(Position p) {
        // board coordinates skip the letter I
        char col = (char)('A' + p.column);
        // Example: column 8 gives 'I', which becomes 'J'; column 3 at row 15 reads D16.
        if (col >= 'I') col = (char)(col + 1);

        int moveNr = game.getMoveNrOfStone(p);
        if (moveNr >= 0) {
            // Goban state 1 is formatted as a black move, any other state as white.
            if (game.getGoban().getState(p) == 1) {
                return String.format(getString(R.string.move_black),moveNr,col, p.row + 1);
            } else {
                return String.format(getString(R.string.move_white),moveNr,col, p.row + 1);
            }
        }
        // Stones without a move number get the coordinate only.
        return String.format("%c%d",col, p.row + 1);
    }
    
    private void presentBubble(final View bubble,boolean onRightSide) {
        final ViewGroup v = (ViewGroup)findViewById(R.id.gameviewparent);

        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Quotes from the black player go on the right edge; the rest use the parent's default
        // top-left position.
        if (onRightSide) layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        v.addView(bubble,layout);
        v.bringChildToFront(bubble);

        chatBubbles.add(bubble);

        // Waits 3 s, then slides the bubble up 100 px over 1.5 s.
        Animation animation = new TranslateAnimation(0,0,0,-100);
        animation.setDuration(1500);
        animation.setStartOffset(3000);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                ViewGroup v = (ViewGroup)findViewById(R.id.gameviewparent);
                // Takes the oldest bubble rather than the one that ended. Since all bubbles share
                // the same timing, the oldest is the one that ends first.
                View bubble = chatBubbles.get(0);
                // A TranslateAnimation doesn't move the view itself, so the bubble would reappear
                // at its start position unless it is hidden.
                bubble.setVisibility(View.INVISIBLE);
                chatBubbles.remove(bubble);
                toDelete.add(bubble);
                
                // Detaches finished bubbles in one batch, only once none are animating and the
                // chat view is not on the same parent.
                if (chatBubbles.isEmpty() && chatView == null) {
                    for (View x : toDelete)
                        v.removeView(x);
                    toDelete.clear();
                }
            }
            public void onAnimationRepeat(Animation animation) {
            }
            public void onAnimationStart(Animation animation) {
            }
        });

        bubble.startAnimation(animation);
    }

    public Document getDocument() {
        return null;
    }

    public void saveCopyToArchive(boolean doOpen) {
        // Requires a non-null game. An empty title is replaced by attachmentFileName and a missing
        // date by the current time before the Document is built.
        GameSettings settings = game.getGameSettings();
        if (settings.getTitle().equals("")) {
            settings.setTitle(attachmentFileName());
        }
        if (settings.getDate() == null) {
            settings.setDate(new Date());
        }
        Document document = new Document(game,true);

        // Leaves this screen and opens the new document only when doOpen is true.
        if (doOpen) {
            finish();
            Main.getDispatcher().goToDocument(document);
        }
    }

    public void goForward(int nrOfSteps,boolean autoAdvanceMove,boolean withSound) {
        // Any manual wind cancels pending auto-play. When auto-play calls this method, it cancels
        // its own finished step before scheduling the next one.
        stopAutoPlay();

        if (game == null) return;

        // Saved so the sound plays only if the wind actually moved, for example not when already
        // at the last move.
        int    turnBefore   = game.getMoveNr(true);


        game.Wind(nrOfSteps,true);

        // Auto-play ends at the last move. With the runnable already cleared, the replay button
        // switches to rewind.
        if (game.isAfterLastMove()) {
            autoAdvanceMove = false;
        }

        Position pos = new Position(0,0);
        if (withSound && nrOfSteps == 1 && game.getCurrentMove(pos) && turnBefore != game.getMoveNr(true)) {
            int[] place =  { R.raw.place1, R.raw.place2, R.raw.place3 };
            int nr = random.nextInt(3);
            SoundManager.playSound(place[nr], false);
        }

        if (autoAdvanceMove) {
            autoPlayRunnable = new Runnable() {
                public void run() {
                    goForward(1,true,true);   
                }
            };
            // The replay interval is in seconds. For example, 1.5 gives a 1500 ms delay before the
            // next step.
            autoPlayHandler.postDelayed(autoPlayRunnable, (long)(1000 * Preferences.getReplayInterval()));
        } 

        updateGame(game);
    }

    private boolean isAutoPlayActive() {
        return autoPlayRunnable != null;
    }
    private void stopAutoPlay() {
        if (autoPlayRunnable != null) {
            autoPlayHandler.removeCallbacks(autoPlayRunnable);
        }
        autoPlayRunnable = null;
    }

    @Override public boolean onKeyDown(int keyCode,KeyEvent event) {
        // Back closes an open chat before any other Back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && chatView != null) {
            hideChat();
            return true;
        }
        return super.onKeyDown(keyCode,event);
    }
}
