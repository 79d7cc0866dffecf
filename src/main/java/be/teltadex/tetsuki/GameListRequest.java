/*
 * Exposes a native game list through per-index getters; every getter takes n from 0 up to
 * getNrOfGames() minus one and reads the same entry.
 */
package be.teltadex.tetsuki;

public class GameListRequest extends BaseRequest {
	public GameListRequest(long pointer) { super(pointer); }

	public native String getTitle(int n); // for n = 0, 1, ...
	public native int getGameID(int n);
	public native String getWhiteName(int n);
	public native float getWhiteRank(int n);
	public native String getWhiteTitle(int n);
	public native String getBlackName(int n);
	public native float getBlackRank(int n);
	public native String getBlackTitle(int n);
	public native int getNrOfMoves(int n);
	public native int getNrOfObservers(int n);
	/**
	 * Upper bound for n in the getters above.
	 */
	public native int getNrOfGames();
}
