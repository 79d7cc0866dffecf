/*
 * Base for Java wrappers that hold a native pointer; two wrappers match when their pointers are
 * equal.
 */
package be.teltadex.tetsuki;

public class NativeObject
{
  protected long nativePointer;

  public NativeObject(long nativePointer)
  {
    this.nativePointer=nativePointer;
  }

  public boolean samePointer(NativeObject obj)
  {
    if (obj==null)
      return false;
    return this.nativePointer==obj.nativePointer;
  }
}
