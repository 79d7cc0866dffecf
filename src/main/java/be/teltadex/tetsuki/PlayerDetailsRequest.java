/*
 * Wraps a player-details request; each getResult call wraps the native result pointer in a new,
 * non-owning Player.
 */
package be.teltadex.tetsuki;

public class PlayerDetailsRequest extends BaseRequest {
    public PlayerDetailsRequest(long ptr) { super(ptr); }

    public Player getResult() { return new Player(getLongResult()); }
    private native long getLongResult();
}
