/*
 * Shows a chat with one partner player as a list of quotes, game invitations and time notes read
 * from a ConversationCollector, with a text field to send lines and a button to invite the
 * partner. The constructor starts a player-details request whose result, once available, replaces
 * the given partner for availability checks. Both that request and the collector's messenger call
 * update. update refreshes the invite button and text field, tells the adapter's single observer
 * to reload, scrolls to the last row and marks the partner's messages as read. The messenger
 * listener is only attached between onResume and onPause.
 */
package be.teltadex.tetsuki;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class ConversationFragment extends Fragment {

	private Player partner;
	private Player me;
	private PlayFragment playFragment;
	
	PlayerDetailsRequest detailsRequest;
	
	ConversationCollector conversationCollector;
	
	/**
	 * Redraws the whole view through update whenever the collector's messenger fires; update
	 * itself ignores a missing view.
	 */
	Listener collectorListener = new Listener() {
		
		@Override
		public boolean Do() {
			update(getView());
			return true;
		}
	};
	
	ListView listView;
	
	/**
	 * The adapter keeps only this one observer: registering replaces it, and update calls its
	 * onChanged so the list rereads getCount and its rows.
	 */
	private DataSetObserver listObserver;
	
	/**
	 * Rows come straight from conversationCollector, with an extra disclaimer row on top while the
	 * partner has not yet spoken; item ids and items are not used.
	 */
	ListAdapter listAdapter = new ListAdapter() {
		
		@Override
		public int getViewTypeCount() {
			return 5;
		}
		
		@Override
		public boolean hasStableIds() {
			return false;
		}
		
		@Override
		public boolean isEmpty() {
			return false;
		}
		
		// Types are 0 for the disclaimer and time notes, 1 and 2 for quotes by me and by the
		// partner, and 3 and 4 for invitations sent by me and received. getView only inflates a
		// layout when convertView is null, so these types must match the layouts it picks or a
		// recycled row would show the wrong bubble.
		@Override
		public int getItemViewType(int position) {
			// Shifts past the disclaimer row: with 3 events and no partner reply getCount is 4,
			// position 0 becomes -1 (the disclaimer) and position 1 becomes event 0.
			if (!conversationCollector.hasPartnerSpoken())
				position--;
			if (position < 0)
				return 0;
			else {
				Quote quote = conversationCollector.getQuote(position);
				Invitation invitation = conversationCollector.getInvitation(position);
				
				if (quote != null) {
					if (quote.getSource().equals(me.getID()))
						return 1;
					else
						return 2;
				} else if (invitation != null) {
					if (invitation.getSender().getID().equals(me.getID()))
						return 3;
					else
						return 4;
				} else
					return 0;
			}
		}
		
		// No row is selectable; the accept and decline buttons handle their own clicks.
		@Override
		public boolean isEnabled(int position) {
			return false;
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			if (observer == listObserver)
				listObserver = null;
		}
		
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			listObserver = observer;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public int getCount() {
			int result = conversationCollector.getNrOfEvents();
			
			if (!conversationCollector.hasPartnerSpoken())
				result++;
			
			return result;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Same shift as in getItemViewType, so -1 is the disclaimer row.
			if (!conversationCollector.hasPartnerSpoken())
				position--;
			
			if (position == -1) {
				if (convertView == null) {
					convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_conversation_info, parent, false);
				}
				
				TextView infoText = (TextView)convertView.findViewById(R.id.info);
				infoText.setText(R.string.chat_disclaimer);
				
			} else {
				Quote quote = conversationCollector.getQuote(position);
				Invitation invitation = conversationCollector.getInvitation(position);
				int secondsAgo = conversationCollector.getSecondsAgo(position);
				
				if (quote != null) { // chat quote
					if (convertView == null) {
						boolean sentByMe = quote.getSource().equals(me.getID());
						convertView = getActivity().getLayoutInflater().inflate(sentByMe ? R.layout.listitem_conversation_rightquote : R.layout.listitem_conversation_leftquote, parent, false);
					}
					
					TextView quoteText = (TextView)convertView.findViewById(R.id.quote);
					quoteText.setText(Preferences.decode(quote.getMessage()));
					
				} else if (invitation != null) { // invitation
					boolean sentByMe = invitation.isSentByMe();
					
					if (convertView == null) {
						convertView = getActivity().getLayoutInflater().inflate(sentByMe ? R.layout.listitem_conversation_rightgame : R.layout.listitem_conversation_leftgame, parent, false);
					}
					
					boolean expired = conversationCollector.isInvitationExpired(position);
					
					configureInvitationBubble(convertView, invitation, sentByMe, expired);
					
					Button acceptButton = (Button)convertView.findViewById(R.id.accept_button);
					Button declineButton = (Button)convertView.findViewById(R.id.decline_button);
					
					// The buttons carry a copy as their tag, and the click handlers read the tag
					// back, so a recycled row always acts on the invitation it was last bound to.
					invitation = new Invitation(invitation);
					
					acceptButton.setTag(invitation);
					acceptButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Invitation invitation = (Invitation)v.getTag();
							// Accepting and declining hand the invitation's native pointer to the
							// main server.
							Main.getMainServer().acceptInvitation(invitation.nativePointer);
						}
					});
					
					declineButton.setTag(invitation);
					declineButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Invitation invitation = (Invitation)v.getTag();
							Main.getMainServer().declineInvitation(invitation.nativePointer);
						}
					});
						
				} else { // information
					if (convertView == null) {
						convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_conversation_info, parent, false);
					}
					
					TextView infoText = (TextView)convertView.findViewById(R.id.info);
					
					// Time notes under two minutes read just now; otherwise minutes are rounded
					// down, so 299 seconds shows 4.
					if (secondsAgo < 2 * 60)
						infoText.setText(R.string.just_now);
					else
						infoText.setText(String.format(getString(R.string.n_min_ago), secondsAgo / 60));
				}
			}
			
			return convertView;
		}
		
		// Fills an invitation bubble. line1 tells who plays black, line2 the board size and, for
		// nmatch invitations only, the handicap, and line3 the time rules; expired invitations get
		// the declined header and dimmed lines.
		private void configureInvitationBubble(View convertView, Invitation invitation,
				boolean sentByMe, boolean expired) {
			TextView header = (TextView)convertView.findViewById(R.id.header);
			TextView line1 = (TextView)convertView.findViewById(R.id.line1);
			TextView line2 = (TextView)convertView.findViewById(R.id.line2);
			TextView line3 = (TextView)convertView.findViewById(R.id.line3);
			
			Button acceptButton = (Button)convertView.findViewById(R.id.accept_button);
			Button declineButton = (Button)convertView.findViewById(R.id.decline_button);
			
			GameSettings settings = invitation.getGameSettings();
			
			header.setText(expired ? R.string.invitation_declined : R.string.invitation_title);
			
			invitation.isSentByBlack();
			
			if (settings.isNigiri())
				line1.setText(R.string.nigiri);
			else
				line1.setText(String.format(getString(R.string.s_plays_black), settings.getBlackPlayer().getID()));
			
			if (invitation.isUsingNMatch()) {
				int handicapStones = settings.getNrOfHandicapStones();
				
				if (handicapStones == 0)
					line2.setText(String.format(getString(R.string.nxn_no_handicap), settings.getRows(), settings.getColumns()));
				else
					line2.setText(String.format(getString(R.string.nxn_n_stones), settings.getRows(), settings.getColumns(), settings.getNrOfHandicapStones()));
			} else {
				line2.setText(String.format(getString(R.string.nxn_board), settings.getRows(), settings.getColumns()));
			}
			
			GameTimeSettings timeSettings = settings.getTimeSettings();
			
			if (timeSettings.hasExtraTime()) {
				if (timeSettings.isJapaneseExtraTime()) {
					// Times are seconds rounded to the nearest minute by adding 30 before
					// dividing, so 1770 s shows 30 and 89 s shows 1. Byo-yomi periods of two
					// minutes or more are shown in minutes, shorter ones in seconds.
					if (timeSettings.getPeriod() >= 2 * 60)
						line3.setText(String.format(getString(R.string.n_minutes_plus_nxn_minutes), (timeSettings.getInitialTime() + 30) / 60, timeSettings.getNrOfPeriods(), (timeSettings.getPeriod() + 30) / 60));
					else
						line3.setText(String.format(getString(R.string.n_minutes_plus_nxn_seconds), (timeSettings.getInitialTime() + 30) / 60, timeSettings.getNrOfPeriods(), timeSettings.getPeriod()));
				} else if (timeSettings.isCanadianExtraTime())
					line3.setText(String.format(getString(R.string.n_minutes_plus_n_minutes_n_moves), (timeSettings.getInitialTime() + 30) / 60, (timeSettings.getPeriod() + 30) / 60, timeSettings.getNrOfStones()));
				else if (timeSettings.isKouryoExtraTime()) {
					line3.setText(String.format(getString(R.string.kouryo_details), (timeSettings.getInitialTime() + 30) / 60, timeSettings.getTimePerMove(), timeSettings.getNrOfPeriods(), (timeSettings.getPeriod() + 30) / 60));
				}
			} else {
				line3.setText(String.format(getString(R.string.n_minutes_each), (timeSettings.getInitialTime() + 30) / 60));
			}
			
			// Accept only shows on a received, unexpired invitation. Decline reads delete on my
			// own invitations and is hidden when the invitation is expired or is mine without
			// nmatch.
			acceptButton.setVisibility(sentByMe || expired ? View.INVISIBLE : View.VISIBLE);
			declineButton.setText(sentByMe ? R.string.delete : R.string.decline);
			if ((sentByMe && !invitation.isUsingNMatch()) || expired)
				declineButton.setVisibility(View.INVISIBLE);
			else
				declineButton.setVisibility(View.VISIBLE);
			
			line1.setAlpha(expired ? 0.3f : 1.0f);
			line2.setAlpha(expired ? 0.3f : 1.0f);
			line3.setAlpha(expired ? 0.3f : 1.0f);
		}
	};
	
	
	/**
	 * The details request starts at construction; its listener calls update, which does nothing
	 * until the view exists.
	 */
	public ConversationFragment(Player partner, Player me, PlayFragment playFragment) {
		this.me = me;
		this.partner = partner;
		this.playFragment = playFragment;
		
		detailsRequest = Main.getMainServer().requestPlayerDetails(this.partner);
		detailsRequest.addListener(new Listener() {
			
			@Override
			public boolean Do() {
				update(getView());
				return true;
			}
		});
		
		conversationCollector = new ConversationCollector(partner.getID(), Main.getMainServer());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.conversationlayout, container, false);
		
		TextView t = (TextView)result.findViewById(R.id.title);
		// The title reads the partner's id followed by the rank in parentheses.
		t.setText(String.format("%s (%s)", partner.getID(), partner.getFullRank()));
		
		listView = (ListView)result.findViewById(R.id.list);
		listView.setAdapter(listAdapter);
		
		Button button = (Button)result.findViewById(R.id.invite_button);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				invitePressed();
			}
		});
		
		EditText quote = (EditText)result.findViewById(R.id.quoteEdit);
		quote.setImeActionLabel("Testing123", KeyEvent.KEYCODE_ENTER);
		// Sending works both from the soft keyboard's send action and from a hardware Enter key;
		// the key listener only reacts on key down, so one press sends once.
		quote.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					onQuoteEntered((EditText)v);
					return true;
				} else
					return false;
			}
		});
		
		quote.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(event.getAction() == KeyEvent.ACTION_DOWN &&
						(keyCode == KeyEvent.KEYCODE_ENTER)) {
					onQuoteEntered((EditText)v);
					return true;
				} else {
					return false;
				}
			}
		});
		
		
		// Passes the new view directly because getView still returns null until onCreateView
		// returns; listView is assigned above, and update needs it for scrolling.
		update(result);
		
		return result;
	}
	
	/**
	 * Sends whatever text is in the field, an empty one included, then clears it.
	 */
	private void onQuoteEntered(EditText source) {
		say(source.getText().toString());
		source.getText().clear();
	}
	
	
	
	
	@Override
	public void onResume() {
		// Registered before the refresh and removed in onPause, so messages only redraw the list
		// while the fragment is resumed.
		conversationCollector.getMessenger().addListener(collectorListener);
		
		super.onResume();
		update(getView());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		conversationCollector.getMessenger().removeListener(collectorListener);
	}
	
	
	
	
	private void say(String string)
	{
		// Outgoing text goes through Preferences.encode, while received quotes pass through
		// Preferences.decode in getView.
		Main.getMainServer().sayTo(Preferences.encode(string), partner.getID());
	}
	
	
	
	private void invitePressed() {
		// Prefers the loaded details, which carry availability and nmatch support, and opens the
		// invitation screen only for an available partner who is not me.
		Player partner2 = partner;
		
		if (detailsRequest != null && detailsRequest.isAvailable())
			partner2 = detailsRequest.getResult();
		
		if (partner2 != null && me != null && partner2.isAvailable() && !partner2.equalsPlayer(me)) {
			DialogFragmentActivity.startActivityWithFragment(new NewInvitationFragment(me, partner2, partner2.supportsNMatch()), getActivity());
		}
	}
	
	
	private void update(View result) {
		// Callbacks can arrive before onCreateView or after the view is gone, so a null view is
		// ignored.
		if (result == null)
			return;
		
		// The invite button stays invisible until the details have loaded and show the partner as
		// available.
		boolean availabilityKnown = detailsRequest != null && detailsRequest.isAvailable() && detailsRequest.getResult().isAvailable();
		
		Button inviteButton = (Button)result.findViewById(R.id.invite_button);
		
		if (inviteButton != null)
			inviteButton.setVisibility(!availabilityKnown ? View.INVISIBLE : View.VISIBLE);
		
		Player partner2 = partner;
		if (detailsRequest != null && detailsRequest.isAvailable())
			partner2 = detailsRequest.getResult();
		
		EditText quote = (EditText)result.findViewById(R.id.quoteEdit);
		
		// An offline partner disables the text field and swaps its hint to say why.
		if (partner2.isOffline()) {
			quote.setEnabled(false);
			quote.setHint(R.string.partner_offline);
		} else {
			quote.setEnabled(true);
			quote.setHint(R.string.chat_message);
		}
		
		if (listObserver != null)
			listObserver.onChanged();
		
		// Scrolling is posted so it runs after the list has laid out the new count and lands on
		// the last row.
		listView.post(new Runnable() {
			
			@Override
			public void run() {
				listView.setSelection(listView.getCount() - 1);
			}
		});
		
		// Every refresh marks the partner as read, including refreshes caused by incoming messages
		// while the screen is shown.
		Main.GetInvitationsCollector().MarkPlayerAsRead(partner.getID());
	}
}
