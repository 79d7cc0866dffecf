/*
 * Lists the places the app's screens can be told to open, from player and game lists to player
 * pages, web sections, stored documents and a conversation with a player; each implementer decides
 * how a screen is shown.
 */
package be.teltadex.tetsuki;

import android.view.View;

public interface Dispatcher {
	void goToPlayerList();
	void goToGameList();
	
	void goToPlayerPage(String playerId);
	
	boolean goToPlayer(String playerId, boolean informUser);
	
	void goToGameOnServer(ObserveHints hints);
	
	void goToNews();
	
	void goToNetSocial();
	
	void goToDailyProblem();
	
	void goToProDiaries();
	
	void goToPandanetSite();
	
	void goToIntroduction();
	
	boolean canGoToMyGame();

	void goToHelp();

	View getTitleBar();

	void goToMyGames();

	void goToMyProgress();

	void goToInvitations();
	
	void goToHome();

	void goToMyGame();

	void goToArchive();

	void goToDocument(Document document);

	void goToGame(int document);

	void goConversation(String playerId);
}
