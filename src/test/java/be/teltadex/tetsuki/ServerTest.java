/*
 * Runs the app against a local Igs server process that is started before each test with one
 * account and closed after it. Screens, dialogs and menus are driven through Robolectric. Results
 * are checked in the app's server state and preferences, and from the server's side through extra
 * client connections. AppTest.startMain brings up Main with the given saved login values, or with
 * none for a guest. AppTest.pump takes a time in milliseconds and is called after each action so
 * the work it starts can run before the checks.
 */
package be.teltadex.tetsuki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

/** Connecting, logging in, status, rooms and the account screens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    /**
     * Each test gets a new server, so changes made by one test, such as the status, info or
     * password, do not carry into the next.
     */
    Igs igs;

    @Before
    public void startServer() throws Exception {
        // Registers the one account the tests log in with.
        igs = new Igs("--user", "alice:secret");
    }

    @After
    public void stopServer() {
        AppTest.finish();
        igs.close();
    }

    static String text(Main main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Waits 1.5 s after the click so that any login or reconnect it starts has run before the
     * caller's checks.
     */
    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        AppTest.pump(1500);
    }

    /**
     * Finds the entry in the latest popup menu whose title matches exactly and calls the click
     * listener directly. If no entry matches, nothing is clicked and the caller's checks see the
     * old state.
     */
    static void choose(String title) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++)
            if (menu.getMenu().getItem(i).getTitle().toString().equals(title))
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
        AppTest.pump(1000);
    }

    @Test
    public void startsWithTheSavedLoginOrAsAGuest() {
        // With a saved login, the app connects as that user with error state 0 and shows the ID in
        // the home subtitle.
        Main main = AppTest.startMain(igs.port, "alice", "secret");
        assertEquals(0, Main.getMainServer().getErrorState());
        assertFalse(Main.getMainServer().isGuestLogin());
        assertTrue(text(main, R.id.home_subtitle).startsWith(main.getString(R.string.logged_in_as) + " alice"));

        // Started again without saved login values, the app logs in as a guest under an ID
        // beginning with "guest" and shows the guest-login dialog.
        main = AppTest.startMain(igs.port);
        assertTrue(Main.getMainServer().isGuestLogin());
        assertTrue(Main.getMainServer().getMyID().startsWith("guest"));
        assertEquals(main.getString(R.string.connected_as_guest), text(main, R.id.home_subtitle));
        assertEquals(main.getString(R.string.guest_login), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void logsInThroughTheLoginDialog() {
        Main main = AppTest.startMain(igs.port);
        // While logged in as a guest, the right header button opens the login dialog.
        main.findViewById(R.id.home_rightbutton).performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.userid)).setText("alice");
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.connect).performClick();
        AppTest.pump(2000);
        assertEquals("alice", Main.getMainServer().getMyID());
        assertFalse(Main.getMainServer().isGuestLogin());
        // A successful login is written to the preferences.
        assertEquals("alice", Preferences.getLoginID());
    }

    @Test
    public void aWrongPasswordOffersToContinueAsAGuest() {
        // The wrong password falls back to a guest connection and shows the login-error dialog.
        Main main = AppTest.startMain(igs.port, "alice", "wrong");
        assertTrue(Main.getMainServer().isGuestLogin());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.login_error), shadowOf(error).getTitle());
        // The neutral button continues as a guest. This clears the saved login ID and leaves the
        // connection without an error.
        click(error, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("", Preferences.getLoginID());
        assertEquals(0, Main.getMainServer().getErrorState());
    }

    @Test
    public void aLostConnectionCanBeRestoredFromTheDialogOrTheHeader() throws Exception {
        Main main = AppTest.startMain(igs.port, "alice", "secret");
        int port = igs.port;
        // The dialog shows while another screen is in front: the account screen here.
        main.findViewById(R.id.home_subtitle).performClick();
        AppTest.controller.pause();
        Robolectric.buildActivity(DialogFragmentActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // Kills the server process and waits for it to end, so the socket drops without a logout.
        igs.process.destroy();
        igs.process.waitFor();
        // 65 s of pumping covers two 30 s pings, which is enough for the loss to be seen and error
        // state 2 to be set.
        AppTest.pump(65000); // the 30 s pings find the connection gone
        assertEquals(2, Main.getMainServer().getErrorState());
        AlertDialog lost = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.connection_lost), shadowOf(lost).getMessage());

        // Starts a new server on the same port so the reconnect from the dialog can log in again.
        igs = new Igs(port, "--user", "alice:secret");
        click(lost, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, Main.getMainServer().getErrorState());
        assertEquals("alice", Main.getMainServer().getMyID());

        // Back on Main, a deliberate disconnect shows the disconnected title, and the left header
        // button then reconnects.
        AppTest.controller.resume();
        Main.getMainServer().disconnect(true);
        AppTest.pump(500);
        assertEquals(main.getString(R.string.disconnected), text(main, R.id.home_title));
        main.findViewById(R.id.home_leftbutton).performClick();
        AppTest.pump(2500);
        assertEquals(0, Main.getMainServer().getErrorState());
    }

    @Test
    public void theStatusMenuSetsTheTogglesTheServerSees() throws Exception {
        Main main = AppTest.startMain(igs.port, "alice", "secret");
        // A second client sees the status the way other players do.
        try (Igs.Client bob = igs.new Client("guest", "")) {
            main.findViewById(R.id.home_rightbutton).performClick();
            choose(main.getString(R.string.looking));
            // The "looking" entry is stored as status 2.
            assertEquals(2, Preferences.getStatus());
            // In the who line, the flag before the ID is ! for looking and X for refusing.
            assertTrue(bob.send("who", "alice").matches(".*!\\s*--\\s+--\\s+alice.*"));
            main.findViewById(R.id.home_rightbutton).performClick();
            choose(main.getString(R.string.refusing));
            assertTrue(bob.send("who", "alice").matches(".*X\\s*--\\s+--\\s+alice.*"));
        }
    }

    @Test
    public void theRoomMenuEntersARoomAndGoesBackToTheMainHall() throws Exception {
        Main main = AppTest.startMain(igs.port, "alice", "secret");
        // The server lists three rooms. Room names arrive as raw bytes, and the first is compared
        // after decoding it as Shift-JIS.
        assertEquals(3, Main.getMainServer().getNrOfRooms());
        assertEquals("\u81ea\u7531\u5bfe\u5c40\u5ba4", new String(Main.getMainServer().getRoomName(0, true), "SJIS"));
        main.findViewById(R.id.home_leftbutton).performClick();
        // Choosing the room by its English name gives room ID 1 and puts that name on the left
        // header button. The main-hall entry returns to room 0.
        choose("FREE GAME ROOM");
        assertEquals(1, Main.getMainServer().getCurrentRoomID());
        assertTrue(text(main, R.id.home_leftbutton).contains("FREE GAME ROOM"));
        main.findViewById(R.id.home_leftbutton).performClick();
        choose(main.getString(R.string.main_hall));
        assertEquals(0, Main.getMainServer().getCurrentRoomID());
    }

    @Test
    public void theAccountScreenSetsInfoPasswordEncodingRanksAndLogsOut() throws Exception {
        Main main = AppTest.startMain(igs.port, "alice", "secret");
        main.findViewById(R.id.home_subtitle).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        DialogFragmentActivity account = Robolectric.buildActivity(DialogFragmentActivity.class, intent).setup().get();
        // The account list is addressed by row position: 1 is info, 2 password, 3 log out, 5
        // encoding and 6 Japanese ranking.
        ListView list = account.findViewById(R.id.list);

        list.performItemClick(null, 1, 0); // info
        Dialog info = ShadowDialog.getLatestDialog();
        ((EditText) info.findViewById(R.id.info_text)).setText("plays on weekends");
        info.findViewById(R.id.save).performClick();
        AppTest.pump(1000);
        // The new info is read back with stats from a guest connection.
        try (Igs.Client bob = igs.new Client("guest", "")) {
            assertTrue(bob.send("stats alice", "Info:").contains("plays on weekends"));
        }

        list.performItemClick(null, 2, 0); // password
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.password1)).setText("newpass");
        ((EditText) password.findViewById(R.id.password2)).setText("newpass");
        password.findViewById(R.id.save).performClick();
        AppTest.pump(1000);
        assertEquals("newpass", Preferences.getLoginPassword());
        // Logging in afresh with the new password shows that the server changed it, not only the
        // preferences.
        try (Igs.Client again = igs.new Client("alice", "newpass")) {
            assertTrue(again.send("stats", "Player:").contains("alice"));
        }

        list.performItemClick(null, 5, 0); // encoding
        AlertDialog encoding = ShadowAlertDialog.getLatestAlertDialog();
        // Picking the fourth encoding stores index 3.
        shadowOf(encoding).clickOnItem(3);
        assertEquals(3, Preferences.getEncoding());

        // The row toggles Japanese ranking. While it is on, rank -1.5 is named one dan; after the
        // second tap, 0.5 is named one dan.
        list.performItemClick(null, 6, 0); // Japanese ranking
        assertTrue(Preferences.japaneseRanking());
        assertEquals(main.getString(R.string.one_dan), Player.getNameForRank(-1.5f));
        list.performItemClick(null, 6, 0);
        assertEquals(main.getString(R.string.one_dan), Player.getNameForRank(0.5f));

        // Logging out clears the saved login ID and leaves a guest connection.
        list.performItemClick(null, 3, 0); // log out
        AppTest.pump(2000);
        assertEquals("", Preferences.getLoginID());
        assertTrue(Main.getMainServer().isGuestLogin());
    }

    @Test
    public void memberPagesUseTheStoredLoginAndRegistrationOpensTheBrowser() {
        Main main = AppTest.startMain(igs.port, "alice", "secret");
        // The member site can't be reached from here: the task is queued but not run.
        List<Runnable> tasks = new ArrayList<>();
        // Async tasks are collected in the list instead of running, so each member page stays at
        // its connecting progress dialog.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ListView list = main.findViewById(R.id.homelist);
        // Each row opens a WebFragment showing the connecting dialog and queues one task, which
        // makes two tasks in all.
        for (int row : new int[] {HomeFragment.PROBLEM, HomeFragment.NETSOCIAL}) {
            list.performItemClick(null, row, row);
            AppTest.pump(500);
            assertEquals(main.getString(R.string.connecting), shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
            assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof WebFragment);
        }
        assertEquals(2, tasks.size());

        // As a guest, the left header button opens the registration page in a browser through
        // ACTION_VIEW.
        main = AppTest.startMain(igs.port);
        main.findViewById(R.id.home_leftbutton).performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(main.getString(R.string._registration_url), browser.getDataString());
    }
}
