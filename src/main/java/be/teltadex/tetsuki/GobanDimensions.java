/*
 * Computes board layout geometry in native code. An instance is set up with initForTotalView or
 * initForFullSize for a target Rect and board size. It is then queried for pixel rectangles and
 * points for lines, stones, marks and labels, and maps screen points back to board positions.
 */
package be.teltadex.tetsuki;

import android.graphics.Point;
import android.graphics.Rect;

public class GobanDimensions extends NativeObject {
    public GobanDimensions() {
        // Allocates its own native object, unlike Goban, which wraps a supplied handle.
        super(newLongGobanDimensions());
    }

    /**
     * Frees the native object when the garbage collector finalizes this instance, pairing with the
     * allocation in the constructor.
     */
    public void finalize() throws Throwable {
        deleteLongGobanDimensions(nativePointer);
    }


    private static native long newLongGobanDimensions();
    private static native void deleteLongGobanDimensions(long obj);

    native public int getCellWidth();

    native public void initForTotalView(Rect targetBounds, int nrOfRows, int nrOfColumns,
                                        float labelSizeToCellWidth,
                                        boolean hadLabels, boolean hadMarks, boolean hadTerritoryMarks);

    /**
     * Builds a full-size layout, taking another instance, sourceDimensions, as input alongside the
     * target bounds.
     */
    native public void initForFullSize(Rect targetBounds, int nrOfRows, int nrOfColumns,
                                       float labelSizeToCellWidth,
                                       boolean hadLabels, GobanDimensions sourceDimensions);


    native public float getOpacityForLine(boolean isTick);

    /**
     * These getters write their result into the caller's Rect instead of returning a new one.
     */
    native public void getRectForVerticalLine(int column, Rect boundsRect);
    native public void getRectForHorizontalLine(int row, Rect boundsRect);

    native public void getRectForStone(Position position, Rect boundsRect);
    native public void getRectForDameMark(Position position, Rect boundsRect);
    native public void getRectForShadow(Position position, Rect boundsRect);
    native public void getRectForStar(Position position, Rect boundsRect);
    native public void getRectForLastPlayedDot(Position position, Rect boundsRect);
    native public void getRectForVariationDot(Position position, Rect boundsRect);
    native public void getRectForTerritory(Position position, Rect boundsRect);


    native public void getTotalRect(Rect outputRect);


    native public void getCenterOfStone(Position position, Point outputPoint);
    native public void getIntersection(Position position, Point outputPoint);

    /**
     * Maps a screen point to fractional board coordinates; getPositionOfPoint gives the whole-cell
     * Position instead.
     */
    native public float getFloatColumnOfPoint(Point point);
    native public float getFloatRowOfPoint(Point point);

    native public void getPointOfFloatPosition(float row, float col, boolean roundToInt, Point outputPoint);
    native public void getPositionOfPoint(Point point, Position outputPosition);
    native public int getLabelSize();
    native public int getDameLineWidth();
    native public int getXForColumnLabel(int col);
    native public int getYForRowLabel(int row);
}
