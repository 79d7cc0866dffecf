/*
 * Exercises the game rules and record handling through the Java wrappers of the native core. Each
 * rules test builds a Game from a move list with the game helper, then checks board points,
 * prisoners, turn and the count. The record test writes an SGF file with a commented variation and
 * loads it. It then saves the game under a new title through Document and reads the saved file
 * back to check the moves, players and variation comment.
 */
package be.teltadex.tetsuki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules and records of the native core, through the Java wrappers. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /** A new game; a move is {row, column}, or {} for a pass. */
    static Game game(int size, float komi, int[]... moves) {
        // Loads the native core before any settings or game wrapper is made.
        Main.loadJNI();
        GameSettings settings = new GameSettings();
        settings.setSize(size);
        settings.setKomi(komi);
        Game g = new Game(settings);
        // Setup fails at once if any move is refused. An empty array is a pass; any other array is
        // played at row m[0], column m[1].
        for (int[] m : moves)
            assertTrue(m.length == 0 ? g.pass(false) : g.play(new Position(m[0], m[1]), true, true));
        return g;
    }

    /**
     * Reads one board point. The tests treat 0 as empty.
     */
    static int state(Game g, int row, int column) {
        return g.getGoban().getState(new Position(row, column));
    }

    @Test
    public void aKoIsRetakenOnlyAfterAMoveElsewhere() {
        // Black's stone at 1,3 takes the white one at 1,2 and stands in atari: a ko.
        Game g = game(5, 0, new int[] {1, 1}, new int[] {1, 2}, new int[] {0, 2}, new int[] {0, 3},
                new int[] {2, 2}, new int[] {2, 3}, new int[] {4, 4}, new int[] {1, 4}, new int[] {1, 3});
        // The white stone at 1,2 is gone and counts as Black's single prisoner.
        assertEquals(0, state(g, 1, 2));
        assertEquals(1, g.getBlackPrisoners());
        // An immediate retake at 1,2 is refused, and the turn stays with White.
        assertFalse(g.play(new Position(1, 2), true, true));
        assertEquals(Game.WhitesTurn, g.getTurn());
        // White plays elsewhere at 4,0 and Black answers at 3,0, so the ko may now be retaken.
        assertTrue(g.play(new Position(4, 0), true, true));
        assertTrue(g.play(new Position(3, 0), true, true));
        // The retake captures the black ko stone at 1,3, which becomes White's one prisoner.
        assertTrue(g.play(new Position(1, 2), true, true));
        assertEquals(0, state(g, 1, 3));
        assertEquals(1, g.getWhitePrisoners());
    }

    @Test
    public void suicideIsRefused() {
        Game g = game(5, 0, new int[] {0, 1}, new int[] {4, 4}, new int[] {1, 0}, new int[] {4, 3}, new int[] {3, 3});
        // A white stone at 0,0 would have no liberty, since 0,1 and 1,0 are black, and it would
        // capture nothing. It is refused, and the board, the move count of 5 and the turn are
        // unchanged.
        assertFalse(g.play(new Position(0, 0), true, true));
        assertEquals(0, state(g, 0, 0));
        assertEquals(5, g.getLastMoveNr(false));
        assertEquals(Game.WhitesTurn, g.getTurn());
    }

    @Test
    public void deadStonesAndKomiDecideTheCount() {
        // Black walls off columns 0-1, White columns 3-4, where a black stone dies at 4,4.
        Game g = game(5, 6.5f, new int[] {0, 2}, new int[] {0, 3}, new int[] {1, 2}, new int[] {1, 3},
                new int[] {2, 2}, new int[] {2, 3}, new int[] {3, 2}, new int[] {3, 3}, new int[] {4, 2},
                new int[] {4, 3}, new int[] {4, 4}, new int[] {}, new int[] {});
        // Two passes in a row move the game into scoring.
        assertTrue(g.isScoring());
        assertTrue(g.removeDeadGroup(new Position(4, 4)));
        ScoreCount count = new ScoreCount(g);
        // Black owns columns 0-1, which is 2 × 5 = 10 points. White owns column 4, which is 5
        // points once 4,4 is empty.
        assertEquals(10, count.getBlackTerritory());
        assertEquals(5, count.getWhiteTerritory());
        assertEquals(1, g.getWhitePrisoners());
        // Black scores 10 territory + 0 prisoners = 10. White scores 5 territory + 1 prisoner +
        // 6.5 komi = 12.5.
        assertEquals(10f, count.getBlackScore(), 0);
        assertEquals(12.5f, count.getWhiteScore(), 0);
        // Accepting the count ends the game with White 2.5 ahead, so the turn reads WhiteWon and
        // the win is on points.
        assertTrue(g.done(true, true));
        assertEquals(Game.WhiteWon, g.getTurn());
        assertTrue(g.isWonOnPoints());
    }

    @Test
    public void aRecordWithACommentedVariationSurvivesTheArchive() throws Exception {
        Main.loadJNI();
        // A fresh temporary directory is used as the games path, so the directory size below
        // counts only this record.
        File dir = Files.createTempDirectory("archive").toFile();
        File in = new File(dir, "in.txt");
        // The second variation carries a node name and a comment with an escaped closing bracket.
        Files.write(in.toPath(), ("(;GM[1]FF[4]SZ[9]KM[6.5]PB[Alice]PW[Bob];B[ee];W[cc](;B[gc];W[gg])"
                + "(;B[dc]N[Tesuji]C[The hane \\] works]))").getBytes("UTF-8"));
        Document.setGamesPath(dir.getPath());
        Game loaded = new SGFLoader().newGame(in.getPath());
        loaded.getGameSettings().setTitle("Lesson");
        new Document(loaded, true);
        assertEquals(1, Document.getDirectorySize());

        Game g = new SGFLoader().newGame(new File(dir, "Lesson.sgf").getPath());
        assertEquals(4, g.getLastMoveNr(true));
        assertEquals("Alice", g.getGameSettings().getBlackPlayer().getID());
        // SGF gives the column before the row, so point 2,6 holds the main line's B[gc]. The
        // loaded main line is therefore the first variation, with 4 moves: ee, cc, gc, gg.
        assertEquals(-1, state(g, 2, 6));
        g.Wind(-1, true);
        assertEquals(1, g.getNrOfMovesWithCommentedVariations(999));
        int move = g.getMoveNrWithCommentedVariation(999, 0);
        assertEquals(3, move);
        // The variation's node name reads back as its title, and its comment reads back with the
        // bracket unescaped.
        GameSettings variation = g.getCommentedVariation(move, 0).getGameSettings();
        assertEquals("Tesuji", variation.getTitle());
        assertEquals("The hane ] works", variation.getComment());
    }
}
