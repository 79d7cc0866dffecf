/*
 * Drives the app through Robolectric against one Igs server started for the whole class, with a
 * helper client logged in as the other player. Each test starts Main logged in, has the helper
 * send commands, and uses waitFor for the lines the server passes back, while AppTest.pump and
 * pumpUntil let the app handle them. The small helpers here press dialog buttons, list items and
 * flag-menu entries, then pump. The tests share the one server, so each ends with a finished game
 * and calls AppTest.finish.
 */
package be.teltadex.tetsuki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import kankan.wheel.widget.WheelView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Messages, invitations, seek and own games against a helper client on the stand-in (jobs 8-11). */
@RunWith(RobolectricTestRunner.class)
public class PlayingTest {
    static Igs igs;

    @BeforeClass
    public static void startServer() throws Exception {
        // The two accounts used by the app and the helper. Going by byoYomiClocks, where 5 clock
        // minutes run as 30 s, --minute 6 makes a clock minute last 6 seconds.
        igs = new Igs("--user", "alice:secret:3k", "--user", "bob:pw:3k", "--minute", "6");
    }

    @AfterClass
    public static void stopServer() {
        // Runs once after all tests, so every test must have closed its helper clients by then.
        igs.close();
    }

    /**
     * Presses one of the DialogInterface.BUTTON_* buttons of the newest dialog. It then pumps 250
     * ms so the app can act on the press and send its reply.
     */
    static void click(int button) {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        d.getButton(button).performClick();
        AppTest.pump(250);
    }

    static void pick(int item) {
        // Clicks the item at index item in the newest dialog's list, as used for the choices
        // opened from the flag menu and the handicap label.
        org.robolectric.Shadows.shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(item);
        AppTest.pump(250);
    }

    /** The view id in the newest item of the conversation on screen. */
    static android.view.View lastBubble(ActivityController<DialogFragmentActivity> talk, int id) {
        // Pumps first so a quote or invitation that just arrived has reached the adapter. The list
        // must hold at least one item, since the index is getCount() - 1.
        AppTest.pump(250);
        android.widget.ListView list = talk.get().findViewById(R.id.list);
        return list.getAdapter().getView(list.getCount() - 1, null, list).findViewById(id);
    }

    static String latestTitle() {
        // Returns an empty string while no dialog has been shown, so pumpUntil conditions can
        // compare titles before any dialog exists.
        return ShadowAlertDialog.getLatestDialog() == null ? "" : String.valueOf(
                org.robolectric.Shadows.shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle());
    }

    /** Picks item of the flag button's menu in a. */
    static void flag(GamePlayActivity a, int item) {
        a.findViewById(R.id.flagbutton).performClick();
        android.widget.PopupMenu m = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // The entry is found with findItem, so item is the menu item's id, not its position in the
        // menu.
        org.robolectric.Shadows.shadowOf(m).getOnMenuItemClickListener().onMenuItemClick(m.getMenu().findItem(item));
        AppTest.pump(250);
    }

    static ActivityController<GamePlayActivity> game() {
        // Waits until the dispatcher can go to the user's game, then takes the GamePlayActivity
        // started from AppTest.controller.
        AppTest.pumpUntil("my game", () -> Main.getDispatcher().canGoToMyGame());
        return AppTest.started(AppTest.controller, GamePlayActivity.class);
    }

