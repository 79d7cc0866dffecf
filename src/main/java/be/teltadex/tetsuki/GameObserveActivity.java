/*
 * Shows a game being observed, either on the main server or on a separate connection handed in
 * before creation. Static fields carry the game ID and server from setStaticGameAndServer into
 * onCreate, which consumes and clears them. setObserveGameID swaps the GameRequest, whose listener
 * pushes results into updateGame. A connection listener remembers the game while the link is down
 * and observes it again when the error state returns to 0. Chat is routed as kibitz to the game,
 * and the chat info line lists registered observers.
 */
package be.teltadex.tetsuki;

import android.os.Bundle;

public class GameObserveActivity extends OnlineGameActivity {
	/**
	 * -1 means no game was handed in; onCreate then observes nothing.
	 */
	private static int sGameID = -1;
	private static Server sSpecialServer = null;

	/**
	 When creating the activity, would you like to pass along a game ID and a special server (i.e., a separate connection to open the game with)?
	 Must be called before onCreate().
	*/
	public static void setStaticGameAndServer(int gameID, Server specialServer) {
		sGameID = gameID;
		sSpecialServer = specialServer;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		specialServer = sSpecialServer;
		if (sGameID >= 0)
			setObserveGameID(sGameID);
		// Cleared so a later activity created without a fresh setStaticGameAndServer call does not
		// reuse these values.
		sGameID = -1;
		sSpecialServer = null;
		// Registered on whatever getServer returns; onDestroy removes it from the same server, so
		// specialServer must not change in between.
		getServer().observeError().addListener(reconnectListener);
	}

	Server getServer() { return specialServer != null ? specialServer : Main.getMainServer(); }

	@Override
	public void onDestroy() {
		getServer().observeError().removeListener(reconnectListener);
		// The request is released before the separate connection is closed; the main server is
		// never disconnected here.
		releaseRequest();
		if (specialServer != null)
			specialServer.disconnect(true);
		super.onDestroy();
	}

	/**
	 * oldGameID -1 means nothing to restore. For example, while watching game 57, a loss state
	 * stores 57 and clears gameID; state 0 then observes 57 again and resets oldGameID.
	 */
	private Listener reconnectListener = new Listener() { // in case we disconnect, observe the game again once the connection is back
		protected int oldGameID = -1;
		@Override
		public boolean Do() {
			// error states 2 and 4: connection lost
			if ((getServer().getErrorState() == 2 || getServer().getErrorState() == 4) && oldGameID == -1) {
				oldGameID = gameID;
				setObserveGameID(-1);
			}
			// error state 0: connected
			if (getServer().getErrorState() == 0) {
				// With a separate connection, the game is re-observed as ID 0.
				if (specialServer != null)
					oldGameID = 0;
				if (oldGameID >= 0) {
					setObserveGameID(oldGameID);
					oldGameID = -1;
				}
			}
			return true;
		}
	};

	protected int gameID = -1;
	protected Server specialServer = null;
	protected GameRequest gameRequest = null;

	private void releaseRequest() {
		if (gameRequest == null)
			return;
		gameRequest.removeListener(gameListener);
		gameRequest.release();
		gameRequest = null;
	}

	public void setObserveGameID(int set) {
		if (gameID == set)
			return;
		// A negative ID only clears gameID and keeps the current request.
		if (gameRequest != null && set >= 0)
			releaseRequest();
		gameID = set;
		if (gameID >= 0) {
			gameRequest = getServer().observeGame(gameID);
			gameRequest.addListener(gameListener);
			// Runs the listener at once so a result that is already available gets shown.
			if (gameRequest.isAvailable())
				gameListener.Do();
		}
	}

	private Listener gameListener = new Listener() {
		@Override
		public boolean Do() {
			if (gameRequest.isAvailable())
				updateGame(gameRequest.getResult());
			return true;
		}
	};

	@Override
	public void onGobanTapped(Position p, boolean twice) {
		if (checkCommentTap(p, twice))
			return;
		// When it is not the user's turn and zoom is off, a tap steps forward one move.
		if (!isMyTurn() && !isZoomEnabled()) {
			goForward(1, false, true);
		} else {
			super.onGobanTapped(p, twice);
		}
	}

	@Override
	public boolean canSpeak() {
		if (game == null)
			return false;
		if (specialServer != null)
			return false;
		if (game.isOver())
			return false;
		if (getServer().getErrorState() != 0)
			return false;
		if (getServer().isGuestLogin())
			return false;
		return true;
	}

	@Override
	public void speak(String msg) {
		if (specialServer != null)
			return;
		getServer().kibitz(gameID, Preferences.encode(msg));
	}

	@Override
	public String infoTextForChatView() {
		if (specialServer != null)
			return ""; // no chatting anyway
		PlayerListRequest request = getServer().requestPlayerListNow();
		// Answers with an empty text instead of waiting for the list.
		if (!request.isDone())
			return "";
		int nrOfOtherObservers = 0;
		String name = "";
		for (int i = 0; i < request.getNrOfPlayers(); i++) {
			Player p = request.getPlayerAtIndex(i);
			// The user counts as an observer unless getMyGameID equals this game's ID; other
			// players count only if not a guest and watching this game.
			if (p.getID().equals(getServer().getMyID())) {
				if (getServer().getMyGameID() == gameID)
					continue;
			} else {
				if (p.getID().startsWith("guest"))
					continue; // we're only concerned about registered players
				int obgame = p.gameWatching();
				if (obgame < 0 || obgame != gameID)
					continue;
			}
			nrOfOtherObservers++;
			// Names are joined with commas, giving "alice, bob" for two observers.
			if (nrOfOtherObservers == 1)
				name = p.getID();
			else
				name = name + ", " + p.getID();
		}
		if (nrOfOtherObservers == 0)
			return getString(R.string.no_observers);
		if (nrOfOtherObservers == 1)
			return String.format(getString(R.string.one_observer_s), name);
		return String.format(getString(R.string.n_observers_s), nrOfOtherObservers, name);
	}
	
	@Override
	public int nrOfMovesToShowCommentMarks() {
		return 5;
	}
}
