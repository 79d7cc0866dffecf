/*
 * Listener holding one player ID that asks the dispatcher to go to that player and returns the
 * negated result.
 */
package be.teltadex.tetsuki;

public class ObservePlayerForLiveGameListener extends Listener {

    private String playerID;

    public ObservePlayerForLiveGameListener(String playerID) {
        this.playerID = playerID;
    }

    @Override
    public boolean Do() {
        return !Main.getDispatcher().goToPlayer(playerID, true);
    }

}