    @Test
    public void messagesAndInvitations() throws Exception {
        try (Igs.Client bob = igs.new Client("bob", "pw")) {
            Main main = AppTest.startMain(igs.port, "alice", "secret");
            InvitationsCollector c = Main.GetInvitationsCollector();
            bob.send("tell alice hello there");
            // The helper's tell arrives as one unread item, and the toast announcing it shows the
            // count of 1.
            AppTest.pumpUntil("the tell", () -> c.GetNrOfUnreadItems() == 1);
            assertEquals("bob", c.GetName(0));
            assertTrue(ShadowToast.getTextOfLatestToast().contains("1"));
            // The stored quote text goes through Preferences.decode before it is compared with the
            // text the helper sent.
            assertEquals("hello there", Preferences.decode(c.GetLastQuote(0).getMessage()));

            main.goConversation("bob");
            ActivityController<DialogFragmentActivity> talk = AppTest.started(AppTest.controller, DialogFragmentActivity.class);
            AppTest.pump(500);
            // Opening the conversation marks its items read, so the unread count drops to 0.
            assertEquals(0, c.GetNrOfUnreadItems());
            EditText edit = talk.get().findViewById(R.id.quoteEdit);
            edit.setText("hi bob");
            // Pressing Enter in the edit box sends the line, and the helper then receives it as a
            // tell from the app's user.
            edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            bob.waitFor("24 *alice*: hi bob");
            // A new collector over the same server's conversation with the helper. Index 1 is the
            // app's reply, which follows the helper's tell at index 0.
            ConversationCollector talkEvents = new ConversationCollector("bob", Main.getMainServer());
            assertEquals("alice", talkEvents.getQuote(1).getSource());

            // A classic request, declined from the conversation; then an nmatch request, accepted.
            bob.send("match alice B 13 5 2");
            AppTest.pumpUntil("the request", () -> c.GetLastInvitation(0) != null);
            Invitation i = c.GetLastInvitation(0);
            GameSettings s = i.getGameSettings();
            // A plain match command gives a classic request that the app did not send itself.
            assertFalse(i.isUsingNMatch() || i.isSentByMe());
            assertEquals(13, s.getRows());
            assertEquals("bob", s.getBlackPlayer().getID());
            // The command's 5 and 2 are minutes: 5 main minutes give 300 s and 2 byo-yomi minutes
            // give 120 s, with a Canadian period of 25 stones.
            assertEquals(300, s.getTimeSettings().getInitialTime());
            assertTrue(s.getTimeSettings().isCanadianExtraTime());
            assertEquals(120, s.getTimeSettings().getPeriod());
            assertEquals(25, s.getTimeSettings().getNrOfStones());
            // The decline button is found in the newest bubble of the conversation, which holds
            // the request.
            lastBubble(talk, R.id.decline_button).performClick();
            bob.waitFor("alice declines your request");
            // The declined request becomes the conversation's last event and is marked expired.
            assertTrue(talkEvents.isInvitationExpired(talkEvents.getNrOfEvents() - 1));

            bob.send("toggle nmatch true");
            // As the checks below show, N asks for nigiri on a 9x9 board with 600 s main time and
            // a 60 s period of 10 stones.
            bob.send("nmatch alice N 0 9 600 60 10 0 0 0");
            AppTest.pumpUntil("the nmatch request", () -> c.GetLastInvitation(0).isUsingNMatch());
            s = c.GetLastInvitation(0).getGameSettings();
            assertTrue(s.isNigiri());
            assertEquals(9, s.getRows());
            assertEquals(600, s.getTimeSettings().getInitialTime());
            assertEquals(60, s.getTimeSettings().getPeriod());
            assertEquals(10, s.getTimeSettings().getNrOfStones());
            lastBubble(talk, R.id.accept_button).performClick();
            bob.waitFor("Creating match");
            ActivityController<GamePlayActivity> play = game();
            assertEquals("bob", play.get().game.getGameSettings().getWhitePlayer().getID()); // nigiri: the asker is White
            bob.send("resign");
            // The resignation ends the game, so the shared server holds no running game for the
            // next test.
            AppTest.pumpUntil("the result", () -> play.get().game.isOver());
            AppTest.finish();
        }
    }

