/*
 * Robolectric tests of the archive grid, record creation and the record screen, run against a
 * closed port so no server answers. Each test starts Main through AppTest and reaches screens by
 * item and button clicks. AppTest.started picks up each activity that Main or a screen asks for.
 * The board is driven by taps, the flag menu and the winder buttons. After each step the main
 * looper is pumped so posted work lands before the next assert. The helpers below hold the shared
 * steps: opening the archive, reading a point, answering a dialog, picking a flag item and winding
 * one move.
 */
package be.teltadex.tetsuki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Jobs 12 and 13: the archive grid, new records and the record screen, offline. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {
    /**
     * Clicks the archive row of the home list and pumps so the content swap runs; the grid can
     * only be found after that, under the shared list id.
     */
    static GridView openArchive(Main main) {
        ListView home = main.findViewById(R.id.homelist);
        home.performItemClick(null, HomeFragment.ARCHIVE, HomeFragment.ARCHIVE);
        AppTest.pump(500);
        return main.findViewById(R.id.list);
    }

    /**
     * Reads one point of the current board; in these asserts 1 is a black stone, -1 a white one
     * and 0 an empty point, e.g. the two handicap stones sum to 2.
     */
    static int state(Game g, int row, int column) {
        return g.getGoban().getState(new Position(row, column));
    }

    /** Checks the title of the dialog on show and presses one of its buttons. */
    static void answer(int title, int button) {
        // Takes the newest alert dialog, so it must be called right after the action that opened
        // it.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(d.getContext().getString(title), shadowOf(d).getTitle().toString());
        d.getButton(button).performClick();
        AppTest.pump(250);
    }

    /** Picks an item of the flag button's menu: 1 done, 3 pass, 4 resign. */
    static void flag(GameRecordActivity r, int item) {
        r.findViewById(R.id.flagbutton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup is not clicked on screen; its listener is called directly with the chosen
        // item, as a tap on that item would do.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        AppTest.pump(250);
    }

    /** A short press of the back or forward button. */
    static void wind(GameRecordActivity r, int button) {
        View b = r.findViewById(button);
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at (1, 1), inside the button, make the short press; the
        // pump lets the step land before the next assert.
        b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        b.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        AppTest.pump(250);
    }

    @Test
    public void newRecordIsPlayedEditedAndSavedOnLeaving() throws Exception {
        Main main = AppTest.startMain(AppTest.CLOSED_PORT);
        GridView grid = openArchive(main);
        // The add button makes Main ask for a form activity; started() catches that intent and
        // builds it.
        main.findViewById(R.id.archive_add).performClick();
        ActivityController<DialogFragmentActivity> form = AppTest.started(AppTest.controller, DialogFragmentActivity.class);
        DialogFragmentActivity f = form.get();
        ListView rows = f.findViewById(R.id.list);
        // Row 0 opens the title editor; rows 2 and 3 then show the board wheel and the handicap
        // and komi wheels, each set by item index.
        rows.performItemClick(null, 0, 0);
        AppTest.pump(250);
        ((EditText) f.findViewById(R.id.edit)).setText("Corner fight");
        f.findViewById(R.id.ok).performClick();
        AppTest.pump(250);
        rows.performItemClick(null, 2, 2);
        ((WheelView) f.findViewById(R.id.boardwheel)).setCurrentItem(0); // 9x9
        rows.performItemClick(null, 3, 3);
        ((WheelView) f.findViewById(R.id.handicapwheel)).setCurrentItem(1); // 2 stones
        ((WheelView) f.findViewById(R.id.komiwheel)).setCurrentItem(16); // half a point
        // Saving finishes the form; back() then destroys it and resumes Main, whose grid now shows
        // the one new record.
        f.findViewById(R.id.savebutton).performClick();
        assertTrue(f.isFinishing());
        AppTest.back(form, AppTest.controller);
        assertEquals(1, grid.getAdapter().getCount());

        // Clicking the record makes Main ask for the record screen.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        AppTest.pump(250);
        ActivityController<GameRecordActivity> screen = AppTest.started(AppTest.controller, GameRecordActivity.class);
        GameRecordActivity r = screen.get();
        Game g = r.game;
        assertEquals("Corner fight", ((TextView) r.findViewById(R.id.gametitle)).getText().toString());
        assertEquals(9, g.getGoban().getNrOfRows());
        assertEquals(0.5f, g.getGameSettings().getKomi(), 0);
        assertEquals(2, state(g, 2, 2) + state(g, 6, 6));
        // With two handicap stones White moves first, so the first tap below, at (0, 0), is
        // White's.
        assertEquals(Game.WhitesTurn, g.getTurn());

        // Black's fourth stone captures the white one in the corner; a tap on it offers its deletion.
        for (int[] m : new int[][] {{0, 0}, {0, 1}, {4, 4}, {1, 0}})
            AppTest.tap(r, m[0], m[1]);
        // Trace: White (0,0), Black (0,1), White (4,4), Black (1,0); Black's last stone takes the
        // corner stone's final liberty, so the point empties and Black holds one prisoner.
        assertEquals(0, state(g, 0, 0));
        assertEquals(1, g.getBlackPrisoners());
        // Tapping the last stone again brings the delete dialog; yes undoes the capture, leaving
        // three moves and the white stone back in the corner.
        AppTest.tap(r, 1, 0);
        answer(R.string.delete_last_move, DialogInterface.BUTTON_POSITIVE);
        assertEquals(-1, state(g, 0, 0));
        assertEquals(0, g.getBlackPrisoners());
        assertEquals(3, g.getLastMoveNr(true));

        // A stone played one move back starts a variation.
        r.findViewById(R.id.windbutton).performClick();
        wind(r, R.id.backbutton);
        assertEquals(2, g.getMoveNr(true));
        // White now plays (5,5) instead; confirming the variation shows it on the board and takes
        // (4,4) off, and one step back then finds two next moves.
        AppTest.tap(r, 5, 5);
        answer(R.string.make_variation, DialogInterface.BUTTON_POSITIVE);
        assertEquals(-1, state(g, 5, 5));
        assertEquals(0, state(g, 4, 4));
        wind(r, R.id.backbutton);
        assertEquals(2, g.getNrOfNextMoves());
        // Forward follows the new line to its end.
        wind(r, R.id.forwardbutton);
        assertTrue(g.isAfterLastMove());
        r.findViewById(R.id.closebutton).performClick();

        // Black passes, counted as one pass, then White resigns, so the game ends as a Black win
        // and the toast names Black.
        flag(r, 3);
        assertEquals(1, g.getPassCount());
        flag(r, 4);
        assertEquals(Game.BlackWon, g.getTurn());
        assertEquals(r.getString(R.string.s_won_by_resignation, r.getString(R.string.black)),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tooltiptext)).getText().toString());

        // Leaving saves the record; the file holds both lines and the thumbnail the main line.
        r.findViewById(R.id.navigatebackbutton).performClick();
        AppTest.back(screen, AppTest.controller);
        // Loaded fresh from disk, the game sits at the main line's end with White on (4,4); one
        // step back shows both saved continuations.
        Game saved = new SGFLoader().newGame(new File(main.getDir("Archive", 0), "Corner fight.sgf").getPath());
        assertEquals(-1, state(saved, 4, 4));
        saved.Wind(-1, true);
        assertEquals(2, saved.getNrOfNextMoves());
        // The thumbnail board follows the main line: (4,4) is white and the variation's (5,5) is
        // empty.
        Goban thumbnail = ((DocumentThumbnail) grid.getChildAt(0).findViewById(R.id.thumbnail)).board;
        assertEquals(-1, thumbnail.getState(new Position(4, 4)));
        assertEquals(0, thumbnail.getState(new Position(5, 5)));
    }

    @Test
    public void recordIsScoredThenReplayedInViewMode() {
        // No archive step here: the game is built in code and handed to the dispatcher, which asks
        // for the record screen.
        AppTest.startMain(AppTest.CLOSED_PORT);
        GameSettings settings = new GameSettings();
        settings.setSize(9);
        settings.setKomi(6.5f);
        Game game = new Game(settings);
        // Black (4,4), White (6,6), Black (5,6) on 9x9 with 6.5 komi, as the later asserts on
        // these points show.
        for (int[] m : new int[][] {{4, 4}, {6, 6}, {5, 6}})
            game.play(new Position(m[0], m[1]), true, true);
        Main.getDispatcher().goToDocument(new Document(game, true));
        AppTest.pump(250);
        ActivityController<GameRecordActivity> screen = AppTest.started(AppTest.controller, GameRecordActivity.class);
        GameRecordActivity r = screen.get();
        Game g = r.game;

        // Two passes start the count: the white stone is marked dead and one point made dame.
        flag(r, 3);
        // The second pass starts counting; confirming the dialog lets taps mark dead stones.
        // Tapping the white stone removes it as Black's prisoner, and tapping (0, 0) marks that
        // point, which the score board then reads as 4.
        flag(r, 3);
        answer(R.string.remove_dead_stones, DialogInterface.BUTTON_POSITIVE);
        AppTest.tap(r, 6, 6);
        assertEquals(0, state(g, 6, 6));
        assertEquals(1, g.getBlackPrisoners());
        AppTest.tap(r, 0, 0);
        assertEquals(4, r.score.getState(new Position(0, 0)));
        // Done ends the count and asks for the score form. The asserted totals fit this trace: 81
        // points less Black's two stones and the marked point leave 78, plus one prisoner makes
        // 79. White has only the 6½ komi, and 79 − 6½ = 72½, for which the message takes 72.
        flag(r, 1);
        assertEquals(Game.BlackWon, g.getTurn());
        ActivityController<DialogFragmentActivity> score = AppTest.started(screen, DialogFragmentActivity.class);
        DialogFragmentActivity s = score.get();
        assertEquals(r.getString(R.string.s_won_by_n_half_points, r.getString(R.string.black), 72),
                ((TextView) s.findViewById(R.id.info)).getText().toString());
        assertEquals("1", ((TextView) s.findViewById(R.id.capturedblack)).getText().toString());
        assertEquals("79", ((TextView) s.findViewById(R.id.totalblack)).getText().toString());
        assertEquals("6½", ((TextView) s.findViewById(R.id.totalwhite)).getText().toString());

        // View mode: replay with the play button, a tap, the winder, the slider and auto play.
        s.findViewById(R.id.view_button).performClick();
        assertTrue(r.getDocument().getReadOnly());
        AppTest.back(score, screen);
        // The zoom animation is ended by settle before the play button's visibility is checked.
        r.findViewById(R.id.zoombutton).performClick();
        AppTest.settle(r.getGameView());
        View play = r.findViewById(R.id.playbutton);
        assertEquals(View.VISIBLE, play.getVisibility());
        // The first press of play rewinds to move 0.
        play.performClick();
        assertEquals(0, g.getMoveNr(true));
        // The first tap in view mode only shows a help dialog; the second plays the next move,
        // Black's (4,4).
        AppTest.tap(r, 4, 4);
        answer(R.string.view_mode_help_title, DialogInterface.BUTTON_POSITIVE);
        AppTest.tap(r, 4, 4);
        assertEquals(1, state(g, 4, 4));
        r.findViewById(R.id.windbutton).performClick();
        // Forward brings back White's (6,6).
        wind(r, R.id.forwardbutton);
        assertEquals(-1, state(g, 6, 6));
        GameSliderView slider = r.findViewById(R.id.slider);
        // The slider is dragged from the point of index 2 to that of index 1, offset into window
        // coordinates, which rewinds to move 1 and empties (6,6).
        Point from = slider.pointForIndex(2), to = slider.pointForIndex(1);
        int[] at = new int[2];
        slider.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + from.x, at[1] + from.y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, at[0] + to.x, at[1] + to.y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, at[0] + to.x, at[1] + to.y, 0));
        assertEquals(1, g.getMoveNr(true));
        assertEquals(0, state(g, 6, 6));

        // Auto play at the replay speed picked in the preferences: one move each half second.
        r.findViewById(R.id.closebutton).performClick();
        // The settings button opens the preferences form; row 3 opens a list dialog whose first
        // item sets the replay interval to half a second.
        r.findViewById(R.id.settingsbutton).performClick();
        ActivityController<DialogFragmentActivity> prefs = AppTest.started(screen, DialogFragmentActivity.class);
        ((ListView) prefs.get().findViewById(R.id.list)).performItemClick(null, 3, 3);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(0.5f, Preferences.getReplayInterval(), 0);
        AppTest.back(prefs, screen);
        // Auto play from move 1: after 1.1 s the game is at move 4, and 1 s later it is past the
        // last move.
        play.performClick();
        AppTest.pump(1100);
        assertEquals(4, g.getMoveNr(true));
        AppTest.pump(1000);
        assertTrue(g.isAfterLastMove());
    }

    @Test
    public void archiveShowsOpensDeletesAndEmailsRecords() throws Exception {
        // Constructing a Document stores each one-stone record, titled Game 0 and Game 1; the grid
        // then lists both, newest first.
        Main main = AppTest.startMain(AppTest.CLOSED_PORT);
        for (int k = 0; k < 2; k++) {
            GameSettings settings = new GameSettings();
            settings.setSize(9);
            settings.setTitle("Game " + k);
            Game game = new Game(settings);
            game.play(new Position(k, k), true, true);
            new Document(game, true);
        }
        GridView grid = openArchive(main);
        assertEquals(2, grid.getChildCount());
        View newest = grid.getChildAt(0);
        assertEquals("Game 1", ((TextView) newest.findViewById(R.id.title)).getText().toString());
        DocumentThumbnail thumbnail = newest.findViewById(R.id.thumbnail);
        // The thumbnail has drawn an image, and its board holds Game 1's black stone at (1, 1).
        assertNotNull(thumbnail.getDrawable());
        assertEquals(1, thumbnail.board.getState(new Position(1, 1)));

        // In normal mode a click opens the record.
        grid.performItemClick(newest, 0, 0);
        AppTest.pump(250);
        ActivityController<GameRecordActivity> screen = AppTest.started(AppTest.controller, GameRecordActivity.class);
        assertEquals(1, state(screen.get().game, 1, 1));
        AppTest.back(screen, AppTest.controller);

        // In email mode a click selects instead of opening; both records are picked and the title
        // counts them.
        main.findViewById(R.id.main_email).performClick();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertEquals(main.getString(R.string.n_games_selected, 2), ((TextView) main.findViewById(R.id.main_title)).getText().toString());
        // Done starts a chooser whose inner intent sends both files through the app's file
        // provider. The exported copy of Game 1 under files/Export is SGF text with a 9x9 size and
        // a black move.
        main.findViewById(R.id.main_done).performClick();
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        assertEquals("be.teltadex.tetsuki.fileprovider", files.get(0).getAuthority());
        String sgf = new String(Files.readAllBytes(new File(main.getFilesDir(), "Export/Game 1.sgf").toPath()), "UTF-8");
        assertTrue(sgf, sgf.startsWith("(;GM[1]") && sgf.contains("SZ[9]") && sgf.contains(";B["));

        // In delete mode Game 0, the second cell, is selected. Done asks for confirmation in a
        // dialog titled for one game, and yes removes the record from the grid and its file from
        // the archive folder.
        main.findViewById(R.id.main_delete).performClick();
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        main.findViewById(R.id.main_done).performClick();
        AppTest.pump(250);
        answer(R.string.one_game_selected, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, grid.getAdapter().getCount());
        assertFalse(new File(main.getDir("Archive", 0), "Game 0.sgf").exists());
    }
}
