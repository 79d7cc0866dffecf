/*
 * Builds a native score count from a game's native pointer and exposes territories, scores and
 * per-point states from it. It frees the native count in finalize before the superclass cleanup.
 */
package be.teltadex.tetsuki;

public class ScoreCount extends NativeObject {
    public ScoreCount(Game game) {
        super(newScoreCount(game.nativePointer));
    }
    @Override
    protected void finalize() throws Throwable {
        deleteScoreCount(nativePointer);
        super.finalize();
    }

    private static native long newScoreCount(long nativeGamePointer);
    private static native void deleteScoreCount(long nativePointer);

    public native int getBlackTerritory();
    public native int getWhiteTerritory();
    public native float getBlackScore();
    public native float getWhiteScore();

    public native int getState(Position pos);
    /**
     * Values that getState results can be compared with: black kinds are positive, white kinds are
     * their negatives, and 0, 3 and 4 belong to neither colour.
     */
    static final int Unknown = 0;
    static final int BlackStone = 1;
    static final int BlackTerritory = 2;
    static final int WhiteStone = -1;
    static final int WhiteTerritory = -2;
    static final int Dame = 3;
    static final int ManualDame = 4;
}
