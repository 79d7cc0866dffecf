package be.teltadex.tetsuki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 16: the preferences screen of the game screens, here on a tablet, where it has every row. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    @Test
    @Config(qualifiers = "xlarge-land")
    public void preferencesFromTheRecordScreenAreSavedAndApplied() {
        AppTest.startMain(AppTest.CLOSED_PORT);
        assertTrue(Main.isTablet());
        GameSettings settings = new GameSettings();
        settings.setSize(9);
        Main.getDispatcher().goToDocument(new Document(settings));
        AppTest.pump(250);
        ActivityController<GameRecordActivity> screen = AppTest.started(AppTest.controller, GameRecordActivity.class);
        GameRecordActivity r = screen.get();
        GameView board = r.getGameView();
        int cellWithCoordinates = board.gobanDimensions.getCellWidth();

        r.findViewById(R.id.settingsbutton).performClick();
        ActivityController<DialogFragmentActivity> prefs = AppTest.started(screen, DialogFragmentActivity.class);
        ListView rows = prefs.get().findViewById(R.id.list);
        rows.performItemClick(null, 1, 1); // coordinates off
        rows.performItemClick(null, 2, 2); // the look of the board, on a 3x3 preview with both colours
        AlertDialog look = ShadowAlertDialog.getLatestAlertDialog();
        Goban preview = ((GameView) look.findViewById(R.id.gameview)).game.getGoban();
        assertEquals(3, preview.getNrOfRows());
        assertEquals(2, preview.getState(new Position(1, 1)) + preview.getState(new Position(0, 1)));
        assertEquals(-2, preview.getState(new Position(1, 0)) + preview.getState(new Position(2, 1)));
        look.findViewById(R.id.kayaboard).performClick();
        look.findViewById(R.id.flatstones).performClick();
        look.findViewById(R.id.greenfelt).performClick();
        look.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        rows.performItemClick(null, 4, 4); // zoom on, which shows the auto zoom row
        assertEquals(9, rows.getAdapter().getCount());
        rows.performItemClick(null, 5, 5); // auto zoom off
        rows.performItemClick(null, 6, 6); // move confirmation on
        rows.performItemClick(null, 8, 8);
        AlertDialog volume = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) volume.findViewById(R.id.slider)).setProgress(40);
        volume.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.pump(250);
        assertEquals("40%", ((TextView) rows.getChildAt(8).findViewById(R.id.sublabel)).getText().toString());
        prefs.get().onBackPressed();
        AppTest.back(prefs, screen);

        // Saved: the preferences file, read afresh, holds every change.
        Preferences.init(false, "test", new File(r.getDir("Settings", 0), "Preferences").getPath());
        assertFalse(Preferences.getShowCoordinates());
        assertEquals(3, Preferences.getWoodStyle() + Preferences.getStonesStyle() + Preferences.getBackgroundStyle());
        assertTrue(Preferences.getZoom() && Preferences.moveConfirmation() && !Preferences.getAutoZoom());
        assertEquals(0.4f, Preferences.getSoundVolume(), 0.001f);

        // Applied: a bigger board without coordinates, the felt behind it, and a tap zooms in, a
        // second shows the stone, a third plays it, and the board stays zoomed in.
        assertTrue(board.gobanDimensions.getCellWidth() > cellWithCoordinates);
        assertEquals(R.drawable.greennoisepattern, shadowOf(board.getBackground()).getCreatedFromResId());
        Position p = new Position(4, 4);
        AppTest.tap(r, 4, 4);
        assertEquals(Game.BlacksTurn, board.getGhostState(p));
        assertEquals(0, r.game.getLastMoveNr(false));
        AppTest.tap(r, 4, 4);
        assertEquals(1, r.game.getGoban().getState(p));
        assertFalse(board.getTotalView());
    }
}
