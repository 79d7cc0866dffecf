/*
 * Fills the Play tab with a list whose rows are built from their position instead of from adapter
 * items. In normal mode, rows 0 to 2 are action buttons (new invitation, send message, seek any
 * player), then a section header, one row per conversation from the InvitationsCollector, and a
 * closing footer. When a game of the user's own is in progress, the list shrinks to a single "my
 * game" button. When invitations can't be sent for another reason, only the footer remains,
 * explaining why. While resumed, the fragment listens on the collector's change messenger and
 * refreshes the adapter.
 */
package be.teltadex.tetsuki;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

public class PlayFragment extends ListFragment {
    /**
     * The adapter is attached here, once, and the same instance then serves every resume.
     */
    public PlayFragment(InvitationsCollector invitationsCollector) {
        this.invitationsCollector = invitationsCollector;
        setListAdapter(listAdapter);
    }

    @Override
    public void onResume() {
        TextView title = (TextView) Main.getMainActionBar().findViewById(R.id.main_title);
        title.setText(R.string.play);
        // The listener is added before update() runs, so the list is redrawn now and again on each
        // later collector change until onPause removes it.
        this.invitationsCollector.changeMessenger.addListener(updateListener);
        update();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.invitationsCollector.changeMessenger.removeListener(updateListener);
    }

    private void update() {
        listAdapter.notifyDataSetChanged();
    }

    void OnSendMessageTapped() {
        DialogFragmentActivity.startActivityWithFragment(new SelectOpponentFragment(true), getActivity());
    }

    /**
     * If an open invitation already exists, its details are shown instead of starting a second
     * one; the seek row shows its accessory in that case.
     */
    void OnSeekTapped() {
        Invitation invitation = invitationsCollector.GetOpenInvitation();

        Fragment fragment = (invitation == null) ? (new NewInvitationFragment()) : (new InvitationDetailsFragment(invitation));
        DialogFragmentActivity.startActivityWithFragment(fragment, getActivity());
    }

    void OnInviteTapped() {
        Fragment fragment = new SelectOpponentFragment(false);
        DialogFragmentActivity.startActivityWithFragment(fragment, getActivity());
    }

    void GoToMyGame() {
        Main.getDispatcher().goToMyGame();
    }

    /**
     * Sending is blocked by a non-zero server error state, by a guest login, or by a game of the
     * user's own already being in progress; all three also shrink the list to one row.
     */
    private boolean canSendInvitation() {
        if (Main.getMainServer().getErrorState() != 0)
            return false;
        if (Main.getMainServer().isGuestLogin())
            return false;
        return !Main.getDispatcher().canGoToMyGame();
    }

    /**
     * The first matching reason wins, so a lost connection hides the guest and status messages.
     * The status check appears only here, so a zero status changes the footer text but still
     * leaves the buttons usable.
     */
    private int getTextIDForFooter() {
        if (Main.getMainServer().getErrorState() != 0) {
            return R.string.connection_lost;
        } else if (Main.getMainServer().isGuestLogin()) {
            return R.string.cant_play_because_guest;
        } else if (Preferences.getStatus() == 0) {
            return R.string.wrong_status;
        } else {
            return R.string.invitations_info;
        }
    }

    /**
     * When there is no invitation, or the latest one was sent by the user, a newer quote's decoded
     * message is shown; with no quote, or one no newer than the invitation, "you sent invitation"
     * is shown instead. A received invitation is described by its board size and time settings.
     * All times are shown in whole minutes using integer division by 60, so 630 becomes 10.
     */
    static private String getDescriptionForInvitationOrQuote(Invitation invitation, Quote quote, Activity context) {
        if (invitation == null || invitation.isSentByMe()) {
            if (quote == null || (invitation != null && quote.getLongTimeOfSending() <= invitation.getLongTimeOfSending())) {
                return context.getString(R.string.you_sent_invitation);
            } else {
                return Preferences.decode(quote.getMessage());
            }
        }

        GameSettings gameSettings = invitation.getGameSettings();
        GameTimeSettings gameTimeSettings = invitation.getGameTimeSettings();

        if (!gameTimeSettings.hasExtraTime()) {
            return String.format(context.getString(R.string.nxn_n_minutes_each), gameSettings.getRows(), gameSettings.getColumns(), gameTimeSettings.getInitialTime() / 60);
        } else if (gameTimeSettings.isCanadianExtraTime()) {
            return String.format(context.getString(R.string.nxn_canadian_details), gameSettings.getRows(), gameSettings.getColumns(), gameTimeSettings.getInitialTime() / 60, gameTimeSettings.getPeriod() / 60, gameTimeSettings.getNrOfStones());
        } else if (gameTimeSettings.isJapaneseExtraTime()) {
            return String.format(context.getString(R.string.nxn_japanese_details_min), gameSettings.getRows(), gameSettings.getColumns(), gameTimeSettings.getInitialTime() / 60, gameTimeSettings.getNrOfPeriods(), gameTimeSettings.getPeriod() / 60);
        } else {
            return String.format(context.getString(R.string.nxn_kouryo), gameSettings.getRows(), gameSettings.getColumns(), gameTimeSettings.getInitialTime() / 60);
        }
    }

