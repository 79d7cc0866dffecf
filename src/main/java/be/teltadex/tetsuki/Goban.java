/*
 * Exposes a natively held board to Java: intersection states are read per Position, and stars and
 * marks are listed by index into caller-supplied Position objects.
 */
package be.teltadex.tetsuki;

public class Goban extends NativeObject {
    public static final int Empty = 0;
    public static final int Black = 1;
    public static final int Dame = 2;
    public static final int White = -1;

    /**
     * Wraps an existing native handle supplied by the caller.
     */
    public Goban(long initWith) {
        super(initWith);
    }

    native public int getNrOfRows();
    native public int getNrOfColumns();

    native public boolean hasStone(Position p);
    native public int getState(Position p);
    native public int getNrOfStars();
    native public void getStar(int index, Position outPosition);
    native public int getNrOfMarks();
    native public void getPositionOfMark(int index, Position outPosition);
    native public String getSymbolOfMark(int index);
}
