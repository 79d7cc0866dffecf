/*
 * Java handle to a native observe-hints object reached through its pointer; every method runs in
 * native code.
 */
package be.teltadex.tetsuki;

public class ObserveHints extends NativeObject {

    public ObserveHints(long nativePointer) {
        super(nativePointer);
    }

    public native boolean test();

    public native String getPlayerID();
    
    public native boolean hasHost();

    public static native void deleteObserveHints(long nativePointer);
}