    protected InvitationsCollector invitationsCollector;

    protected BaseAdapter listAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            if (canSendInvitation()) {
                int nrOfItemsToAdd = invitationsCollector.GetNrOfItems();
                return (nrOfItemsToAdd > 0) ? (nrOfItemsToAdd + 5) : 4;
            }
            return 1;
        }

        @Override
        public Object getItem(int pos) {
            return null;
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 4;
        }

        @Override
        public int getItemViewType(int position) {
            if (Main.getDispatcher().canGoToMyGame()) {
                return 1;
            }
            if (position == getCount() - 1) {
                return 0;
            }
            if (position < 3) {
                return 1;
            }
            if (position == 3) {
                return 2;
            }
            return 3;
        }

        @Override
        public boolean isEnabled(int position) {
            if (Main.getDispatcher().canGoToMyGame()) {
                return position == 0;
            }
            if (canSendInvitation()) {
                if (position == 3)
                    return false;
                return position != getCount() - 1;
            }
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            if (Main.getDispatcher().canGoToMyGame()) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.listitem_button, parent, false);
                }
                Button button = (Button)convertView.findViewById(R.id.button);
                button.setText(R.string.my_game);
                // Click listeners are set again on every bind, which replaces the listener left on
                // a recycled view by its earlier position.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GoToMyGame();
                    }
                });
                convertView.findViewById(R.id.accessory).setVisibility(View.GONE);

            } else if (pos == getCount() - 1) {
                // last item is the footer
                if (convertView == null)
                    convertView = inflater.inflate(R.layout.listitem_footer, parent, false);
                TextView infoLabel = (TextView)convertView.findViewById(R.id.infolabel);
                infoLabel.setText(getTextIDForFooter());
            } else {
                if (pos < 3) {
                    if (convertView == null)
                        convertView = inflater.inflate(R.layout.listitem_button, parent, false);
                    Button button = (Button) convertView.findViewById(R.id.button);
                    View accessory = (View)convertView.findViewById(R.id.accessory);

                    if (pos == 0) {
                        button.setText(R.string.new_invitation);
                        accessory.setVisibility(View.GONE);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                OnInviteTapped();
                            }
                        });
                    } else if (pos == 1) {
                        button.setText(R.string.send_message);
                        accessory.setVisibility(View.GONE);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                OnSendMessageTapped();
                            }
                        });
                    } else {
                        button.setText(R.string.any_player);
                        Invitation invitation = invitationsCollector.GetOpenInvitation();
                        accessory.setVisibility(invitation != null ? View.VISIBLE : View.GONE);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                OnSeekTapped();
                            }
                        });
                    }
                } else if (pos == 3) {
                    if (convertView == null)
                        convertView = inflater.inflate(R.layout.listitem_header, parent, false);
                    TextView textView = (TextView) convertView.findViewById(R.id.sectionname);
                    textView.setText(R.string.invitations_and_messages);
                } else {
                    // Subtracting the three buttons and the header turns the list row into the
                    // collector's index.
                    int position = pos - 4;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.listitem_conversation, parent, false);
                    }
                    TextView label = (TextView) convertView.findViewById(R.id.label);
                    TextView sublabel = (TextView) convertView.findViewById(R.id.sublabel);
                    convertView.findViewById(R.id.read).setVisibility(invitationsCollector.IsItemRead(position) ? View.INVISIBLE : View.VISIBLE);
                    label.setText(invitationsCollector.GetName(position));
                    sublabel.setText(getDescriptionForInvitationOrQuote(invitationsCollector.GetLastInvitation(position), invitationsCollector.GetLastQuote(position), getActivity()));
                }
            }
            return convertView;
        }
    };

    @Override
    public void onListItemClick(ListView l, View v, int pos, long id) {
        if (Main.getDispatcher().canGoToMyGame()) {
            if (pos == 0) {
                GoToMyGame();
            }
            return;
        }

        if (!canSendInvitation())
            return;
        if (pos == 0)
            OnInviteTapped();
        if (pos == 1)
            OnSendMessageTapped();
        if (pos == 2)
            OnSeekTapped();
        int position = pos - 4;
        if (position < 0 || position >= invitationsCollector.GetNrOfItems())
            return;
        String name = invitationsCollector.GetName(position);
        Main.getDispatcher().goConversation(name);
    }

    protected Listener updateListener = new Listener() {

        @Override
        public boolean Do() {
            update();
            return true;
        }
    };

}
