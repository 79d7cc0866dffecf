/*
 * Java handle to a native listener list; adding, removing and notifying listeners all run in
 * native code.
 */
package be.teltadex.tetsuki;

public class Messenger extends NativeObject
{
  public Messenger(long nativePointer)
  {
    super(nativePointer);
  }

  public native void addListener(Listener l);
  public native void removeListener(Listener l);

  public native void notifyListeners();
}
