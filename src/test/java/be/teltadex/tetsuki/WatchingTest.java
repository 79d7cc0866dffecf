/*
 * Tests watching live games on a local Igs server process that all tests of the class share. The
 * server holds four accounts, each given as name, password and rank, some with further fields.
 * Each test logs in extra clients, makes a game with Igs.match, plays moves and observes it, then
 * checks what the app shows. The checks cover the game list, and the observe screen's board,
 * clocks, kibitz and result. They also cover a .ugi live link and Server.observeGame used
 * directly. A move is sent as text along with the server reply the client waits for, and
 * AppTest.pumpUntil keeps pumping until its named condition holds.
 */
package be.teltadex.tetsuki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WatchingTest {
    /**
     * Started once before the class and closed after it; the clients each test opens are closed at
     * the end of that test.
     */
    static Igs igs;

    @BeforeClass
    public static void startServer() throws Exception {
        igs = new Igs("--user", "alice:secret:3k:12:10:Belgium", "--user", "bob:pw:2d:30:5:Japan", "--user", "carol:pw:5k",
                "--user", "dave:pw:1k");
    }

    @AfterClass
    public static void stopServer() {
        igs.close();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Opens the game list and waits until it holds exactly one row, of view type 1, which is the
     * row type the tests read. Any other count keeps the wait going.
     */
    static ListView showGames(Main main) {
        main.goToGameList();
        AppTest.pump(500);
        ListView list = main.findViewById(R.id.list);
        AppTest.pumpUntil("the game list", () -> list.getAdapter().getCount() == 1 && list.getAdapter().getItemViewType(0) == 1);
        return list;
    }

    @Test
    public void watchListShowsTheLiveGames() throws Exception {
        try (Igs.Client bob = igs.new Client("bob", "pw"); Igs.Client carol = igs.new Client("carol", "pw");
             Igs.Client dave = igs.new Client("dave", "pw")) {
            // The game row shows bob as white and carol as black. Carol's single move Q16 and
            // dave's observing give one move and one observer.
            int id = Igs.match(bob, carol, "19");
            carol.send("Q16", "(B): Q16");
            dave.send("observe " + id, "Adding game");
            Main main = AppTest.startMain(igs.port, "alice", "secret");
            ListView list = showGames(main);
            View row = list.getAdapter().getView(0, null, list);
            assertEquals("bob", text(row, R.id.whiteid));
            assertEquals("carol", text(row, R.id.blackid));
            // Ranks appear as localized strings: 2d becomes the two-dan text and 5k comes through
            // the n_kyu format.
            assertEquals(main.getString(R.string.two_dan), text(row, R.id.whiterank));
            assertEquals(String.format(main.getString(R.string.n_kyu), 5), text(row, R.id.blackrank));
            assertEquals("1", text(row, R.id.moves));
            assertEquals("1", text(row, R.id.observers));
        }
    }

    /** Taps the first game of the watch list and opens the screen that it starts. */
    static GameObserveActivity watchFirstGame(Main main) {
        // Tapping the row only records the started intent, so the observe screen is built from
        // that intent here.
        showGames(main).performItemClick(null, 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        GameObserveActivity a = Robolectric.buildActivity(GameObserveActivity.class, intent).setup().get();
        // The game field is filled once the server has sent the game.
        AppTest.pumpUntil("the game", () -> a.game != null);
        return a;
    }

    @Test
    public void watchingAGameFollowsMovesClocksKibitzAndResult() throws Exception {
        try (Igs.Client bob = igs.new Client("bob", "pw"); Igs.Client carol = igs.new Client("carol", "pw");
             Igs.Client dave = igs.new Client("dave", "pw")) {
            int id = Igs.match(bob, carol, "19");
            dave.send("observe " + id, "Adding game");
            GameObserveActivity a = watchFirstGame(AppTest.startMain(igs.port, "alice", "secret"));
            // White's B1 takes the black stone at A1, as the reply "B1 A1" shows. A1 is Position
            // 0,0, which is empty afterwards and gives White one prisoner.
            carol.send("A1", "(B): A1");
            bob.send("A2", "(W): A2");
            carol.send("Q16", "(B): Q16");
            bob.send("B1", "(W): B1 A1");
            AppTest.pumpUntil("four moves", () -> a.game.getLastMoveNr(false) == 4);
            assertFalse(a.game.getGoban().hasStone(new Position(0, 0)));
            assertEquals(1, a.game.getWhitePrisoners());

            TextView blackTime = a.findViewById(R.id.blacktime);
            String before = blackTime.getText().toString();
            // After four moves Black is to move. Black's clock starts just under ten minutes and
            // must then change.
            assertTrue(before.matches("9:5\\d"));
            AppTest.pumpUntil("black's clock to run", () -> !blackTime.getText().toString().equals(before));

            // The app's own kibitz reaches the observing client as quote 0, and the other
            // observer's reply is quote 1.
            a.speak("hello");
            dave.waitFor("hello");
            dave.send("kibitz " + id + " nice capture");
            Conversation chat = a.game.getConversation();
            AppTest.pumpUntil("the kibitz", () -> chat.getNrOfQuotes() == 2);
            assertEquals("alice", chat.getQuoteSource(0));
            assertEquals("dave", chat.getQuoteSource(1));
            assertEquals("nice capture", new String(chat.getQuoteText(1)));

            // White resigning makes Black the winner by resignation.
            bob.send("resign");
            AppTest.pumpUntil("the result", () -> a.game.isOver());
            assertEquals(String.format(a.getString(R.string.s_won_by_resignation), a.getString(R.string.black)),
                    ScoreFragment.localizedTextForGameResult(a, a.game, null));

            // The score button opens the details screen, whose save button adds one record to the
            // archive.
            a.findViewById(R.id.scorebutton).performClick();
            DialogFragmentActivity details = Robolectric.buildActivity(DialogFragmentActivity.class,
                    shadowOf(a).getNextStartedActivity()).setup().get();
            assertEquals("1", ((TextView) details.findViewById(R.id.capturedwhite)).getText().toString());
            int archived = Document.getDirectorySize();
            details.findViewById(R.id.savebutton).performClick();
            assertEquals(archived + 1, Document.getDirectorySize());
            Game copy = Document.getDocument(Document.getIDAtIndex(0)).getGame();
            assertEquals(5, copy.getLastMoveNr(true));
            assertEquals(2, copy.getTurn());
        }
    }

    /** A .ugi live link opens the hinted player's game: on the main server, and with a host through a second connection. */
    @Test
    public void aUgiLiveLinkOpensThePlayersGame() throws Exception {
        try (Igs.Client bob = igs.new Client("bob", "pw"); Igs.Client carol = igs.new Client("carol", "pw")) {
            int id = Igs.match(bob, carol, "19");
            carol.send("Q16", "(B): Q16");
            AppTest.startMain(igs.port, "alice", "secret");
            // There are two passes over the link file. With no host line, the game comes from the
            // main connection under its server ID. With Host and Port lines, it comes through a
            // second connection and the game ID is 0.
            for (String host : new String[] {"", "Host=127.0.0.1\nPort=" + igs.port + "\n"}) {
                // The link names only the player to follow, and the app finds that player's game.
                File f = RecordsTest.write("live.ugi", ("[Header]\nSize=19\n[Remote]\n" + host + "Player=carol\n[Data]\n")
                        .getBytes(StandardCharsets.UTF_8));
                Robolectric.buildActivity(GameRecordActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(f))).setup();
                ActivityController<GameObserveActivity> observe = AppTest.started(AppTest.controller, GameObserveActivity.class);
                GameObserveActivity a = observe.get();
                AppTest.pumpUntil("the game", () -> a.game != null && a.game.getLastMoveNr(false) == 1);
                // Q16 on 19x19 is Position 15,15, because the column letters skip I, as J9 = 8,8
                // on 9x9 below also shows.
                assertEquals(Goban.Black, a.game.getGoban().getState(new Position(15, 15)));
                assertEquals(host.isEmpty() ? null : a.getServer(), a.specialServer);
                assertEquals(host.isEmpty() ? id : 0, a.gameID);
                // Closes the observe screen before the next pass, so each pass opens its own.
                AppTest.back(observe, AppTest.controller);
            }
        }
    }

    /** Move lines with a handicap, a capture and passes, a game observed twice, and a result on points. */
    @Test
    public void observingTwiceSharesOneGameThatFollowsTheServer() throws Exception {
        try (Igs.Client bob = igs.new Client("bob", "pw"); Igs.Client carol = igs.new Client("carol", "pw")) {
            // This is a 9x9 game. Handicap 2 puts black stones at C3 and G7, which are Positions
            // 2,2 and 6,6.
            int id = Igs.match(bob, carol, "9");
            carol.send("handicap 2", "Handicap 2");
            AppTest.savePreferences(igs.port, "alice", "secret");
            // Uses a Server without Main, logging in from the saved preferences.
            Server s = new Server(false);
            s.connectFromPreferences(false);
            AppTest.pumpUntil("the login", () -> s.getErrorState() == 0);
            // Two requests for the same game share one Game object, which samePointer checks.
            GameRequest first = s.observeGame(id), second = s.observeGame(id);
            AppTest.pumpUntil("the game", () -> first.isAvailable() && second.isAvailable());
            Game game = first.getResult();
            assertTrue(game.samePointer(second.getResult()));
            Position c3 = new Position(2, 2), g7 = new Position(6, 6), a1 = new Position(0, 0), j9 = new Position(8, 8);
            AppTest.pumpUntil("the handicap", () -> game.getGoban().getState(c3) == Goban.Black && game.getGoban().getState(g7) == Goban.Black);

            // After releasing the first request, the game is still followed through the second.
            first.release();
            bob.send("A1", "(W): A1");
            carol.send("A2", "(B): A2");
            bob.send("J9", "(W): J9");
            carol.send("B1", "(B): B1 A1");
            // The handicap plus four moves brings the last move number to 5. Black's B1 captured
            // white's A1, giving one black prisoner.
            AppTest.pumpUntil("the capture", () -> game.getLastMoveNr(false) == 5);
            assertEquals(Goban.Empty, game.getGoban().getState(a1));
            assertEquals(1, game.getBlackPrisoners());
            // The server's games line ends with the observer count, which is still 1 after one
            // release.
            assertTrue(bob.send("games " + id, "vs.").endsWith("(  1)"));

            bob.send("pass", "(W): Pass");
            carol.send("pass", "(B): Pass");
            AppTest.pumpUntil("scoring", game::isScoring);
            // In scoring, Black marks white's J9 as dead, and both players then agree with done.
            carol.send("J9", "Removing");
            bob.send("done", "1 7");
            carol.send("done", "Removed game file");
            AppTest.pumpUntil("the result", game::isOver);
            assertTrue(game.isWonOnPoints());
            assertEquals(2, game.getTurn());
            ScoreCount score = new ScoreCount(game);
            assertEquals(Goban.Empty, game.getGoban().getState(j9));
            // With J9 removed, Black leads by 78.5, written here as 79 - 0.5.
            assertEquals(79f - 0.5f, score.getBlackScore() - score.getWhiteScore(), 0);

            second.release();
            int next = Igs.match(bob, carol, "9");
            GameRequest third = s.observeGame(next);
            AppTest.pumpUntil("the next game", third::isAvailable);
            // Releasing the only request for the next game unobserves it. The loop waits up to 20
            // × 250 ms for the server's count to reach 0.
            third.release();
            for (int i = 0; i < 20 && !bob.send("games " + next, "vs.").endsWith("(  0)"); i++)
                AppTest.pump(250); // the unobserve comes on another connection
            assertTrue(bob.send("games " + next, "vs.").endsWith("(  0)"));
            s.disconnect(true);
        }
    }

    @Test
    public void aGameLostOnTimeShowsSo() throws Exception {
        // A second server with its own minute setting, closed by the try with its clients.
        try (Igs fast = new Igs("--minute", "1", "--user", "bob:pw", "--user", "carol:pw");
             Igs.Client bob = fast.new Client("bob", "pw"); Igs.Client carol = fast.new Client("carol", "pw")) {
            // Both players ask for the same match, which starts it. With no move played, Black's
            // clock runs down.
            bob.send("match carol W 19 2 0", "Requesting");
            carol.send("match bob B 19 2 0", "Creating match");
            AppTest.savePreferences(fast.port, "", "");
            Server s = new Server(false);
            s.connectFromPreferences(false);
            AppTest.pumpUntil("the login", () -> s.getErrorState() == 0);
            // Game 1 is the first game on this fresh server.
            GameRequest r = s.observeGame(1);
            AppTest.pumpUntil("the game", r::isAvailable);
            AppTest.pumpUntil("black's time to run out", () -> r.getResult().isOver());
            assertTrue(r.getResult().isWonOnTime());
            // A win on time shows as turn -2 here, against turn 2 for the Black wins in the tests
            // above.
            assertEquals(-2, r.getResult().getTurn());
            s.disconnect(true);
        }
    }
}
