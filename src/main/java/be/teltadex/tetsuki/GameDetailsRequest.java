/*
 * Turns the native result pointer into a new GameSettings wrapper on each call.
 */
package be.teltadex.tetsuki;

public class GameDetailsRequest extends BaseRequest {
	public GameDetailsRequest(long pointer) { super(pointer); }

	GameSettings getResult() {
		return new GameSettings(getLongResult());
	}

	private native long getLongResult();
}
