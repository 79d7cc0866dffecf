/*
 * Wraps a native time-control record. Getters report initial time, periods, stones and which
 * extra-time scheme applies. Each setAs method switches the record to one scheme (sudden death,
 * Canadian, Japanese or kouryo) with its numbers.
 */
package be.teltadex.tetsuki;

public class GameTimeSettings extends NativeObject
{
	public GameTimeSettings(long pointer)
	{
		super(pointer);
	}
	
	public native int getPeriod();
	public native int getNrOfPeriods();
	public native int getNrOfStones();
	public native boolean isTimeless();
	public native int getInitialTime();
	public native boolean hasExtraTime();
	public native int getTimePerMove();
	public native boolean isCanadianExtraTime();
	public native boolean isJapaneseExtraTime();
	public native boolean isKouryoExtraTime();

	public native void setAsSuddenDeath(int initialTime);
	public native void setAsCanadianExtraTime(int initialTime, int nrOfStones, int stonesMain);
	public native void setAsJapaneseExtraTime(int initialTime, int timePerPeriod, int nrOfPeriods);
	public native void setAsKouryoExtraTime(int initialTime, int timePerMove, int extraTime, int extraPeriods);
	public native void setInitialTime(int initialTime);

	/**
	 * Compares natively against the other record's pointer, so that must be non-null. As an
	 * overload it is not called through Object-typed equals.
	 */
	public boolean equals(GameTimeSettings that)
	{
		return equalsLong(that.nativePointer);
	}
	private native boolean equalsLong(long thatPointer);
}
