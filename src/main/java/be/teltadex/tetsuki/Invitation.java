/*
 * Wraps a native invitation pointer and records whether Java must free it. The one-argument
 * constructor only borrows a pointer, so finalize leaves it alone. The copy constructor asks
 * native code for a new invitation built from another one's pointer and marks it owned, so
 * finalize deletes it. Each getter wraps the native pointer it gets back in a new Java object.
 */
package be.teltadex.tetsuki;

public class Invitation extends NativeObject
{
	private boolean ownedByJava = false;

	public Invitation(long invitationP)
	{
		super(invitationP);
		ownedByJava = false;
	}

	public Invitation(Invitation invitation)
	{
		super(newInvitation(invitation.nativePointer));
		ownedByJava = true;
	}

	@Override
	protected void finalize() throws Throwable
	{
		if ( ownedByJava )
			deleteInvitation(nativePointer);

		super.finalize();
	}

	public GameSettings getGameSettings()
	{
		return new GameSettings(getLongGameSettings());
	}

	public GameTimeSettings getGameTimeSettings()
	{
		return new GameTimeSettings(getLongGameTimeSettings());
	}

	public Player getSender()
	{
		return new Player(getLongSender());
	}

	public Player getReceiver()
	{
		return new Player(getLongReceiver());
	}

	public Player getOpponent()
	{
		return new Player(getLongOpponent());
	}

	public void setOpponent(Player opponent)
	{
		// Passes only the opponent's native pointer; this object does not store the Player.
		setLongOpponent(opponent.nativePointer);
	}

	public native boolean isOpen();
	public native boolean isUsingNMatch();
	public native boolean isSentByBlack();
	public native boolean isSentByMe();
	public native long    getLongTimeOfSending();
	public native void    swapPlayers();

	private static native long newInvitation(long invitationP);
	private native long getLongGameSettings();
	private native long getLongGameTimeSettings();
	private native long getLongSender();
	private native long getLongReceiver();
	private native long getLongOpponent();
	private native void setLongOpponent(long opponentP);

	private static native void deleteInvitation(long invitationP);
}