    @Test
    public void inviteAndPlayToTheEnd() throws Exception {
        try (Igs.Client bob = igs.new Client("bob", "pw")) {
            Main main = AppTest.startMain(igs.port, "alice", "secret");
            Server server = Main.getMainServer();
            bob.send("toggle nmatch false"); // a classic match
            PlayersTest.showPlayers(main);
            main.goToPlayer("bob", false);
            AppTest.pump(1000);
            android.widget.ListView rows = ((PlayerDetailsFragment) ((PlayersListAndDetailsFragment) main.getSupportFragmentManager()
                    .findFragmentById(R.id.main_content)).getDetailsFragment()).getListView();
            // Row 4 of the player details holds the invite button, which stays disabled until the
            // helper's details have loaded.
            AppTest.pumpUntil("bob's details", () -> rows.getAdapter().getView(4, null, rows).findViewById(R.id.button).isEnabled());
            rows.getAdapter().getView(4, null, rows).findViewById(R.id.button).performClick(); // invite
            ActivityController<DialogFragmentActivity> form = AppTest.started(AppTest.controller, DialogFragmentActivity.class);
            ((WheelView) form.get().findViewById(R.id.maintimewheel)).setCurrentItem(1);
            ((WheelView) form.get().findViewById(R.id.byoyomiwheel)).setCurrentItem(1);
            AppTest.pump(250);
            form.get().findViewById(R.id.invitebutton).performClick();
            String use = bob.waitFor("Use <match alice");
            // Choosing item 1 on both the main-time and byo-yomi wheels shows up as the trailing "
            // 1 1>" of the match command the server suggests to the helper.
            assertTrue(use, use.contains(" 1 1>"));
            bob.send("decline alice");
            // Waits until the helper's decline has both left an invitation in the collector and
            // marked the first event of that conversation as expired.
            AppTest.pumpUntil("declined", () -> Main.GetInvitationsCollector().GetLastInvitation(0) != null
                    && new ConversationCollector("bob", server).isInvitationExpired(0));

            // The helper now asks to play White on 9x9 with 10 and 1, so the app's user, who
            // accepts, plays Black.
            bob.send("match alice W 9 10 1");
            AppTest.pumpUntil("the request", () -> !Main.GetInvitationsCollector().GetLastInvitation(0).isSentByMe());
            // The request is accepted through the server by the invitation's native pointer, not
            // through the conversation buttons.
            server.acceptInvitation(Main.GetInvitationsCollector().GetLastInvitation(0).nativePointer);
            ActivityController<GamePlayActivity> play = game();
            GamePlayActivity a = play.get();
            Game g = a.game;
            assertEquals("alice", g.getGameSettings().getBlackPlayer().getID());

            ActivityController<DialogFragmentActivity> sheet = AppTest.started(play, DialogFragmentActivity.class); // at move 0
            sheet.get().findViewById(R.id.handicaplabel).performClick();
            pick(1); // 2 stones
            AppTest.back(sheet, play);
            // The helper sees the two handicap stones set at move 0, before White's first move.
            bob.waitFor("Handicap 2");
            bob.send("E5");
            // A turn of 1 means Black to move and -1 means White to move, as the later waits on E5
            // and B8 show.
            AppTest.pumpUntil("E5", () -> g.getTurn() == 1);
            AppTest.tap(a, 6, 2); // C7
            bob.waitFor("(B): C7");
            bob.send("undoplease");
            // The helper's undoplease opens a dialog titled with the undo request, and its
            // positive button accepts it.
            AppTest.pumpUntil("the undo request", () -> latestTitle().equals(a.getString(R.string.opponent_requests_undo)));
            click(DialogInterface.BUTTON_POSITIVE);
            bob.waitFor("undid the last move (C7)");
            // Both checks are needed: the turn must return to Black and C7 must be gone from the
            // board.
            AppTest.pumpUntil("the undo", () -> g.getTurn() == 1 && !g.getGoban().hasStone(new Position(6, 2)));

            Preferences.setMoveConfirmation(true);
            // With move confirmation on, the first tap only shows a ghost stone and the second tap
            // plays it.
            AppTest.tap(a, 6, 2);
            assertFalse(g.getGoban().hasStone(new Position(6, 2))); // a ghost first
            AppTest.tap(a, 6, 2);
            // Turned off again, so the next tap on the same point takes the take-back path instead
            // of showing a ghost.
            Preferences.setMoveConfirmation(false);
            AppTest.pumpUntil("C7", () -> g.getTurn() == -1);
            AppTest.tap(a, 6, 2); // my last stone: ask to take it back
            // Confirms the take-back question, and the server relays it to the helper as a SYSTEM
            // line.
            click(DialogInterface.BUTTON_POSITIVE);
            bob.waitFor("*SYSTEM*: alice requests undo.");
            // The helper refuses the undo and plays B8 at once, so the game goes on with Black to
            // move.
            bob.send("noundo");
            bob.send("B8");
            AppTest.pumpUntil("B8", () -> g.getTurn() == 1);
            flag(a, 6); // add time
            // The first choice adds two minutes to the opponent's clock, as the server's reply
            // confirms.
            pick(0);
            bob.waitFor("Increase bob's time by 2 minutes");
            flag(a, 5); // report
            // Picks the first report choice; this test does not check its effect.
            pick(0);

            flag(a, 3); // pass
            bob.waitFor("(B): Pass");
            bob.send("pass");
            // After both sides pass, the game enters scoring.
            AppTest.pumpUntil("scoring", () -> g.isScoring());
            AppTest.tap(a, 7, 1); // B8 is dead
            AppTest.pumpUntil("the removal", () -> !g.getGoban().hasStone(new Position(7, 1)));
            flag(a, 2); // restart counting
            // Restarting the count puts the stone removed as dead back on the board, so it has to
            // be marked dead again.
            AppTest.pumpUntil("the restored board", () -> g.getGoban().hasStone(new Position(7, 1)));
            AppTest.tap(a, 7, 1);
            AppTest.pumpUntil("the removal", () -> !g.getGoban().hasStone(new Position(7, 1)));
            flag(a, 1); // done
            // Pressing done before the opponent does shows the opponent-not-done dialog, which is
            // then dismissed with its positive button.
            assertEquals(a.getString(R.string.opponent_not_done), latestTitle());
            click(DialogInterface.BUTTON_POSITIVE);
            // send waits for the line starting with "20 bob", which carries the score checked
            // below.
            String score = bob.send("done", "20 bob");
            AppTest.pumpUntil("the result", () -> g.isOver());
            // Black: 2 handicap stones + C7 + the dead B8 and the territory of the 9x9 board; White: E5, komi 0.5.
            ScoreCount count = new ScoreCount(g);
            // The server's score line ends with Black's score formatted as %4.1f, and this is
            // matched against the app's own count of the final board.
            assertTrue(score, score.endsWith(String.format("%4.1f", count.getBlackScore())));
            assertEquals(a.getString(R.string.game_over), latestTitle());
            int records = Document.getDirectorySize();
            click(DialogInterface.BUTTON_POSITIVE);
            // Confirming the game-over dialog stores the game as exactly one new record.
            assertEquals(records + 1, Document.getDirectorySize());
            AppTest.finish();
        }
    }

