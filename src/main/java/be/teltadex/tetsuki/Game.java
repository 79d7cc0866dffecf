package be.teltadex.tetsuki;

/**
	A class representing a Go game. Coordinates are passed as {@link Position}.
*/
public class Game extends NativeObject {
	/**
	 * Creates a new native game from the settings. Java owns it, so finalize deletes it.
	 */
	public Game(GameSettings settings) {
		super(newGameWithSettings(settings.nativePointer));
		ownedByJava = true;
	}

	/**
	 * Wraps an existing native game without taking ownership, so finalize never deletes it.
	 */
	public Game(long pointer) {
		super(pointer);
		ownedByJava = false;
	}

	@Override
	public void finalize() throws Throwable {
		// Only games created by the settings constructor are deleted; a wrapped pointer is left to
		// whoever owns it.
		if (ownedByJava)
			deleteGame(nativePointer);
		super.finalize();
	}

	public native int getMoveNr(boolean mainMovesOnly);
	public native int getMoveNrOfStone(Position p);

	public native void getCurrentCapture(int n, Position p); // n=0, 1, 2...
	public native int getNrOfCurrentCaptures();

	public native boolean isWonOnPoints();

	public native int getWhitePrisoners();
	public native int getBlackPrisoners();

	public native boolean getCurrentMove(Position p); // returns false if there are no moves
	public native int getMoveNrWithCommentedVariation(int moveNr, int nth);
	public native int getNrOfMovesWithCommentedVariations(int moveNr);
	public native int getNrOfCommentedVariationsAtMove(int moveNr);
	/**
	 Look at moves in the current or commented variations.
	 @param index For index = 0: the move after the current move in this variation. index = 1: the move after the current move in the first commented variation. Etc.
	*/
	public native void getNextMove(int index, Position p);
	public native int getNrOfNextMoves();

	public native boolean removeDeadGroup(Position p);

	public native boolean isMovePlayMove(int moveNr, Position p); // whether the move moveNr starts at p
	public native boolean isLastMovePlayMove(Position p); // whether the last move in the game starts at p

	public native boolean forwardIntoVariation(Position p, boolean right);

	public GameSettings getGameSettings() { return gameSettings; }

	/**
	 Plays a move or handicap stone.
	 @param force Force playing whatever the state of the game.
	*/
	public native boolean play(Position p, boolean isHandicap, boolean force);
	public native void deleteCurrentMove();
	public native boolean handicap(int nrOfStones);
	public native int getPassCount();
	public native boolean pass(boolean force);
	public native boolean resign(int newTurn, boolean hasTimeLeft, boolean hasByoYomi);
	public native boolean done(boolean isInMainVariation, boolean departFromMainVariation);

	public native boolean toggleDame(Position p);
	public native void saveCopy(String path, String name, String comment);

	protected static native long newGameWithSettings(long nativeGameSettings);
	protected static native void deleteGame(long nativeGame);
	protected native long getLongGoban();
	protected native long getLongGameSettings();
	protected native long getLongWhiteTimer();
	protected native long getLongBlackTimer();
	protected native long getLongConversation();
	public native int getLastMoveNr(boolean mainMovesOnly);
	public native int getNrOfMovesAfterCurrentMove(boolean mainMovesOnly);

	public native void Wind(int steps, boolean include);
	/**
	 * 9999 steps is taken to exceed any game's move count, so this winds to the start or, below,
	 * to the end.
	 */
	public void WindToBegin() { Wind(-9999, false); }
	public void WindToEnd() { Wind(9999, true); }

	public native boolean hasReconnectTimer();
	public native int getReconnectTimerSeconds(long thenInMilliseconds);
	
	public native int getTurn(); // one of WhitesTurn etc.

	public native boolean isBeforeFirstMove();
	public native boolean isAfterLastMove();
	public native boolean isScoring();
	public native boolean isOver();
	public native boolean isWonOnTime();

	public native boolean isBlackDoneScoring();
	public native boolean isWhiteDoneScoring();

	/**
	 * Returns null whenever getTurn gives anything other than BlacksTurn or WhitesTurn, such as
	 * Scoring or a result.
	 */
	public Player getPlayerInTurn() {
		int t = getTurn();
		if (t == BlacksTurn) {
			return gameSettings.getBlackPlayer();
		} else if (t == WhitesTurn) {
			return gameSettings.getWhitePlayer();
		}
		return null;
	}

	public Goban getGoban() { return currentBoard; }
	/**
	 * Field initializers run after super(...) returns, so these native getters already see the
	 * wrapped pointer. ownedByJava is assigned only afterwards, in the constructor body.
	 */
	protected Goban currentBoard = new Goban(getLongGoban());

	private native long getLongVariation(int moveNr, int nth);

	public Game getCommentedVariation(int moveNr, int nth) {
		// The variation is wrapped by the non-owning constructor, so dropping it never deletes
		// native memory.
		return new Game(getLongVariation(moveNr, nth));
	}

	public PlayerTimer getBlackPlayerTimer() { return blackTimer; }
	protected PlayerTimer blackTimer = new PlayerTimer(getLongBlackTimer());
	public PlayerTimer getWhitePlayerTimer() { return whiteTimer; }
	protected PlayerTimer whiteTimer = new PlayerTimer(getLongWhiteTimer());
	public Conversation getConversation() { return conversation; }
	protected Conversation conversation = new Conversation(getLongConversation());

	protected GameSettings gameSettings = new GameSettings(getLongGameSettings());
	
	/**
	 * These are values from getTurn and game results. Black is positive and white negative, e.g.
	 * BlacksTurn 1 vs WhitesTurn -1 and BlackWon 2 vs WhiteWon -2.
	 */
	static final int Scoring = 0;
	static final int BlacksTurn = 1;
	static final int WhitesTurn = -1;
	static final int BlackWon = 2;
	static final int WhiteWon = -2;
	static final int Tie = 3;
	static final int Undecided = 4;

	private boolean ownedByJava;
}
