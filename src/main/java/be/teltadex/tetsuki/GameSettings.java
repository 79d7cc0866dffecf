/*
 * Java view over a native game-settings record: players, size, komi, handicap, title, date and
 * time settings are all read and written through native calls on the inherited pointer. A settings
 * object built from an existing pointer only wraps it. The no-argument constructor allocates a
 * native record, and finalize deletes it. Dates cross the boundary as yyyy/MM/dd text.
 */
package be.teltadex.tetsuki;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GameSettings extends NativeObject
{
	/**
	 * One shared pattern both writes and reads the native date string.
	 */
	static DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
	
	/**
	 * True only for the no-argument constructor, so only records allocated here are deleted in
	 * finalize.
	 */
	private boolean ownedByJava = false;

	public GameSettings(long pointer)
	{
		super(pointer);
	}
	
	public GameSettings()
	{
		super(newGameSettings());
		ownedByJava = true;
	}
	
	@Override
	public void finalize() throws Throwable
	{
		if (ownedByJava)
			deleteGameSettings(nativePointer); 
		super.finalize();
	}
	
	// players
	public Player getBlackPlayer()
	{
		// Each call wraps the current native pointer in a new Player object.
		return new Player(getLongBlackPlayer());
	}
	
	public Player getWhitePlayer()
	{
		return new Player(getLongWhitePlayer());
	}
	
	public void setBlackPlayer(Player player)
	{
		setLongBlackPlayer(player.nativePointer);
	}
	
	public void setWhitePlayer(Player player)
	{
		setLongWhitePlayer(player.nativePointer);
	}
	
	/**
	 * Built on first call and then reused; later calls return the same wrapper without re-reading
	 * the native pointer.
	 */
	private GameTimeSettings timeSettings = null;
	public GameTimeSettings getTimeSettings()
	{
		if (timeSettings == null)
			timeSettings = new GameTimeSettings(getLongTimeSettings());
		return timeSettings;
	}
	
	public native int getRows();
	public native int getColumns();
	public native float getKomi();
	public native int getNrOfHandicapStones();
	public native int getMaximumHandicap();
	public native boolean blackCanChooseHandicap();
	public native String getTitle();
	public native String getComment();
	public native String getCommentator();
	public boolean hasTitle()
	{
		return (getTitle () != null) && !getTitle ().isEmpty ();
	}
	
	public void setDate(Date date)
	{
		// A null date is stored as an empty string, which getDate maps back to null.
		if (date == null)
			setStringDate("");
		else
			setStringDate(dateFormat.format(date));
	}
	
	public Date getDate()
	{
		String dateString = getStringDate();
		// Both an empty string and text that does not parse as yyyy/MM/dd give null.
		if (dateString.equals(""))
			return null;
		
		try
		{
			return dateFormat.parse(dateString);
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	public native boolean isNigiri();
	public native boolean isIncomplete();

	public native void setSize(int size);
	public native void swapPlayers();
	public native void setKomi(float komi);
	
	public native void setNrOfHandicapStones(int nrOfHandicapStones);
	public native void setTitle(String title);
	public native void setNigiri(boolean nigiri);
	public native void makeFair(boolean asBlack);
	
	public void setGameTimeSettings(GameTimeSettings timeSettings)
	{
		setLongGameTimeSettings(timeSettings.nativePointer);
	}
	public native void setLongGameTimeSettings(long timeSettingsPointer);
	
	private native long getLongBlackPlayer();
	private native long getLongWhitePlayer();
	private native long getLongTimeSettings();
	private native void setLongBlackPlayer(long blackPlayerPointer);
	private native void setLongWhitePlayer(long whitePlayerPointer);
	private static native long newGameSettings();
	private static native void deleteGameSettings(long pointer);
	private native String getStringDate();
	private native void setStringDate(String date);

	// localisation of komi string
	static public native void setLocalizedKomiStrings(String even, String half, String three_quarters, String one, String one_and_a_half, String two, String very_large);
	static public native String getNameForKomi(float komi);
}
