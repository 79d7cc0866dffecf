/*
 * Lists a request's invitations; each getInvitation call wraps the native pointer in a new,
 * non-owning Invitation.
 */
package be.teltadex.tetsuki;

public class InvitationsRequest extends BaseRequest
{
	public InvitationsRequest(long basepointer)
	{
		super(basepointer);
	}

	public native int getNrOfInvitations();
	public Invitation getInvitation(int number)
	{
		return new Invitation(getLongInvitation(number));
	}

	private native long getLongInvitation(int number);
}
