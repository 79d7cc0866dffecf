/*
 * Opens game records in SGF and UGF form from files, from a content URI, from a link clicked in
 * the news page and from a live UGF link, then checks both what the app shows and the Game built
 * from each. Files go into the app's cache directory through write. load reads a record straight
 * through SGFLoader with no screen, while view opens one in GameRecordActivity by a VIEW intent
 * after starting Main. In SGF points the first letter gives the column and the second gives the
 * row as 8 minus its index on 9x9, so aa is row 8, column 0.
 */
package be.teltadex.tetsuki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Records from outside the archive: SGF and UGF files, opened by a VIEW intent or a web link. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
    /** 9x9 with setup stones, markup at move 2, and at move 3 a commented variation with a nested one. */
    static final String SGF = "(;GM[1]FF[4]CA[UTF-8]SZ[9]KM[6.5]PB[Ann]PW[Bob]GN[Spring Cup]RE[W+R]AB[aa]AW[ia]\n"
            + ";B[ee];W[gc]TR[ee]LB[cc:A]\n"
            + "(;B[cg];W[gg])\n"
            + "(;B[gg]N[Idea]C[Better: W can't cut \\] here];W[cg](;B[cc])(;B[dc]C[also])))";

    /**
     * A UGF text with CRLF line ends, which the test turns into Shift_JIS bytes. In [Data], each
     * row gives a point, a colour, a move number and a time. Number 0 marks the two handicap
     * stones, and YA is a point off the board, a pass.
     */
    static final String UGI = "# by hand\r\n[Header]\r\nVer=UGF2,200\r\nLang=SJIS\r\nCrypt=0,PLAIN_UGF_FILE,READ_WRITE\r\n"
            + "Title=1st,Maple Cup,Round 2\r\nDate=2024/05/11,14:00:00,2024/05/11,14:40:00\r\nSize=9\r\nHdcp=2,0.50\r\n"
            + "Winner=W,C\r\nCoordinateType=IGS\r\nPlayerW=\u8868\u7530,3-dan,0,\r\nPlayerB=Ben Okafor,1-kyu,0,\r\n"
            + "[Data]\r\nCC,B1,0,0\r\nGG,B1,0,0\r\nEE,W1,1,12\r\nGE,B1,2,30\r\nYA,W1,3,5\r\n";

    static File write(String name, byte[] bytes) throws IOException {
        // The file goes into the app's cache directory under the given name and replaces any
        // earlier file with that name.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    static Game load(String name, String text) throws IOException {
        // Main.loadJNI is called before every direct SGFLoader use in this class. newGame returns
        // null for text that holds no game.
        Main.loadJNI();
        return new SGFLoader().newGame(write(name, text.getBytes(StandardCharsets.UTF_8)).getPath());
    }

    /** Opens the record with the app started as usual, so the main server stays as the other tests expect. */
    static GameRecordActivity view(Uri uri) {
        AppTest.startMain(AppTest.CLOSED_PORT);
        return Robolectric.buildActivity(GameRecordActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void press(View button) {
        // Sends a touch-down and then a touch-up event at 0,0, so the button goes through its
        // touch handling instead of performClick.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void anSgfFileOpensWithReplayMarkupAndItsCommentedVariation() throws Exception {
        File f = write("cup.sgf", SGF.getBytes(StandardCharsets.UTF_8));
        GameRecordActivity record = view(Uri.fromFile(f));
        Game game = record.game;
        assertEquals("Spring Cup", text(record, R.id.gametitle));
        assertEquals("Ann", text(record, R.id.blackplayer));
        // W+R leaves the game over with turn -2, the same value the UGF test gets for a White win.
        assertEquals(-2, game.getTurn());  // RE[W+R]
        // AB[aa] lands at row 8, column 0, and AW[ia] at row 8, column 8.
        assertEquals(Goban.Black, game.getGoban().getState(new Position(8, 0)));
        assertEquals(Goban.White, game.getGoban().getState(new Position(8, 8)));
        // The commentary mark: move 3 (B cg) has a commented variation; a tap there opens it.
        assertEquals(1, game.getNrOfMovesWithCommentedVariations(5));
        assertEquals(3, game.getMoveNrWithCommentedVariation(5, 0));
        // Move 3 is B[cg]: column c is 2, and row g has index 6, giving 8 - 6 = 2, so the tap
        // lands on that stone.
        record.onGobanTapped(new Position(2, 2), false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the dialog's click run, so the started activity gets
        // recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent shown = shadowOf(record).getNextStartedActivity();
        assertEquals(DialogFragmentActivity.class.getName(), shown.getComponent().getClassName());
        DialogFragmentActivity variation = Robolectric.buildActivity(DialogFragmentActivity.class, shown).setup().get();
        assertEquals("Idea", text(variation, R.id.title));
        // The escaped bracket in C[] is read as a plain ].
        assertEquals("Better: W can't cut ] here", text(variation, R.id.text));
        Game v = game.getCommentedVariation(3, 0);
        assertEquals(3, v.getMoveNr(true));
        variation.findViewById(R.id.backbutton).performClick();
        // The variation's own back button steps the variation, not the main record, from move 3 to
        // move 2.
        assertEquals(2, v.getMoveNr(true));
        // Replay back to move 2, where the markup shows.
        for (int i = 0; i < 3; i++)
            press(record.findViewById(R.id.backbutton));
        assertEquals(2, game.getMoveNr(true));
        Goban goban = game.getGoban();
        // A sorted set, so the check holds whatever order the marks are stored in.
        java.util.Set<String> marks = new java.util.TreeSet<>();
        for (int i = 0; i < goban.getNrOfMarks(); i++) {
            Position p = new Position(0, 0);
            goban.getPositionOfMark(i, p);
            marks.add(p.row + "," + p.column + " " + goban.getSymbolOfMark(i));
        }
        // TR[ee] is the triangle at 4,4, and LB[cc:A] is the label A at row 8 - 2 = 6, column 2.
        assertEquals("[4,4 \u25B3, 6,2 A]", marks.toString());
    }

    @Test
    public void aUgiFileOpensWithItsPlayersHandicapStonesAndMoves() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Uri uri = Uri.parse("content://be.teltadex.tetsuki.test/records/7");  // no extension: told by its text
        // The text is encoded as Shift_JIS, as its Lang line says, and served to the content
        // resolver for this URI.
        shadowOf(context.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(UGI.getBytes(Charset.forName("Shift_JIS"))));
        GameRecordActivity record = view(uri);
        Game game = record.game;
        assertEquals("Ben Okafor", text(record, R.id.blackplayer));
        assertEquals("\u8868\u7530", text(record, R.id.whiteplayer));
        // The comma-separated Title fields are joined with a comma and a space.
        assertEquals("1st, Maple Cup, Round 2", game.getGameSettings().getTitle());
        assertEquals(2, game.getGameSettings().getNrOfHandicapStones());
        assertEquals(0.5f, game.getGameSettings().getKomi(), 0);
        Goban goban = game.getGoban();
        // CC and GG have move number 0 in [Data], so they stand as handicap stones with move
        // number -1.
        for (Position h : new Position[] {new Position(2, 2), new Position(6, 6)}) {
            assertEquals(Goban.Black, goban.getState(h));
            assertEquals(-1, game.getMoveNrOfStone(h));
        }
        // EE is White's first move at 4,4, and GE is Black's at row 4, column 6.
        assertEquals(Goban.White, goban.getState(new Position(4, 4)));
        assertEquals(Goban.Black, goban.getState(new Position(4, 6)));
        assertEquals(-2, game.getTurn());  // Winner=W,C
        // Winner=W,C gives a White win that was not on points.
        assertFalse(game.isWonOnPoints());
    }

    @Test
    public void anSgfLinkInAWebPageOpensTheRecord() throws Exception {
        // An HTTP server on a free loopback port serves the SGF at the link's path.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/games/cup.sgf", exchange -> {
            byte[] body = SGF.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        try {
            Main main = AppTest.startMain(AppTest.CLOSED_PORT);
            ListView list = main.findViewById(R.id.homelist);
            list.performItemClick(null, HomeFragment.NEWS, HomeFragment.NEWS);
            AppTest.pump(500);
            WebView web = (WebView) main.getSupportFragmentManager().findFragmentById(R.id.main_content).getView();
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/games/cup.sgf";
            // true means the app took over the link instead of letting the web view load it.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
            AppTest.pump(500);
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(GameRecordActivity.class.getName(), intent.getComponent().getClassName());
            GameRecordActivity record = Robolectric.buildActivity(GameRecordActivity.class, intent).setup().get();
            assertEquals("Spring Cup", text(record, R.id.gametitle));
            // This is W[gg] of the first variation: column 6, row 8 - 6 = 2.
            assertEquals(Goban.White, record.game.getGoban().getState(new Position(2, 6)));  // W gg
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void aUgiLiveLinkWatchesThatPlayerOnTheMainServer() throws Exception {
        // A live UGF file with no moves and a [Remote] section naming the player to watch.
        File f = write("live.ugi", ("[Header]\nSize=19\nHdcp=0,6.50\nWinner=P,\nPlayerW=Kai Morita,9-dan,0,\n"
                + "PlayerB=Lena Voss,9-dan,0,\n[Remote]\nPlayer=lenavoss\n[Data]\n").getBytes(StandardCharsets.UTF_8));
        // A listening socket on a free port acts as the main server, only to see whether the app
        // connects to it.
        try (ServerSocket igs = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            GameRecordActivity record = view(Uri.fromFile(f));
            // Set after the record opens, so the lookup of the player goes to this socket.
            Preferences.setPort(igs.getLocalPort());
            assertEquals("Lena Voss", text(record, R.id.blackplayer));  // the file's game, empty
            assertEquals(0, record.game.getLastMoveNr(false));
            assertFalse(record.isFinishing());
            AppTest.pump(1500);
            // After the pump, the record screen finishes and hands over to watching the player on
            // the main server.
            assertTrue(record.isFinishing());
            // If no connection comes, the accept fails after five seconds instead of hanging.
            igs.setSoTimeout(5000);
            try (Socket client = igs.accept()) {
                assertNotNull(client);  // the main server connects to look for the player
            }
        } finally {
            // Restores the closed port and reconnects the main server from preferences, so later
            // tests find it as before.
            Preferences.setPort(AppTest.CLOSED_PORT);
            Main.getMainServer().disconnect(true);
            Main.getMainServer().connectFromPreferences(false);
            AppTest.pump(1000);
        }
    }

    @Test
    public void ugfRowsCountFromTheBottomUnderIgsAndFromTheTopOtherwise() throws Exception {
        String moves = "[Data]\nCB,B1,1,0\nAA,W1,2,0\n";
        Game igs = load("igs.ugi", "[Header]\nSize=9\nCoordinateType=IGS\n" + moves);
        // Under IGS, CB maps straight to row 1, column 2. Under JPN the row is counted from the
        // other end, giving 8 - 1 = 7.
        assertEquals(Goban.Black, igs.getGoban().getState(new Position(1, 2)));
        assertEquals(Goban.White, igs.getGoban().getState(new Position(0, 0)));
        Game jpn = load("jpn.ugi", "[Header]\nSize=9\nCoordinateType=JPN\n" + moves);
        assertEquals(Goban.Black, jpn.getGoban().getState(new Position(7, 2)));
        assertEquals(Goban.White, jpn.getGoban().getState(new Position(8, 0)));
        Game none = load("none.ugi", "[Header]\nSize=9\n" + moves);
        // With no CoordinateType, rows follow the JPN count.
        assertEquals(Goban.Black, none.getGoban().getState(new Position(7, 2)));
    }

    @Test
    public void ugfPassesAreOffTheBoardAndNumberZeroPlacesHandicapStones() throws Exception {
        Game g = load("pass.ugi", "[Header]\nSize=9\nHdcp=3,0.50\nCoordinateType=IGS\n[Data]\n"
                + "GC,B1,0,0\nCC,B1,0,0\nCG,B1,0,0\nYA,W1,1,0\nEE,B1,2,0\nZZ,W1,3,0\nYA,B1,4,0\n");
        // Hdcp=3 together with three number-0 rows gives three handicap stones. The closing ZZ and
        // YA are the two passes counted, and they put the game into scoring.
        assertEquals(3, g.getGameSettings().getNrOfHandicapStones());
        assertEquals(4, g.getLastMoveNr(true));
        assertEquals(2, g.getPassCount());
        assertTrue(g.isScoring());
        assertEquals(Goban.Black, g.getGoban().getState(new Position(2, 6)));
        // GC, with number 0, is a handicap stone at row 2, column 6 and has no move number.
        assertEquals(-1, g.getMoveNrOfStone(new Position(2, 6)));
        assertEquals(Goban.Black, g.getGoban().getState(new Position(4, 4)));
        // WindToBegin takes the record back to before move 1, where only the handicap stones
        // stand.
        g.WindToBegin();
        assertEquals(-1, g.getTurn());  // white moves first after the handicap
        assertEquals(Goban.Empty, g.getGoban().getState(new Position(6, 6)));  // not a standard stone
    }

    @Test
    public void sgfEscapedBracketsAndNestedVariations() throws Exception {
        Game g = load("nested.sgf", SGF);
        Game v = g.getCommentedVariation(3, 0);
        assertEquals("Better: W can't cut ] here", v.getGameSettings().getComment());
        assertEquals(1, v.getNrOfCommentedVariationsAtMove(3));  // (;B[dc]C[also]) inside the variation
        assertEquals("also", v.getCommentedVariation(3, 0).getGameSettings().getComment());
        // Text with no game tree gives null rather than a game.
        assertNull(load("none.sgf", "no game here"));
    }

    @Test
    public void sgfInShiftJisKeepsItsEscapes() throws Exception {
        Main.loadJNI();
        String sgf = "(;FF[4]CA[SJIS]SZ[9]GN[\u8868\\]]PB[\u80fd];B[ee])";  // both kanji end in byte 0x5C
        File f = write("sjis.sgf", sgf.getBytes(Charset.forName("Shift_JIS")));
        Game g = new SGFLoader().newGame(f.getPath());
        // The title keeps only the escaped ], and the player name comes through whole.
        assertEquals("\u8868]", g.getGameSettings().getTitle());
        assertEquals("\u80fd", g.getGameSettings().getBlackPlayer().getID());
    }
}
