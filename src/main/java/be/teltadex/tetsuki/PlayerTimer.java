/*
 * Wraps a native player clock whose state is set and advanced by native calls that take the
 * current UTC time as an argument. Unlike Player, it defines no finalize of its own.
 */
package be.teltadex.tetsuki;

public class PlayerTimer extends NativeObject {
    public PlayerTimer(long ptr) {
        super(ptr);
    }

    public native void set(long nowInUTC, int time, int nrOfStones, int nrOfPeriods, boolean newUnitPeriod);
    public native int getTime();
    public native void update(long nowInUTC, boolean mayTickDown);
    public native boolean isNearlyOutOfTime();
    public native boolean isInExtraTime();
    public native int getNrOfStones();
    public native int getNrOfByoYomiStones();
    public native int getNrOfPeriods();

    public static native long getCurrentTime();
}