    @Test
    public void seekPairsAndTheOpponentLeavesAndReturns() throws Exception {
        // Not opened in try-with-resources, because the client is closed partway through so the
        // app sees the opponent leave.
        Igs.Client bob = igs.new Client("bob", "pw");
        Main main = AppTest.startMain(igs.port, "alice", "secret");
        Server server = Main.getMainServer();
        // The server offers three time settings for seeks.
        assertEquals(3, server.getNrOfSeekTimeSettings());
        main.goToInvitations();
        AppTest.pump(500);
        ListView play = main.findViewById(android.R.id.list);
        play.getAdapter().getView(2, null, play).findViewById(R.id.button).performClick(); // any player
        ActivityController<DialogFragmentActivity> form = AppTest.started(AppTest.controller, DialogFragmentActivity.class);
        ((WheelView) form.get().findViewById(R.id.maintimewheel)).setCurrentItem(1);
        AppTest.pump(250);
        form.get().findViewById(R.id.invitebutton).performClick();
        AppTest.pump(1000); // the entry reaches the server
        // The seek entry now stands as the open invitation.
        assertTrue(Main.GetInvitationsCollector().GetOpenInvitation().isOpen());
        // The helper's seek entry pairs with the app's, and send waits for the server to report
        // that an opponent was found.
        bob.send("seek entry 1 19 0 0 0", "OPPONENT_FOUND alice");
        GamePlayActivity a = game().get();
        // Pairing clears the open invitation.
        assertEquals(null, Main.GetInvitationsCollector().GetOpenInvitation());
        Game g = a.game;
        assertEquals("alice", g.getGameSettings().getBlackPlayer().getID());

        bob.close();
        // Dropping the helper's connection starts the reconnect timer in the app's game and shows
        // a dialog about it.
        AppTest.pumpUntil("the notice", () -> g.hasReconnectTimer());
        assertEquals(a.getString(R.string.opponent_lost_connection), latestTitle());
        // About 300 s remain, counted from the notice; the margin of 2 covers the time spent
        // pumping.
        assertEquals(299, g.getReconnectTimerSeconds(PlayerTimer.getCurrentTime()), 2);
        // Logging in again with the same account counts as the opponent's return and stops the
        // timer.
        Igs.Client back = igs.new Client("bob", "pw");
        AppTest.pumpUntil("the return", () -> !g.hasReconnectTimer());
        assertEquals(a.getString(R.string.opponent_back), latestTitle());
        // The app's user resigns, and the server passes that on to the new client.
        server.resign();
        back.waitFor("alice has resigned the game.");
        AppTest.pumpUntil("the result", () -> g.isOver());
        back.close();
        AppTest.finish();
    }

