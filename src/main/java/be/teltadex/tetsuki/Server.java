/*
 * Wraps a native server object: the constructor creates it through newServer and finalize frees it
 * through deleteServer, using the inherited nativePointer. Most calls go straight to native
 * methods. Request and observe calls get a native handle from a private method and wrap it in a
 * Java object such as a request or a Messenger, which the caller then polls or listens to.
 * Arguments that are Java wrappers are passed to native code as their nativePointer. The int
 * constants name connection states and the case codes for report.
 */
package be.teltadex.tetsuki;

public class Server extends NativeObject {
	Server(boolean am) {
		// The native server is created before the superclass constructor stores its pointer, so
		// every later native call has an object to act on.
		super(newServer(am));
	}

	/**
	 * The native object is released when the Java wrapper is finalized, and the superclass's
	 * finalization runs after that.
	 */
	@Override
	public void finalize() throws Throwable {
		deleteServer(nativePointer);
		super.finalize();
	}

	private static native long newServer(boolean am);

	private static native void deleteServer(long nativePointer);

	public native void connectFromPreferences(boolean isReconnect);

	public native void disconnect(boolean voluntarily);

	/**
	 * Only the hints' native pointer crosses into native code.
	 */
	public void connectFromObserveHints(ObserveHints observeHints) {
		connectFromLongObserveHints(observeHints.nativePointer);
	}

	private native void connectFromLongObserveHints(long observeHints);

	public native int getNrOfRooms();

	public native int getRoomID(int roomIndex);

	public native byte[] getRoomName(int index, boolean full);

	public native void setStatus(int statusUID);

	public native void setMyInfoText(byte[] bytes);

	public native void kibitz(int gameID, byte[] bytes);

	public native int getCurrentRoomID();

	public native void enterRoom(int roomID);

	/**
	 * Each observe call returns a new Messenger wrapping a new native handle.
	 */
	public Messenger observeError() {
		return new Messenger(longObserveError());
	}

	public PlayerListRequest requestPlayerList() {
		return new PlayerListRequest(longRequestPlayerList());
	}

	public PlayerListRequest requestPlayerListNow() {
		return new PlayerListRequest(longRequestPlayerListNow());
	}

	/**
	 * The player's native pointer is passed in, and the returned handle is wrapped in a request
	 * that callers check with isDone or a listener.
	 */
	public PlayerDetailsRequest requestPlayerDetails(Player player) {
		return new PlayerDetailsRequest(longRequestPlayerDetails(player.nativePointer));
	}

	public native int getErrorState();

	public native int getNrOfSeekTimeSettings();

	/**
	 * n is an index below getNrOfSeekTimeSettings.
	 */
	public GameTimeSettings getSeekTimeSettings(int n) {
		return new GameTimeSettings(getLongSeekTimeSettings(n));
	}

	public GameListRequest requestGameList() {
		return new GameListRequest(longRequestGameList());
	}

	public void addObserveHints(ObserveHints observeHints) {
		addLongObserveHints(observeHints.nativePointer);
	}

	private native void addLongObserveHints(long observeHints);

	public GameDetailsRequest requestGameDetails(int gameID) {
		return new GameDetailsRequest(longRequestGameDetails(gameID));
	}

	public GameRequest observeGame(int gameID) {
		return new GameRequest(longObserveGame(gameID));
	}

	public GameRequest observeMyNextGame() {
		return new GameRequest(longObserveMyNextGame());
	}

	public Messenger observePlayer(String ID) {
		return new Messenger(longObservePlayer(ID));
	}

	public native String getMyID();

	public native int getMyGameID();

	public native String[] getFriends();
	
	public native boolean isMyFriend(String ID);
	
	public native void markAsFriend(String playerID, boolean friend);
	
	public native boolean isGuestLogin();
	
	public InvitationsRequest observeInvitations() {
		return new InvitationsRequest(longObserveInvitations());
	}

	public native void acceptInvitation(long invitation);

	public native void declineInvitation(long invitation);

	public native void invite(long invitation);

	public native void ping();

	public Messenger observeUndoRequest() {
		return new Messenger(longObserveUndoRequest());
	}

	public native void answerUndoRequest(boolean b);

	public Messenger observeRoomChange() {
		return new Messenger(longObserveRoomChange());
	}
	
	public Messenger observeFriends() {
		return new Messenger(longObserveFriends());
	}

	public native void requestForUndo();
	
	public native void donateTime(int seconds);
	
	/**
	 * A native handle of 0 means no player with that ID was found, so null is returned instead of
	 * a wrapper.
	 */
	public Player findPlayer(String ID) {
		long defaultPlayer = newFindPlayer(ID);
		if (defaultPlayer == 0)
			return null;
		else
			return new Player(defaultPlayer, true);
	}

	public native boolean done();

	private native long longObserveError();

	private native long longRequestPlayerList();

	private native long longRequestPlayerListNow();

	private native long longRequestPlayerDetails(long defaultPlayer);

	private native long longRequestGameList();

	private native long getLongSeekTimeSettings(int n);

	private native long longRequestGameDetails(int gameID);

	private native long longObserveGame(int gameID);

	private native long longObserveMyNextGame();

	private native long longObservePlayer(String ID);

	private native long longObserveInvitations();

	private native long longObserveUndoRequest();

	private native long longObserveRoomChange();
	
	public native long longObserveFriends();

	private native long newFindPlayer(String ID);

	public native boolean toggleDame(Position position);

	public native boolean playAt(Position position);

	public native boolean playHandicap(int nrOfStones);

	public native void pass();

	public native void resign();

	public native void report(int gameCase);

	public native boolean removeDeadStones(Position position);

	public native void recount();

	public native void say(byte[] bytes);

	public native void sayTo(byte[] bytes, String name);

	/**
	 * Connection states, with distinct values 0 through 4.
	 */
	public static final int connected = 0;
	public static final int couldNotConnect = 1;
	public static final int disconnected = 2;
	public static final int connecting = 3;
	public static final int disconnectedVoluntarily = 4;

	/**
	 * Case codes for report, numbered from 100 so they do not overlap the connection states.
	 */
	public static final int reportUselessMoves = 100;
	public static final int reportOffensiveChatWhilePlaying = 101;
	public static final int reportNoGameSituation = 102;
	public static final int reportTerritoryNotClosed = 103;
	public static final int reportScoringDisagreement = 104;
	public static final int reportOffensiveChatWhileScoring = 105;

	public native boolean changePassword(String password);
	
	public native boolean isPasswordValid(String password);
}
