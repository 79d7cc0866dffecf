/*
 * Wraps a native collector created for a server, together with a Messenger for its change
 * notifications. finalize always deletes the native collector. The invitation getters turn a zero
 * native pointer into null; otherwise they use the borrowing Invitation constructor, so Java never
 * frees those invitations.
 */
package be.teltadex.tetsuki;

public class InvitationsCollector extends NativeObject
{
	public Messenger changeMessenger;

	public InvitationsCollector(Server server)
	{
		super(newCollector(server.nativePointer));
		// Built only after the native collector exists, since it asks that collector for its
		// messenger pointer.
		changeMessenger = new Messenger(GetNativeChangeMessenger());
	}

	@Override
	public void finalize() throws Throwable
	{
		deleteCollector(nativePointer);
		super.finalize();
	}

	public Invitation GetOpenInvitation()
	{
		long invitationP = GetNativeOpenInvitation();
		if ( invitationP == 0 )
			return null;
		else
			return new Invitation(invitationP);
	}

	public Invitation GetLastInvitation(int number)
	{
		long invitationP = GetNativeLastInvitation(number);
		if ( invitationP == 0 )
			return null;
		else
			return new Invitation(invitationP);
	}

	public Quote GetLastQuote(int number)
	{
		long quoteP = GetLongLastQuote(number);
		if ( quoteP == 0 )
			return null;
		else
			return new Quote(GetLongLastQuote(number));
	}

	public native int  GetNrOfItems();
	public native int  GetNrOfUnreadItems();
	public native void MarkPlayerAsRead(String playerName);
	public native void ClearItem(String playerName);
	public native boolean IsItemRead(int index);
	public native String  GetName(int index);
	public native long GetLongLastQuote(int number);    

	private native long GetNativeChangeMessenger(); 
	private native long GetNativeOpenInvitation();    
	private native long GetNativeLastInvitation(int number);    

	private static native long newCollector(long serverP);
	private static native void deleteCollector(long collectorP);
}
