/*
 * Wraps a native chain object built from a position on a goban's native board; size and
 * getPosition read its positions by index, and finalization frees the native object.
 */
package be.teltadex.tetsuki;

public class Chain extends NativeObject {
	public Chain(Position position, Goban g) {
		super(newChain(position, g.nativePointer));
	}

	private native static long newChain(Position position, long gPtr);

	@Override
	public void finalize() throws Throwable {
		deleteChain(nativePointer);
		super.finalize();
	}

	private native static void deleteChain(long ptr);

	public native int size();

	public native void getPosition(int i, Position position);
}
