package be.teltadex.tetsuki;

/**
 * Interface to a native conversation, such as the chat of a game.
 */
public class Conversation extends NativeObject {
	public Conversation(long pointer) {
		super(pointer);
	}
	public native int getNrOfQuotes();
	public native int getMoveNrOfVariation(int i);
	public native String getQuoteSource(int i);
	/**
	 * Raw bytes. Callers decode them, as ChatView does with Preferences.decode.
	 */
	public native byte[] getQuoteText(int i);
	public native int getIndexOfVariation(int i);
	public native boolean hasVariation(int i);
}
