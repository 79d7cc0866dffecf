/*
 * Robolectric tests of the player list, player details and the parsing of the server's who, games
 * and stats replies. One server process runs for the whole class with five accounts. Raw clients
 * log some of them in and set flags, play or observe before the app connects, so the replies hold
 * known values. The first two tests drive Main's screens as alice; the third uses a bare Server
 * and its request objects, pumping until each is done.
 */
package be.teltadex.tetsuki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayersTest {
    static Igs igs;

    /**
     * Each account reads name:password:rank and optionally wins:losses:country, as the later
     * asserts show for bob (30 wins, 5 losses, Japan). erin never logs in, so she stays offline.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        igs = new Igs("--user", "alice:secret:3k:12:10:Belgium", "--user", "bob:pw:2d:30:5:Japan", "--user", "carol:pw:5k",
                "--user", "dave:pw:1k", "--user", "erin:pw:4d:1:2:France");
    }

    @AfterClass
    public static void stopServer() {
        igs.close();
    }

    /** The player list's rows: names, and "#" + header text for the section headers. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = row.findViewById(R.id.playername);
            rows.add(name != null ? name.getText().toString() : "#" + ((TextView) row.findViewById(R.id.sectionname)).getText());
        }
        return rows;
    }

    static ListView showPlayers(Main main) {
        main.goToPlayerList();
        AppTest.pump(500);
        ListView list = main.findViewById(R.id.list);
        // The list fills from the server's reply, so the looper is pumped until it holds more than
        // one row.
        AppTest.pumpUntil("the players", () -> list.getAdapter().getCount() > 1);
        return list;
    }

    @Test
    public void playersListByRankWithFriendsAndMe() throws Exception {
        try (Igs.Client bob = igs.new Client("bob", "pw"); Igs.Client carol = igs.new Client("carol", "pw");
             Igs.Client dave = igs.new Client("dave", "pw")) {
            // The three clients are online before alice logs in, and erin is not; marking dave and
            // erin as friends after login feeds the friends segment.
            Main main = AppTest.startMain(igs.port, "alice", "secret");
            Main.getMainServer().markAsFriend("dave", true);
            Main.getMainServer().markAsFriend("erin", true);
            ListView list = showPlayers(main);
            // Online players are grouped under rank headers from strongest to weakest, and alice
            // at 3 kyu is listed too. The friends segment splits friends into online dave and
            // offline erin.
            assertEquals(List.of("#2 dan", "bob", "#1 kyu", "dave", "#3 kyu", "alice", "#5 kyu", "carol"), rows(list));
            assertEquals(View.VISIBLE, main.findViewById(R.id.index).getVisibility());

            ((RadioGroup) main.findViewById(R.id.playerssegment)).check(R.id.playerssegmentfriends);
            assertEquals(List.of("#Online", "dave", "#Offline", "erin"), rows(list));
            ((RadioGroup) main.findViewById(R.id.playerssegment)).check(R.id.playerssegmentonline);

            // The me button opens the details of the logged-in player, alice.
            main.findViewById(R.id.main_me).performClick();
            AppTest.pump(1000);
            PlayersListAndDetailsFragment players = (PlayersListAndDetailsFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content);
            assertEquals("alice", ((PlayerDetailsFragment) players.getDetailsFragment()).getPlayer().getID());
        }
    }

    @Test
    public void playerDetailsShowRecordInfoGameAndFriendMark() throws Exception {
        try (Igs.Client bob = igs.new Client("bob", "pw"); Igs.Client carol = igs.new Client("carol", "pw")) {
            // Before alice connects, bob sets his info and plays carol on 19x19 with bob as White;
            // carol's Q16 gives the game a move.
            bob.send("info likes shape", "Info set");
            int id = Igs.match(bob, carol, "19");
            carol.send("Q16", "(B): Q16");
            Main main = AppTest.startMain(igs.port, "alice", "secret");
            showPlayers(main);
            // goToPlayer returns true when it can show bob; his details then load from the server,
            // so the test waits for his country.
            assertTrue(main.goToPlayer("bob", false));
            AppTest.pump(1000);
            PlayersListAndDetailsFragment players = (PlayersListAndDetailsFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content);
            PlayerDetailsFragment details = (PlayerDetailsFragment) players.getDetailsFragment();
            ListView rows = details.getListView();
            AppTest.pumpUntil("bob's details", () -> details.getPlayer().getCountry().equals("Japan"));
            View header = rows.getAdapter().getView(0, null, rows);
            assertEquals("2 dan", WatchingTest.text(header, R.id.rank));
            assertEquals("Japan", WatchingTest.text(header, R.id.country));
            // Rows 1 and 2 show bob's record and info text as the server holds them.
            assertEquals("30 wins, 5 losses", WatchingTest.text(rows.getAdapter().getView(1, null, rows), R.id.text));
            assertEquals("likes shape", WatchingTest.text(rows.getAdapter().getView(2, null, rows), R.id.text));

            int gameRow = 4; // header, statistics, info, status, game: bob plays, so there is no invite row
            AppTest.pumpUntil("the game preview",
                    () -> rows.getAdapter().getView(gameRow, null, rows).findViewById(R.id.gameview).getVisibility() == View.VISIBLE);
            // The preview row asks to watch bob's game; the observe activity is built from that
            // intent and must hold the game number that match returned.
            rows.performItemClick(null, gameRow, gameRow);
            AppTest.pump(500);
            GameObserveActivity watch = Robolectric.buildActivity(GameObserveActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
            assertEquals(id, watch.gameID);

            // Row 6 holds the friend toggle: one click makes bob a friend on the server object,
            // and the next undoes it.
            View friend = rows.getAdapter().getView(6, null, rows).findViewById(R.id.button);
            friend.performClick();
            assertTrue(Main.getMainServer().isMyFriend("bob"));
            friend.performClick();
            assertFalse(Main.getMainServer().isMyFriend("bob"));
        }
    }

    @Test
    public void whoGamesAndStatsAreParsed() throws Exception {
        try (Igs.Client bob = igs.new Client("bob", "pw"); Igs.Client carol = igs.new Client("carol", "pw");
             Igs.Client dave = igs.new Client("dave", "pw")) {
            // The clients set up each case the parser must read: bob open to nmatch and with info,
            // dave refusing games, carol looking for one, and a 13x13 match with bob White and two
            // handicap stones.
            bob.send("info likes shape", "Info set");
            bob.send("toggle nmatch true", "Set nmatch");
            dave.send("toggle open false", "Set open");
            carol.send("toggle looking true", "Set looking");
            bob.send("match carol W 13 10 10", "Requesting");
            carol.send("match bob B 13 10 10", "Creating match");
            carol.send("handicap 2", "Handicap 2");
            AppTest.savePreferences(igs.port, "alice", "secret");
            // A bare Server reads the saved preferences and logs in as alice; error state 0 marks
            // the login as done.
            Server s = new Server(false);
            s.connectFromPreferences(false);
            AppTest.pumpUntil("the login", () -> s.getErrorState() == 0);
            GameListRequest games = s.requestGameList();
            AppTest.pumpUntil("the games", games::isDone);
            int id = games.getGameID(0);
            // dave observes once the game list gives the game's number, so the who list shows him
            // watching it.
            dave.send("observe " + id, "Adding game");

            PlayerListRequest who = s.requestPlayerListNow();
            AppTest.pumpUntil("the who list", who::isDone);
            Player b = null, c = null, d = null;
            for (int i = 0; i < who.getNrOfPlayers(); i++) {
                Player p = who.getPlayerAtIndex(i);
                if (p.getID().equals("bob")) b = p;
                if (p.getID().equals("carol")) c = p;
                if (p.getID().equals("dave")) d = p;
            }
            // Ranks come as numbers: bob's 2d reads 1 and carol's 5k reads -5, and carol's rank is
            // not proven.
            assertEquals(1, b.getRank(), 0);
            assertTrue(b.isRankProven() && !b.isOffline() && b.gamePlaying() == id && b.gameWatching() == -1);
            assertEquals(-5, c.getRank(), 0);
            assertFalse(c.isRankProven());
            assertTrue(c.isSeekingGame() && !c.isRefusingGames());
            assertTrue(d.isRefusingGames() && d.gameWatching() == id && d.gamePlaying() == -1);

            assertEquals(1, games.getNrOfGames());
            assertEquals("bob", games.getWhiteName(0));
            assertEquals("carol", games.getBlackName(0));
            assertEquals(1, games.getWhiteRank(0), 0);
            assertEquals(-5, games.getBlackRank(0), 0);
            assertEquals(1, games.getNrOfMoves(0));
            assertEquals(null, games.getTitle(0));
            GameDetailsRequest details = s.requestGameDetails(id);
            AppTest.pumpUntil("the game details", details::isDone);
            GameSettings settings = details.getResult();
            assertEquals(13, settings.getRows());
            // The details carry the 13x13 size, half a point of komi and two handicap stones, with
            // bob as White.
            assertEquals(0.5f, settings.getKomi(), 0);
            assertEquals(2, settings.getNrOfHandicapStones());
            assertEquals("bob", settings.getWhitePlayer().getID());

            PlayerDetailsRequest stats = s.requestPlayerDetails(new Player("bob"));
            // Stats are asked for bob, who is online, and for erin, who never logged in; both
            // requests run at once.
            PlayerDetailsRequest offline = s.requestPlayerDetails(new Player("erin"));
            AppTest.pumpUntil("the stats", () -> stats.isDone() && offline.isDone());
            Player bd = stats.getResult();
            assertEquals("Japan", bd.getCountry());
            assertEquals(30, bd.getWins());
            assertEquals(5, bd.getLosses());
            assertEquals("likes shape", new String(bd.getInfoText()));
            assertTrue(bd.isRankProven() && bd.supportsNMatch() && !bd.isOffline() && bd.gamePlaying() == id);
            Player ed = offline.getResult();
            // erin's reply still carries her rank, read as 3 from 4d, and her country, while
            // marking her offline.
            assertTrue(ed.isOffline() && !ed.isRankProven() && ed.getRank() == 3 && ed.getCountry().equals("France"));
            // Ends the connection this test opened.
            s.disconnect(true);
        }
    }
}
