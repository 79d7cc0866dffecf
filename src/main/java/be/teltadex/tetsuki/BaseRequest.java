/*
 * Java handle for a native request, answering whether it was sent, is done or is available; the
 * released flag makes sure the native Release runs at most once, either from release() or from
 * finalization.
 */
package be.teltadex.tetsuki;

public class BaseRequest extends Messenger {
	private native void Release();

	public BaseRequest(long p) {
		super(p);
	}

	public native boolean isSent();

	public native boolean isDone();

	public native boolean isAvailable();

	public void release() {
		if (!released) {
			Release();
		}
		released = true;
	}

	@Override
	protected void finalize() throws Throwable {
		release();
		super.finalize();
	}

	private boolean released = false;
}
