/*
 * Wraps a native collector of one partner's conversation events on a server, built from the
 * server's native pointer and released when finalized. Quote and invitation accessors turn the
 * native pointer for event index i into a wrapper, or null when that pointer is zero.
 */
package be.teltadex.tetsuki;

/**
 * Collects the conversation events (quotes and invitations)
 * with one partner on a server.
 */
public class ConversationCollector extends NativeObject {
	Messenger messenger;
	public ConversationCollector(String partner, Server server) {
		super(newCollector(partner, server.nativePointer));
		// This reads from the native collector created by super, so it must follow that call.
		messenger = new Messenger(getLongMessenger());
	}
	@Override
	public void finalize() throws Throwable {
		deleteCollector(nativePointer);
		super.finalize();
	}
	native static long newCollector(String partner, long server);
	native static void deleteCollector(long pointer);
	public native int getNrOfEvents();
	native boolean hasPartnerSpoken();
	native long getLongMessenger();
	native long getLongQuote(int i);
	public Quote getQuote(int i) {
		long l = getLongQuote(i);
		if (l == 0) {
			return null;
		} else {
			return new Quote(l);
		}
	}

	native long getLongInvitation(int i);
	public Invitation getInvitation(int i) {
		long l = getLongInvitation(i);
		if (l == 0) {
			return null;
		} else {
			return new Invitation(l);
		}
	}
	native boolean isInvitationExpired(int i);
	native int getSecondsAgo(int i);
	Messenger getMessenger() {
		return messenger;
	}
}
