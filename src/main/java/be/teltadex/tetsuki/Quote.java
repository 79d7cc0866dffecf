/*
 * Wraps a native message pointer, exposing its raw bytes, source and sending time.
 */
package be.teltadex.tetsuki;

public class Quote extends NativeObject {
    public Quote(long pointer) { super(pointer); }

    public native byte[] getMessage();
    public native String getSource();
    public native long getLongTimeOfSending();
}
