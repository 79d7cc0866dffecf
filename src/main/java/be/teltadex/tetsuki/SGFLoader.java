/*
 * Owns a native SGF loader, created in the constructor and freed in finalize, and wraps the native
 * games and observe hints it returns in Java objects.
 */
package be.teltadex.tetsuki;

public class SGFLoader extends NativeObject {
    public SGFLoader() {
        super(newSGFLoader());
    }
    private static native long newSGFLoader();
    private static native void deleteSGFLoader(long nativePointer);
    private native long newLongGame(String name);
    private native long getLongObserveHints();

    public Game newGame(String name) {
        long longGame = newLongGame(name);
        // A zero native pointer means nothing was produced, so null is returned instead of a
        // wrapper.
        if (longGame == 0) {
            return null;
        }
        return new Game(longGame);
    }

    public ObserveHints getObserveHints() {
        long longHints = getLongObserveHints();
        if (longHints == 0) {
            return null;
        }
        return new ObserveHints(longHints);
    }

    @Override
    protected void finalize() {
        deleteSGFLoader(nativePointer);
    }
}
