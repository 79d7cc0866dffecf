/*
 * Shows the server's list of observable games, refreshed by a new request every 30 seconds while
 * resumed and whenever the room changes. Each request reports to gameListListener, which, once the
 * request is done, copies its rows into SimpleGameInfo objects, sorts them into sortedGames and
 * drops the request; gameListAdapter then draws either one loading row or the sorted games.
 * startRequest detaches from any earlier request first, so only the newest request can fill the
 * list. Tapping a game opens its details beside the list on tablets or goes straight to the game
 * otherwise.
 */
package be.teltadex.tetsuki;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ObserveFragment extends ListDetailsFragment {

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.observe);
    }
    
    GameListRequest request;
    /**
     * A room change discards the current list so the adapter falls back to the loading row, then
     * starts a fresh request.
     */
    private Listener roomListener = new Listener() {
        @Override
        public boolean Do() {
            sortedGames = null;
            startRequest();
            gameListAdapter.notifyDataSetChanged();
            return true;
        }
    };
    
    Handler requestHandler = new Handler();
    
    /**
     * Requests a new game list every 30 seconds.
     */
    Runnable startRequest = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself, so refreshes keep coming until onPause removes the callback.
            startRequest();
            requestHandler.postDelayed(startRequest, 30000);
        }
    };

    
    private void startRequest() {
        // Detaching from the earlier request keeps a late answer from it out of the list.
        endRequest();
        request = Main.getMainServer().requestGameList();
        request.addListener(gameListListener);
    }
    
    private void endRequest() {
        if (request == null) {
            return;
        }
        request.removeListener(gameListListener);
        request = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause leaves a pending request attached and only onStop ends it, so a resume after a
        // pause reuses it rather than starting another.
        if (request == null) {
            startRequest();
        }
        // The first periodic refresh comes 30 seconds after resuming.
        requestHandler.postDelayed(startRequest, 30000);
        Main.getMainServer().observeRoomChange().addListener(roomListener);
    }
    
    @Override
    public void onPause() {
        Main.getMainServer().observeRoomChange().removeListener(roomListener);
        // Stops room updates and the timer; a running request still delivers until onStop.
        requestHandler.removeCallbacks(startRequest);
        super.onPause();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        endRequest();
    }


    /**
     * Plain copy of one row of the request's results, so the list survives after the request is
     * dropped.
     */
    class SimpleGameInfo {
        public String white;
        public String black;
        public float  whiteRank;
        public float  blackRank;
        public int    moves;
        public int    observers;
        public int    gameID;
        public String title;
        public String whiteTitle;
        public String blackTitle;
        
        public SimpleGameInfo(String white, String black,
                float whiteRank, float blackRank,
                int moves, int observers, int gameID,
                String title,
                String whiteTitle, String blackTitle) {
            this.white = white;
            this.black = black;
            this.whiteRank =  whiteRank;
            this.blackRank = blackRank;
            this.moves = moves;
            this.observers = observers;
            this.gameID = gameID;
            this.title = title;
            this.whiteTitle = whiteTitle;
            this.blackTitle = blackTitle;
        }
    }

    List<SimpleGameInfo> sortedGames = null;
    
    Listener gameListListener = new Listener() {
        @Override
        public boolean Do() {
            // The listener can fire before the request finishes; nothing is built until it is
            // done.
            if (!request.isDone()) {
                return true;
            }
            int nr = request.getNrOfGames();
            sortedGames = new ArrayList<SimpleGameInfo>();
            for (int i = 0; i < nr; i++) {
                sortedGames.add(new SimpleGameInfo(
                        request.getWhiteName(i), request.getBlackName(i),
                        request.getWhiteRank(i), request.getBlackRank(i),
                        request.getNrOfMoves(i),
                        request.getNrOfObservers(i),
                        request.getGameID(i),
                        request.getTitle(i),
                        request.getWhiteTitle(i),
                        request.getBlackTitle(i)));
            }
            // Order: titled games first, then higher white rank, then higher black rank, then
            // larger game ID; e.g. two untitled games with white ranks 5 and 3 put the 5 first.
            Comparator<SimpleGameInfo> comparator =
                    new Comparator<SimpleGameInfo>() {
                @Override
                public int compare(SimpleGameInfo a, SimpleGameInfo b) {
                    if ((a.title == null) != (b.title == null)) {
                        return a.title == null ? 1 : -1;
                    }
                    if (a.whiteRank != b.whiteRank) {
                        return a.whiteRank < b.whiteRank ? 1 : -1;
                    }
                    if (a.blackRank != b.blackRank) {
                        return a.blackRank < b.blackRank ? 1 : -1;
                    }
                    return a.gameID >= b.gameID ? -1 : 1;
                }
            };
            Collections.sort(sortedGames, comparator);
            // With the list built, the request is no longer needed and getCount no longer consults
            // it.
            request = null;
            gameListAdapter.notifyDataSetChanged();
            return false;
        }
    };

    BaseAdapter gameListAdapter = new BaseAdapter() {
        
        @Override
        public int getCount() {
            // Without a list there is one loading row while a request runs and no rows otherwise.
            if (sortedGames == null) {
                return request == null ? 0 : 1;
            }
            return sortedGames.size();
        }
        
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        // Type 0 is the loading row, which exists only at position 0 while sortedGames is null.
        @Override
        public int getItemViewType(int position) {
            if (position > 0) {
                return 1;
            }
            if (sortedGames != null) {
                return 1;
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            if (getItemViewType(position) == 0) {
                if (view == null) {
                    view = inflater.inflate(R.layout.listitem_info, parent,
                            false);
                }
                TextView infoLabel = (TextView) view.findViewById(R.id.infolabel);
                infoLabel.setText(R.string.loading_games);

                return view;
            }
            if (view == null) {
                view = inflater.inflate(R.layout.listitem_observablegame,
                        parent, false);
            }

            TextView gameTitle = (TextView) view.findViewById(R.id.game_title);
            TextView whiteName = (TextView) view.findViewById(R.id.whiteid);
            TextView blackName = (TextView) view.findViewById(R.id.blackid);
            TextView whiteRank = (TextView) view.findViewById(R.id.whiterank);
            TextView blackRank = (TextView) view.findViewById(R.id.blackrank);
            TextView moves = (TextView) view.findViewById(R.id.moves);
            TextView observers = (TextView) view.findViewById(R.id.observers);

            SimpleGameInfo r = sortedGames.get(position);
            whiteName.setText(r.white);
            blackName.setText(r.black);
            if (r.title == null) {
                gameTitle.setVisibility(View.GONE);
            } else {
                gameTitle.setVisibility(View.VISIBLE);
                gameTitle.setText(r.title);
            }
            // A player title, when present, is shown in place of the rank text.
            whiteRank.setText(r.whiteTitle != null ? r.whiteTitle : Player.getNameForRank(r.whiteRank));
            blackRank.setText(r.blackTitle != null ? r.blackTitle : Player.getNameForRank(r.blackRank));
            moves.setText(String.format("%d", r.moves));
            // Zero observers is shown as blank rather than 0.
            observers
                    .setText(r.observers == 0 ? "" : String
                            .format("%d", r.observers));

            return view;
        }
    };
    
    public ObserveFragment() {
        super();

        // Wires the adapter and click handling into the list fragment held by the
        // ListDetailsFragment base.
        listFragment.adapter = gameListAdapter;

        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps on the loading row or on positions beyond the current list are ignored.
                if (sortedGames == null) {
                    return;
                }
                if (position >= sortedGames.size()) {
                    return;
                }
                SimpleGameInfo r = sortedGames.get(position);
                // Tablets show game details in the details pane; other devices open the game
                // directly.
                if (Main.isTablet()) {
                    OnlineGameDetailsFragment fragment = new OnlineGameDetailsFragment(r.gameID, r.observers);
                    setDetailsFragment(fragment);
                } else {
                    Main.getDispatcher().goToGame(r.gameID);
                }
            }
        };

        listFragment.onItemClickListener = listener;
    }


}