    @Test
    public void byoYomiClocks() throws Exception {
        try (Igs.Client bob = igs.new Client("bob", "pw")) {
            AppTest.startMain(igs.port, "alice", "secret");
            bob.send("match alice W 9 0 5"); // no main time; a byo-yomi period of 5 clock minutes (30 s), 25 stones
            AppTest.pumpUntil("the request", () -> Main.GetInvitationsCollector().GetLastInvitation(0) != null);
            Main.getMainServer().acceptInvitation(Main.GetInvitationsCollector().GetLastInvitation(0).nativePointer);
            GamePlayActivity a = game().get();
            Game g = a.game;
            PlayerTimer black = g.getBlackPlayerTimer(), white = g.getWhitePlayerTimer();
            AppTest.tap(a, 6, 2);
            String h = bob.waitFor(" 24)"); // the header after C7: Black has 24 stones left, White 25
            // The last number in each bracket is the stones left in that player's period: 25 for
            // White and 24 for Black after C7.
            assertTrue(h, h.matches("15 Game \\d+ I: bob \\(0 \\d+ 25\\) vs alice \\(0 \\d+ 24\\)"));
            bob.send("E5");
            AppTest.pumpUntil("E5", () -> g.getTurn() == 1 && white.getNrOfStones() == 24);
            // With no main time, both players are in byo-yomi from the start.
            assertTrue(black.isInExtraTime() && white.isInExtraTime());
            assertEquals(24, black.getNrOfStones());
            AppTest.tap(a, 7, 1);
            AppTest.pumpUntil("B8", () -> g.getTurn() == -1 && black.getNrOfStones() == 23);
            int b = black.getTime(), w = white.getTime();
            // Each clock stays within the 30 s period and has only run a few seconds so far.
            assertTrue(b > 20 && b < 30 && w > 20 && w < 30);
            Thread.sleep(2500); // White's turn: only White's clock runs
            long now = PlayerTimer.getCurrentTime();
            // The second argument of update tells whether that player's clock runs, so Black's
            // time stays put while White's drops by about 2.5 s, give or take 0.6 s.
            black.update(now, false);
            white.update(now, true);
            assertEquals(b, black.getTime());
            assertEquals(2.5, w - white.getTime(), 0.6);
            bob.send("resign");
            AppTest.pumpUntil("the result", () -> g.isOver());
            AppTest.finish();
        }
    }
}
