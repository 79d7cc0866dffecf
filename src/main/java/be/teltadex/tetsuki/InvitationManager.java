/*
 * Keeps Java copies of the invitations the main server reports, split into sent, received and one
 * open seek invitation. The constructor subscribes to the server's invitations request. Each time
 * it fires, updateListAndNotifyListeners rebuilds the three groups from scratch and then runs each
 * changed listener in the order added. The getters return the live lists, which are cleared and
 * refilled on each update.
 */
package be.teltadex.tetsuki;

import java.util.ArrayList;

public class InvitationManager
{
	ArrayList<Runnable> invitationsChangedListeners = new ArrayList<Runnable>();
	Runnable newInvitationListener;

	ArrayList<Invitation> sent     = new ArrayList<Invitation>();
	ArrayList<Invitation> received = new ArrayList<Invitation>();
	Invitation            seek     = null;
	int                   unread   = 0;

	InvitationsRequest  request;

	public InvitationManager()
	{
		request = Main.getMainServer().observeInvitations();
		request.addListener(new Listener() { // register our own listener to the request for the list.
			public boolean Do() {
				updateListAndNotifyListeners();
				return true;
			}
		});
		// If data arrived before the listener was added, the lists are built now instead of
		// waiting for the next change.
		if ( request.isAvailable() )
			updateListAndNotifyListeners();
	}

	public void addInvitationsChangedListener(Runnable listener)
	{
		// Adding the same Runnable twice has no effect, so it runs once per update.
		if ( !invitationsChangedListeners.contains(listener) )
			invitationsChangedListeners.add(listener);
	}

	public void removeInvitationsChangedListener(Runnable listener)
	{
		invitationsChangedListeners.remove(listener);
	}

	public void setNewInvitationListener(Runnable listener)
	{
		newInvitationListener = listener;
	}

	public int getNrOfUnreadInvitations()
	{
		return unread; // NYI
	}

	public Invitation getSeekInvitation()
	{
		return seek;
	}

	public ArrayList<Invitation> getSentInvitations()
	{
		return sent;
	}

	public ArrayList<Invitation> getReceivedInvitations()
	{
		return received;
	}

	protected void updateListAndNotifyListeners() // called by the request whenever the list of invitations changes
	{
		sent.clear();
		received.clear();
		seek = null;
		
		int previousUnread = unread;
		unread = 0; // NYI
		
		if ( request.isAvailable() )
		{
			for ( int index = 0; index < request.getNrOfInvitations(); index++ )
			{
				Invitation invitation = request.getInvitation(index);

				if ( invitation.isOpen() )
					seek = new Invitation(invitation);
				else
				if ( invitation.isSentByMe() )
					sent.add(new Invitation(invitation));
				else
					received.add(new Invitation(invitation));
			}
		}

		for ( int index = 0; index < invitationsChangedListeners.size(); index++ )
			invitationsChangedListeners.get(index).run();

		if ( unread > previousUnread && newInvitationListener != null )
			newInvitationListener.run();
	}
}
