/*
 * Shows one player's details as a list of rows: header, statistics, info and status rows, plus
 * optional invite, game, message, friend and social-plaza rows. updateRowIndices gives each shown
 * row the next position and each hidden one -1, and the inline ListAdapter maps positions back to
 * rows by comparing against those fields. The constructor starts a player-details request; its
 * listener swaps in the fetched player and calls onMorePlayerDetailsAvailable, which starts one
 * game-details request once the player plays or watches a game, whose listener then starts
 * observing that game. Each step recomputes rows and notifies the single stored DataSetObserver so
 * the list redraws, and row clicks reuse the button listeners.
 */
package be.teltadex.tetsuki;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

public class PlayerDetailsFragment extends ListFragment {
    /**
     * headerRow, statisticsRow, infoRow and statusRow are always 0 to 3; the others hold a list
     * position or -1 when hidden, and -1 never equals a real position, so hidden rows never match
     * in getView, isEnabled or onListItemClick.
     */
    private int headerRow;
    private int statisticsRow;
    private int infoRow;
    private int statusRow;
    private int inviteRow;
    private int gameRow;
    private int friendRow;
    private int netsocialRow;
    private int sendMessageRow;
    /**
     * Equals the position after the last shown row, so it is also the number of shown rows.
     */
    private int nrOfRows;

