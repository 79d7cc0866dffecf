/*
 * Exposes app settings as static native calls and adds three Java helpers that convert server text
 * between bytes and strings. decode and encode read getEncoding on each call and map 0 to Shift
 * JIS, 1 to ISO 8859-1, 2 to ISO 8859-2 and any other value to UTF-8, so text only round-trips
 * when both calls see the same setting; decodeShiftJIS ignores the setting.
 */
package be.teltadex.tetsuki;

// JAVA/JNI functions
public class Preferences
{
	public static native void save();

	public static native void init(boolean firstTime, String home, String resources);
	
	public static native int getStatus();
	public static native void setStatus(int i);
	public static native boolean moveConfirmation();
	public static native void setMoveConfirmation(boolean f);

	public static native String getNameForEncoding(int i);
	public static native int getEncoding();
	public static native void setEncoding(int encoding);
	public static native boolean isJapaneseUser();
	public static native int getNrOfEncodings();
	public static native String getServerAddress();
	public static native void setServerAddress(String address);
	public static native int getPort();
	public static native void setPort(int port);
	public static native String getLoginID();
	public static native void setLoginID(String loginID);
	public static native String getLoginPassword();
	public static native void setPassword(String password);
	public static native boolean isGuestLogin();

    public static native String getInfoText();
    public static native void setInfoText(String s);
    public static native String getCopyright();
    public static native boolean isMessageShown(int i);
    public static native void setMessageShown(int i);

    /**
     * Read on each resume of the players screen to decide whether the list must be rebuilt.
     */
    public static native boolean japaneseRanking();
    public static native void setJapaneseRanking(boolean japaneseRanking);
    public static native boolean getShowCoordinates();
    public static native void setShowCoordinates(boolean f);
    public static native int getStonesStyle();
    public static native void setStonesStyle(int style);
    public static native int getWoodStyle();
    public static native void setWoodStyle(int style);
    public static native boolean getAutoZoom();
    public static native void setAutoZoom(boolean autozoom);
    public static native boolean getZoom();
    public static native void setZoom(boolean zoom);
    public static native int getBackgroundStyle();
    public static native void setBackgroundStyle(int styleinfo);
    public static native float getSoundVolume();
    public static native void setSoundVolume(float soundvolume);
    /**
     * Feeds PlayersListAdapter.setMode, which reads 0 as all players, 1 as available players only
     * and 2 as friends.
     */
    public static native int getPlayerListMode();
    public static native void setPlayerListMode(int i);
    public static native float getReplayInterval();
    public static native void setReplayInterval(float f);
    public static native void setDefaultGameSettings(long ptr, boolean myRegularSettings);
	public static native void getDefaultGameSettings(long ptr, boolean myRegularSettings);
	public static native void setDefaultSeekSettings(long ptr);
	public static native void getDefaultSeekSettings(long ptr);

	/**
	 * A null array also lands in the catch and yields an empty string.
	 */
	public static String decodeShiftJIS(byte[] array)
	{
		/* Never throw; return an empty string on failure */
		try
		{
			return new String(array, "SJIS");
		}
		catch (Exception e)
		{
			return "";
		}
	}
	/**
	 * An empty result can mean either empty input or a failed decode; callers cannot tell them
	 * apart.
	 */
	public static String decode(byte[] array)
    {
		/* Never throw; return an empty string on failure */
    	int encoding = getEncoding();

		String s;
		try {
			// For example, encoding 3 or -1 falls through to the UTF8 branch.
			if (encoding == 0) {
				s = new String(array, "SJIS");
			}
			else if (encoding == 1) {
				s = new String(array, "ISO8859_1");
			}
			else if (encoding == 2) {
				s = new String(array, "ISO8859_2");
			}
			else {
				s = new String(array, "UTF8");
			}
		}
		catch (Exception e) {
			return "";
		}

        return s;
	}
    
    /**
     * String.getBytes replaces unmappable characters instead of throwing, so null here comes from
     * a null string or an unsupported charset name; callers must check for it.
     */
    public static byte[] encode(String s)
	{
		/* Never throw; return null on failure */
		int encoding = getEncoding();

		try {
			if (encoding == 0) {
				return s.getBytes("SJIS");
			}
			else if (encoding == 1) {
				return s.getBytes("ISO8859_1");
			}
			else if (encoding == 2) {
				return s.getBytes("ISO8859_2");
			}
			else {
				return s.getBytes("UTF8");
			}
		}
		catch (Exception e) {
			return null;
		}
	}
}
