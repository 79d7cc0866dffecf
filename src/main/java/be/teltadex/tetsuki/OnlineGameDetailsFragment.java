/*
 * Shows a summary of one observed online game: its title, observer count, a link to each player
 * and a small board preview. onStart asks the main server to observe the game and registers the
 * listener on the returned request. onResume runs that listener once so the view matches the
 * request's current state straight away. onStop unregisters and drops the request, so the request
 * field is only non-null between onStart and onStop. Tapping the board opens the full game;
 * tapping a player label opens that player, but only after the game data has arrived.
 */
package be.teltadex.tetsuki;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class OnlineGameDetailsFragment extends Fragment {
    /**
     * nrOfObservers is shown exactly as passed in here and is never refreshed from the game data.
     */
    public OnlineGameDetailsFragment(int gameID, int nrOfObservers) {
        this.gameID = gameID;
        this.nrOfObservers = nrOfObservers;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.onlinegamedetailslayout, container, false);
        final GameView goban = (GameView) view.findViewById(R.id.goban);

        goban.allowCoordinates = false;

        // Every tap on the board opens the full game for gameID, whatever the position and whether
        // it is a long or short press.
        goban.setTapListener(new TapListener() {
            @Override
            public void onTap(Position position, boolean longClick) {
                Main.getDispatcher().goToGame(gameID);
            }
        });

        TextView whiteInfo = (TextView) view.findViewById(R.id.whiteinfo);
        TextView blackInfo = (TextView) view.findViewById(R.id.blackinfo);
        whiteInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playerTapped(true);
            }
        });
        blackInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playerTapped(false);
            }
        });
        return view;
    }

    /**
     * Taps that arrive while the game is still loading are ignored, because no GameSettings exist
     * yet to name the players.
     */
    private void playerTapped(boolean white) {
        if (!request.isAvailable())
            return;
        GameSettings gameSettings = this.request.getResult().getGameSettings();
        Player player = white ? gameSettings.getWhitePlayer() : gameSettings.getBlackPlayer();
        Main.getDispatcher().goToPlayer(player.getID(), false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new observe request is made on every start, so coming back from the background fetches
        // the game again rather than reusing old data.
        request = Main.getMainServer().observeGame(gameID);
        request.addListener(listener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Calling the listener directly draws the loading or loaded state at once, without waiting
        // for the request to report a change.
        listener.Do();
    }

    @Override
    public void onStop() {
        // The listener must be removed before the field is cleared, because the listener reads
        // request and would fail if it ran after this point.
        request.removeListener(listener);
        request = null;
        super.onStop();
    }

    /**
     * Redraws the whole view from the request on each call, looking up every view again through
     * getView. While the result is missing, it hides the info labels and the board and shows a
     * dimmed loading title.
     */
    private Listener listener = new Listener() {
        @Override
        public boolean Do() {
            TextView title = (TextView) OnlineGameDetailsFragment.this.getView().findViewById(R.id.title);
            TextView observerInfo = (TextView) OnlineGameDetailsFragment.this.getView().findViewById(R.id.observerinfo);
            TextView whiteInfo = (TextView) OnlineGameDetailsFragment.this.getView().findViewById(R.id.whiteinfo);
            TextView blackInfo = (TextView) OnlineGameDetailsFragment.this.getView().findViewById(R.id.blackinfo);
            GameView goban = (GameView) OnlineGameDetailsFragment.this.getView().findViewById(R.id.goban);

            if (!request.isAvailable()) {
                observerInfo.setVisibility(View.INVISIBLE);
                whiteInfo.setVisibility(View.INVISIBLE);
                blackInfo.setVisibility(View.INVISIBLE);
                title.setText(R.string.loading_game);
                title.setAlpha(0.5f);
                goban.setVisibility(View.INVISIBLE);
            }
            else {
                observerInfo.setVisibility(View.VISIBLE);
                whiteInfo.setVisibility(View.VISIBLE);
                blackInfo.setVisibility(View.VISIBLE);

                Game game = request.getResult();
                GameSettings gameSettings = game.getGameSettings();
                // A null or empty title falls back to the two player IDs in the s_vs_s format,
                // white first and then black.
                if (gameSettings.getTitle() == null || gameSettings.getTitle().isEmpty()) {
                    title.setText(String.format(getActivity().getString(R.string.s_vs_s), gameSettings.getWhitePlayer().getID(), gameSettings.getBlackPlayer().getID()));
                }
                else {
                    title.setText(gameSettings.getTitle());
                }
                title.setAlpha(1.0f);
                observerInfo.setText(String.format(getActivity().getString(R.string.n_observers), nrOfObservers));
                whiteInfo.setText(String.format(getActivity().getString(R.string.see_ns), gameSettings.getWhitePlayer().getID()));
                blackInfo.setText(String.format(getActivity().getString(R.string.see_ns), gameSettings.getBlackPlayer().getID()));
                // Offline players lose their link row entirely (GONE frees its space), which
                // overrides the VISIBLE set a few lines above.
                whiteInfo.setVisibility(gameSettings.getWhitePlayer().isOffline() ? View.GONE : View.VISIBLE);
                blackInfo.setVisibility(gameSettings.getBlackPlayer().isOffline() ? View.GONE : View.VISIBLE);

                goban.setVisibility(View.VISIBLE);
                goban.setGameAndScore(game, null);
            }

            return true;
        }
    };

    private int gameID;
    private int nrOfObservers;
    private GameRequest request;
}