    /**
     * Used both by the send-message button and by a click on its row.
     */
    private View.OnClickListener messageButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Main.getDispatcher().goConversation(player.getID());
        }
    };

    private View.OnClickListener inviteButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Same condition under which configureInviteButton enables the button; it is checked
            // again because a click on the row calls this listener even when the button is
            // disabled.
            if (player != null && me != null &&
                    player.isAvailable() && !player.equalsPlayer(me) &&
                    playerDetailsRequest != null && playerDetailsRequest.isDone()) {
                NewInvitationFragment newInvitationFragment =
                        new NewInvitationFragment(me, player, player.supportsNMatch());
                DialogFragmentActivity.startActivityWithFragment(newInvitationFragment, getActivity());
            }
        }
    };

    private View.OnClickListener netsocialButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Guest logins get no player page, matching the disabled button drawn in getView.
            if (player != null && !Main.getMainServer().isGuestLogin()) {
                Main.getDispatcher().goToPlayerPage(player.getID());
            }
        }
    };

    private View.OnClickListener friendButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Server server = Main.getMainServer();
            if (player != null && !server.isGuestLogin()) {
                // Flips the current friendship state, then notifies the observer so getView
                // redraws the add/remove label and the accessory.
                boolean isFriend = server.isMyFriend(player.getID());
                server.markAsFriend(player.getID(), !isFriend);
                if (observer != null)
                    observer.onChanged();
            }
        }
    };

    /**
     * The adapter keeps just one observer: each registerDataSetObserver call replaces the previous
     * one, and only the latest receives onChanged.
     */
    private DataSetObserver observer;
    /**
     * Each getView branch compares the position with the row fields and inflates its layout only
     * when no recycled view was passed in.
     */
    private ListAdapter listAdapter = new ListAdapter() {
        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {
            PlayerDetailsFragment.this.observer = dataSetObserver;
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
            // Clears the field only for the observer currently stored, so unregistering an older
            // observer does not drop a newer one.
            if (dataSetObserver == PlayerDetailsFragment.this.observer)
                PlayerDetailsFragment.this.observer = null;
        }

        @Override
        public int getCount() {
            return nrOfRows;
        }

        @Override
        public Object getItem(int i) {
            // Rows carry no item objects; getView reads everything from player and the requests.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Server server = Main.getMainServer();
            // Name and rank are shown at once; country and the provisional marker wait for the
            // details request, with a blank placeholder for the country until then.
            if (i == headerRow) {
                if (view == null)
                    view = getActivity().getLayoutInflater().inflate(R.layout.playerdetails, viewGroup, false);
                ((TextView) view.findViewById(R.id.name)).setText(player.getID());
                ((TextView) view.findViewById(R.id.rank)).setText(player.getFullRank());
                boolean hasDetails = playerDetailsRequest != null && playerDetailsRequest.isDone();
                ((TextView) view.findViewById(R.id.country)).setText(hasDetails ? player.getCountry() : " ");
                ((TextView) view.findViewById(R.id.rankinfo)).setText(hasDetails && !player.isRankProven() ?
                        getString(R.string.provisional) : "");
                return view;
            }
            if (i == gameRow) {
                if (view == null)
                    view = getActivity().getLayoutInflater().inflate(R.layout.listitem_captiontextandgame, viewGroup, false);
                // Playing takes precedence over watching, and both negative means idle. Example:
                // gamePlaying() -1 and gameWatching() 42 gives the watching caption with text for
                // game 42, or the two player ids once game details are done.
                int gameNr = player.gamePlaying();
                TextView caption = (TextView) view.findViewById(R.id.caption);
                if (gameNr >= 0) {
                    caption.setText(R.string.playing);
                } else {
                    gameNr = player.gameWatching();
                    if (gameNr >= 0) {
                        caption.setText(R.string.watching);
                    } else {
                        caption.setText(R.string.idle);
                    }
                }
                TextView textView = (TextView) view.findViewById(R.id.text);
                ImageView accessory = (ImageView) view.findViewById(R.id.accessory);
                if (gameNr >= 0) {
                    accessory.setVisibility(View.VISIBLE);
                    // Until game details arrive the text falls back to the formatted game number.
                    if (gameDetailsRequest != null && gameDetailsRequest.isDone()) {
                        GameSettings gameSettings = gameDetailsRequest.getResult();
                        textView.setText(String.format(getString(R.string.s_vs_s),
                                gameSettings.getWhitePlayer().getID(),
                                gameSettings.getBlackPlayer().getID()));
                    } else
                        textView.setText(String.format(getString(R.string.game_n), gameNr));
                } else {
                    accessory.setVisibility(View.INVISIBLE);
                    textView.setText("");
                }
                GameView gameView = (GameView) view.findViewById(R.id.gameview);
                TextView gameCaption = (TextView) view.findViewById(R.id.gamecaption);
                // findViewById may return null here, so the board and its caption are set up only
                // when the inflated layout contains a game view.
                if (gameView != null) {
                    gameView.allowCoordinates = false;
                    // The tap reads getGameNr() when it happens, not the gameNr captured while
                    // drawing.
                    gameView.setTapListener(new TapListener() {
                        @Override
                        public void onTap(Position position, boolean doubleTap) {
                            Main.getDispatcher().goToGame(getGameNr());
                        }
                    });
                    if (gameNr >= 0) {
                        gameView.setVisibility(View.VISIBLE);
                        gameCaption.setVisibility(View.VISIBLE);
                    } else {
                        gameView.setVisibility(View.GONE);
                        gameCaption.setVisibility(View.GONE);
                    }
                }
                // updateGame fills the board and observer caption, and turns the board INVISIBLE
                // again when no game result is loaded yet, overriding the VISIBLE set above.
                updateGame(view);

                return view;
            }
            if (i == statusRow) {
                if (view == null)
                    view = getActivity().getLayoutInflater().inflate(R.layout.listitem_captionandtext, viewGroup, false);
                TextView textView0 = (TextView) view.findViewById(R.id.caption);
                TextView textView1 = (TextView) view.findViewById(R.id.text);
                textView0.setText(R.string.status_nocaps);
                textView1.setText(stringForStatus());
                ImageView accessory = (ImageView) view.findViewById(R.id.accessory);
                // The accessory marks the row as editable; it appears only on my own entry,
                // matching isEnabled and onListItemClick.
                if (player != null && player.equalsPlayer(me))
                    accessory.setVisibility(View.VISIBLE);
                else
                    accessory.setVisibility(View.INVISIBLE);
                return view;
            }
            if (i == inviteRow) {
                if (view == null)
                    view = getActivity().getLayoutInflater().inflate(R.layout.listitem_button, viewGroup, false);
                configureInviteButton((Button) view.findViewById(R.id.button));
                view.findViewById(R.id.accessory).setVisibility(View.GONE);
                return view;
            }
            if (i == statisticsRow) {
                if (view == null)
                    view = getActivity().getLayoutInflater().inflate(R.layout.listitem_captionandtext, viewGroup, false);
                ImageView accessory0 = (ImageView) view.findViewById(R.id.accessory);
                accessory0.setVisibility(View.INVISIBLE);
                TextView textView0 = (TextView) view.findViewById(R.id.caption);
                TextView textView1 = (TextView) view.findViewById(R.id.text);
                textView0.setText(R.string.statistics);
                textView1.setText(stringForStatistics());
                return view;
            }
            if (i == infoRow) {
                if (view == null)
                    view = getActivity().getLayoutInflater().inflate(R.layout.listitem_captionandtext, viewGroup, false);
                ((TextView) view.findViewById(R.id.caption)).setText(R.string.info_nocaps);
                ImageView accessory1 = (ImageView) view.findViewById(R.id.accessory);
                if (player != null && player.equalsPlayer(me))
                    accessory1.setVisibility(View.VISIBLE);
                else
                    accessory1.setVisibility(View.INVISIBLE);
                ((TextView) view.findViewById(R.id.text)).setText(player != null ? Preferences.decode(player.getInfoText()) : "");
                return view;
            }
            if (i == friendRow) {
                if (view == null)
                    view = getActivity().getLayoutInflater().inflate(R.layout.listitem_button, viewGroup, false);
                Button button = (Button) view.findViewById(R.id.button);
                // Read on every redraw, so the label follows the toggle made by
                // friendButtonListener.
                boolean isFriend = player != null && server.isMyFriend(player.getID());
                button.setText(isFriend ? R.string.remove_friend : R.string.add_friend);
                view.findViewById(R.id.accessory).setVisibility(isFriend ? View.VISIBLE : View.GONE);
                // Disabled for guests and for my own entry; the 0.3 alpha greys the button out.
                boolean enabled = player != null && !server.isGuestLogin() && !player.getID().equals(server.getMyID());
                button.setEnabled(enabled);
                button.setAlpha(enabled ? 1.0f : 0.3f);
                button.setOnClickListener(friendButtonListener);
                return view;
            }
            if (i == sendMessageRow) {
                if (view == null)
                    view = getActivity().getLayoutInflater().inflate(R.layout.listitem_button, viewGroup, false);
                view.findViewById(R.id.accessory).setVisibility(View.GONE);
                Button button = (Button) view.findViewById(R.id.button);
                button.setText(R.string.send_message);
                button.setOnClickListener(messageButtonListener);
                return view;
            }
            // Every shown row except netsocialRow is matched above, so a position below getCount
            // reaching this point is the social-plaza row.
            if (view == null)
                view = getActivity().getLayoutInflater().inflate(R.layout.listitem_button, viewGroup, false);
            view.findViewById(R.id.accessory).setVisibility(View.GONE);
            Button button = (Button) view.findViewById(R.id.button);
            button.setText(R.string.net_social_plaza);
            boolean enabled = player != null && !Main.getMainServer().isGuestLogin();
            button.setEnabled(enabled);
            button.setAlpha(enabled ? 1.0f : 0.3f);
            button.setOnClickListener(netsocialButtonListener);
            return view;
        }

        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        // Enables the rows onListItemClick reacts to: button rows, the friend row except for my
        // own entry, info and status only for my own entry, and the game row when getGameNr() is
        // above zero.
        @Override
        public boolean isEnabled(int i) {
            if (i == inviteRow)
                return true;
            if (i == netsocialRow)
                return true;
            if (i == friendRow)
                return player != null && !player.getID().equals(Main.getMainServer().getMyID());
            if (i == sendMessageRow)
                return true;
            if (i == infoRow)
                return me != null && player.equalsPlayer(me);
            if (i == statusRow)
                return me != null && player.equalsPlayer(me);
            if (i == gameRow)
                return getGameNr() > 0;
            return false;
        }

        // getView reuses recycled views without checking their layout, so each type groups rows
        // with the same layout: button rows 0, header 1, game 2, caption-and-text rows 3;
        // getViewTypeCount must stay in step with this.
        @Override
        public int getItemViewType(int i) {
            if (i == inviteRow || i == netsocialRow || i == friendRow || i == sendMessageRow)
                return 0;
            if (i == headerRow)
                return 1;
            if (i == gameRow)
                return 2;
            return 3;
        }

        @Override
        public int getViewTypeCount() {
            return 4;
        }

        private void configureInviteButton(Button button) {
            button.setText(R.string.invite_long);
            // Invitation also waits for the details request, so the button stays greyed out until
            // it is done.
            boolean enabled = canInvite() && playerDetailsRequest != null && playerDetailsRequest.isDone();
            button.setEnabled(enabled);
            button.setAlpha(enabled ? 1.0f : 0.3f);
            button.setOnClickListener(inviteButtonListener);
        }
    };


    /**
     * Both are copies made in the constructor; player is later replaced with a copy built from the
     * details result.
     */
    private Player me = null;
    private Player player = null;
    private PlayerDetailsRequest playerDetailsRequest = null;
    private Listener playerDetailsListener = new Listener() {
        @Override
        public boolean Do() {
            // The player is replaced only when a result is available, but rows and views are
            // refreshed either way.
            if (playerDetailsRequest.isAvailable())
                player = new Player(playerDetailsRequest.getResult());
            onMorePlayerDetailsAvailable();
            return true;
        }
    };

    private GameDetailsRequest gameDetailsRequest = null;
    private Listener gameDetailsListener = new Listener() {
        @Override
        public boolean Do() {
            onMorePlayerDetailsAvailable();
            // The gameRequest null check starts observation only once, however often this listener
            // fires.
            if (gameDetailsRequest.isDone() && gameRequest == null) {
                int gameNr = getGameNr();
                if (gameNr >= 0) {
                    gameRequest = Main.getMainServer().observeGame(gameNr);
                    gameRequest.addListener(gameListener);
                    // Refreshes the board now, in case the observed game is already available.
                    updateGame(getView());
                }
            }
            return true;
        }
    };

    private GameRequest gameRequest = null;
    private Listener gameListener = new Listener() {
        @Override
        public boolean Do() {
            // A detached fragment has no view to refresh.
            if (getActivity() != null)
                updateGame(getView());
            return true;
        }
    };

    /**
     * Supplies my own player and the observer counts shown under the board.
     */
    PlayersListAdapter parent;


    /**
     * Copies both players, starts the details request, and computes the rows before attaching the
     * adapter, so getCount is correct when the list first asks.
     */
    public PlayerDetailsFragment(Player otherPlayer, PlayersListAdapter parent) {
        super();
        player = new Player(otherPlayer);
        me = new Player(parent.getMe());
        this.parent = parent;

        if (player != null) {
            Server server = Main.getMainServer();
            playerDetailsRequest = server.requestPlayerDetails(player);
            playerDetailsRequest.addListener(playerDetailsListener);
        }
        updateRowIndices();

        setListAdapter(listAdapter);
    }

    /**
     * Example: another player who is available and playing, online, no guest login: header 0,
     * statistics 1, info 2, status 3, invite 4, game 5, message 6, friend 7, social plaza 8,
     * nrOfRows 9.
     */
    private void updateRowIndices() {
        int row = 0;

        boolean isThisMe = player.getID().equals(Main.getMainServer().getMyID());

        headerRow = row++;
        statisticsRow = row++;
        infoRow = row++;
        statusRow = row++;
        inviteRow = canInvite() ? row++ : -1;
        gameRow = getGameNr() >= 0 ? row++ : -1;
        // The conditional binds more loosely than ||, and row++ runs only for shown rows, so
        // hidden rows leave no gap in the numbering.
        sendMessageRow = player.isOffline() || isThisMe ? -1 : row++;
        // The friend row checks the server's guest flag, while the invite and social-plaza rows
        // check Preferences.
        friendRow = Main.getMainServer().isGuestLogin() || isThisMe ? -1 : row++;
        netsocialRow = Preferences.isGuestLogin() ? -1 : row++;
        nrOfRows = row;
    }


    /**
     * Runs only when the fragment object is garbage-collected; it detaches this fragment's
     * listeners from any requests still held.
     */
    @Override
    protected void finalize() throws Throwable {
        if (playerDetailsRequest != null) {
            playerDetailsRequest.removeListener(playerDetailsListener);
            playerDetailsRequest = null;
        }
        if (gameDetailsRequest != null) {
            gameDetailsRequest.removeListener(gameDetailsListener);
            gameDetailsRequest = null;
        }
        if (gameRequest != null) {
            gameRequest.removeListener(gameListener);
            gameRequest = null;
        }
        super.finalize();
    }

    public Player getPlayer() {
        return player;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputes rows and may start the game-details request, so changes to the player picked
        // up while paused are shown.
        onMorePlayerDetailsAvailable();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // A position can match only one shown row field, so at most one of these branches acts per
        // click.
        if (position == gameRow) {
            int gameNr = getGameNr();
            Main.getDispatcher().goToGame(gameNr);
        }
        // Only my own entry opens the status chooser. The items are ordered refusing, accepting,
        // looking, and the chosen index is used directly as the status number.
        if (position == statusRow && me != null && player.equalsPlayer(me)) {
            // its me; see whether I can change status
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.my_status);
            CharSequence[] items = {
                    getString(R.string.refusing), getString(R.string.accepting), getString(R.string.looking)
            };
            // Preselects the stored status index.
            builder.setSingleChoiceItems(items, Preferences.getStatus(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Preferences.setStatus(i);
                    Server server = Main.getMainServer();
                    // The preference is always saved, but server and player are updated only when
                    // the server reports error state 0.
                    if (server.getErrorState() == 0) {
                        server.setStatus(i);
                        player.setStatus(i);
                    }
                    // Dismisses first, then notifies the observer so the status row is redrawn
                    // with the new text.
                    dialogInterface.dismiss();
                    if (observer != null) {
                        observer.onChanged();
                    }
                }
            });
            builder.show();
        }

        // These row clicks go through the button listeners, so each listener's guard applies here
        // too.
        if (position == inviteRow) {
            inviteButtonListener.onClick(v);
        }
        if (position == netsocialRow) {
            netsocialButtonListener.onClick(v);
        }
        if (position == sendMessageRow) {
            messageButtonListener.onClick(v);
        }
        if (position == friendRow) {
            friendButtonListener.onClick(v);
        }
        if (position == infoRow && me != null && player.equalsPlayer(me)) {
            // Seeds Preferences with my decoded info text before showing the dialog. On dismissal
            // the text is read back from Preferences, encoded into player, and the rows are
            // redrawn.
            Preferences.setInfoText(Preferences.decode(player.getInfoText()));
            InfoDialog dialog = new InfoDialog(getActivity());
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    player.setInfoText(Preferences.encode(Preferences.getInfoText()));
                    if (observer != null) {
                        observer.onChanged();
                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * Guests cannot invite, and neither side may be missing; the other player must be available
     * and not equal to me.
     */
    private boolean canInvite() {
        return !Preferences.isGuestLogin() && player != null && me != null &&
                player.isAvailable() && !player.equalsPlayer(me);
    }

    /**
     * Checks run in priority order: offline, busy in a game, refusing, seeking, otherwise
     * accepting. Example: an online player in game 7 who refuses games shows busy.
     */
    private String stringForStatus() {
        if (player == null)
            return "";
        if (player.isOffline())
            return getString(R.string.offline);
        if (player.gamePlaying() >= 0)
            return getString(R.string.busy);
        if (player.isRefusingGames())
            return getString(R.string.refusing);
        if (player.isSeekingGame())
            return getString(R.string.looking);
        return getString(R.string.accepting);
    }

    private String stringForStatistics() {
        if (player == null)
            return "";
        // Statistics stay empty until the details request is done, since wins and losses come from
        // its result.
        if (!playerDetailsRequest.isDone())
            return "";
        return String.format(getString(R.string.n_wins_n_losses), player.getWins(), player.getLosses());
    }

    /**
     * Returns the game being played if any, else the one watched; a negative result means neither.
     */
    private int getGameNr() {
        int gameNr = player.gamePlaying();
        if (gameNr < 0) {
            gameNr = player.gameWatching();
        }
        return gameNr;
    }

    /**
     * Null view or no game view ends quietly. The board stays hidden until the observed game
     * result is available. The caption is empty for 0 observers, the singular string for 1, and
     * otherwise the count, e.g. 3 formatted into n_observers.
     */
    private void updateGame(View view) {
        if (view == null) return;
        GameView gameView = (GameView) view.findViewById(R.id.gameview);
        if (gameView == null) return;
        final Game game = gameRequest != null && gameRequest.isAvailable() ? gameRequest.getResult() : null;
        gameView.setVisibility(game == null ? View.INVISIBLE : View.VISIBLE);
        gameView.setGameAndScore(game, null);
        TextView gameCaption = (TextView) view.findViewById(R.id.gamecaption);
        int nrOfObservers = parent.getNrOfObservers(getGameNr());
        if (nrOfObservers == 0)
            gameCaption.setText("");
        else if (nrOfObservers == 1)
            gameCaption.setText(getString(R.string.one_observer));
        else
            gameCaption.setText(String.format(getString(R.string.n_observers), nrOfObservers));
    }

    /**
     * The null check on gameDetailsRequest starts the game-details request at most once per
     * fragment, and only once a game number exists.
     */
    public void onMorePlayerDetailsAvailable() {
        if (player != null && gameDetailsRequest == null) {
            int gameNr = getGameNr();
            if (gameNr >= 0) {
                gameDetailsRequest = Main.getMainServer().requestGameDetails(gameNr);
                gameDetailsRequest.addListener(gameDetailsListener);
                if (gameDetailsRequest.isAvailable())
                    gameDetailsRequest.notifyListeners(); // result already there: notify the new listener
            }
        }
        // Always recomputes rows, since game or availability changes can show or hide rows, then
        // asks the list to redraw.
        updateRowIndices();
        if (observer != null)
            observer.onChanged();
    }
}
