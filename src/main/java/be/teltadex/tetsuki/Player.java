/*
 * Java handle on a native player record: nearly every accessor is a native call on the pointer
 * kept by NativeObject. The ownedByJava flag decides whether finalize frees that record. Handles
 * that wrap an existing pointer don't own it by default, while copies and players created from an
 * ID are allocated natively here and are freed when collected. Static natives set up the localized
 * rank names used when players are displayed.
 */
package be.teltadex.tetsuki;

public class Player extends NativeObject implements Comparable<Player> {
    /// from localized strings
    public static native String getNameForRank(float rank);
    public static native String getNameForRankSection(int rank, boolean plural);

    /**
     * The handle does not own the record, so the native side must keep it alive for as long as
     * this object is used.
     */
    public Player(long ptr) {
        super(ptr);
        ownedByJava = false;
    }
    public Player(long ptr, boolean ownedByJava) {
        super(ptr);
        this.ownedByJava = ownedByJava;
    }
    /**
     * newPlayer makes a separate native copy, which this handle owns and frees, so it stays valid
     * even after the source player is deleted.
     */
    public Player(Player p) {
        super(newPlayer(p.nativePointer));
        ownedByJava = true;
    }
    public Player(String id) {
        super(newPlayerWithID(id));
        ownedByJava = true;
    }

    public native String getID();
    public native String getTitle();
    public native boolean hasTitle();
    public native float getRank();
    public native String getFullRank();
    public native String getShortNameForRank();
    public native String getCountry();
    public native int gameWatching();
    public native int gamePlaying();
    public native boolean isSeekingGame();
    public native boolean isRefusingGames();
    public native boolean isOffline();
    public native boolean isAvailable();
    public native byte[] getInfoText();
    public native void setInfoText(byte[] textUTF8);
    /**
     * Comparable ordering is done entirely in native code.
     */
    public native int compareTo(Player p);
    public native boolean equalsPlayer(Player p);
    public native void setStatus(int status);
    public native boolean supportsNMatch();
    public native void setSupportsNMatch(boolean nMatch);
    public native boolean isRankProven();

    public native int getRankSection();
    public native int getWins();
    public native int getLosses();
    public native float getRankDifference(final Player opponent);

    public static native long newPlayer(long ptr);
    public static native long newPlayerWithID(String id);

    public static native void deletePlayer(long p);

    public static native void setShodanRank(int shodan_index);
    static native void setLocalizedRanks(String shodan, String nidan, String sandan, String yondan, String godan, String pro_player, String pro_master, String pro_insei);
    static native void setLocalizedDanRank(int section_index, String name);

    /**
     * Only owned records are deleted, which keeps non-owning handles from freeing memory the
     * native side still uses.
     */
    public void finalize() throws Throwable {
        if (ownedByJava)
            deletePlayer(nativePointer);
        super.finalize();
    }

    private boolean ownedByJava;
}
