/*
 * Exposes a player list by index, wrapping each native pointer in a new, non-owning Player handle.
 */
package be.teltadex.tetsuki;

public class PlayerListRequest extends BaseRequest {
    public PlayerListRequest(long ptr) { super(ptr); }

    public native int getNrOfPlayers();
    public Player getPlayerAtIndex(int index) {
        return new Player(getObjectAtIndex(index));
    }
    public native long getObjectAtIndex(int index);
}
