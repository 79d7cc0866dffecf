package be.teltadex.tetsuki;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A widget that displays the conversation of a game and that lets you
 * speak to your opponent or to the audience.
 */
public class ChatView extends LinearLayout {
	private GameBaseActivity activity;
	/** -1 white, 1 black, 0 neither (kibitzing) */
	private int myColor;
	private Game game;
	private DataSetObserver observer = null;
	private int lastNrOfQuotes = 0;
	/**
	 * Row 0 of this adapter is an info line and row i (i ≥ 1) shows quote i-1. While no game is
	 * set, the list has no rows at all.
	 */
	private ListAdapter chatAdapter = new ListAdapter() {
		public boolean areAllItemsEnabled() {
			return false;
		}

		public boolean isEnabled(int i) {
			return false;
		}

		public int getCount() {
			if (game == null) return 0;
			else
				return game.getConversation().getNrOfQuotes() + 1;
		}

		public Object getItem(int i) {
			return null;
		}

		public long getItemId(int i) {
			return 0;
		}

		public boolean hasStableIds() {
			return true;
		}

		public View getView(int i, View view, ViewGroup viewGroup) {
			if (i == 0) {
				if (view == null) {
					view = LayoutInflater.from(getContext()).inflate(R.layout.chatinfoitem, viewGroup, false);
				}
				TextView label = (TextView) view.findViewById(R.id.label);
				label.setText(activity.infoTextForChatView());
				return view;
			} else {
				// chat bubble.  we simply reconfigure the bubble found in
				// the (possibly recycled) view and return it.
				if (view == null) {
					view = LayoutInflater.from(getContext()).inflate(R.layout.textbubbleitem, viewGroup, false);
				}
				configureBubble(view.findViewById(R.id.bubble), game, i - 1, getContext());
				return view;
			}
		}

		// Must agree with getViewTypeCount, so a recycled view handed to getView always has the
		// layout inflated for its own row kind.
		public int getItemViewType(int i) {
			// view type 0 = info bubble
			// view type 1 = comment bubble
			if (i == 0) return 0;
			else
				return 1;
		}

		public int getViewTypeCount() {
			return 2;
		}

		// Counts only quotes and ignores the info row, so this is true even when getCount returns
		// 1.
		public boolean isEmpty() {
			if (game == null) return true;
			else
				return game.getConversation().getNrOfQuotes() == 0;
		}

		// Only one observer is kept. A later registration replaces the earlier one, and updateGame
		// notifies only the stored one.
		public void registerDataSetObserver(DataSetObserver dataSetObserver) {
			observer = dataSetObserver;
		}

		public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
			if (dataSetObserver == observer) observer = null;
		}
	};

	/** Start listening with the given color. */
	public ChatView(GameBaseActivity activity, int color) {
		super(activity);

		myColor = color;
		this.activity = activity;

		// Inflate the layout
		inflate(activity, R.layout.chat, this);

		//set up chat bubble output for this color
		ViewGroup editbubble = (ViewGroup) findViewById(R.id.editbubble);
		// Color 0 (kibitzing) keeps the layout's default bubble background.
		if (color == 1) editbubble.setBackgroundResource(R.drawable.bubbleright);
		if (color == -1) editbubble.setBackgroundResource(R.drawable.bubbleleft);

		// Setup the chat area
		ListView chatlist = (ListView) findViewById(R.id.list);
		chatlist.setAdapter(chatAdapter);

		// Setup the chat typing area
		EditText textfield = (EditText) findViewById(R.id.textfield);
		textfield.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down of Enter sends. The key-up and all other keys fall through to
				// the editor.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					final EditText editor = (EditText) v;
					CharSequence text = editor.getText();
					activity.speak(text.toString());
					InputMethodManager imm = (InputMethodManager) activity.getSystemService
							(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
					editor.getText().clear();
					return true; // the event has been consumed
				}
				return false;
			}
		});

		// Setup the popular quotes button
		Button quotesbutton = (Button) findViewById(R.id.quotesbutton);
		quotesbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.popular_quotes);
				// The click handler calls popularQuotes() again and indexes it with `which`. Both
				// arrays must therefore keep the same length and order.
				builder.setItems(popularQuotes(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.speak(popularQuotes()[which].toString());
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	/**
	 * Serves both as a button listener and as a dialog item listener. Both open the same
	 * variation, and `which` is ignored.
	 */
	public static class ShowVariationListener implements View.OnClickListener, DialogInterface.OnClickListener {
		int moveNr;
		int variationNr;
		Context context;
		Game masterGame;

		public ShowVariationListener(Game masterGame, int moveNr, int variationNr, Context context) {
			this.masterGame = masterGame;
			this.moveNr = moveNr;
			this.variationNr = variationNr;
			this.context = context;
		}

		@Override
		public void onClick(View v) {
			DialogFragmentActivity.startActivityWithFragment(new VariationFragment(masterGame, moveNr, variationNr), context);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			DialogFragmentActivity.startActivityWithFragment(new VariationFragment(masterGame, moveNr, variationNr), context);
		}
	}

	/** Callback used by the controlling activity to update the view. */
	public void updateGame(Game g) {
		game = g;
		// Refreshes only when the quote count changed. If no observer is registered yet, the count
		// stays stale, so the first update after registration still notifies.
		if (observer != null && lastNrOfQuotes != g.getConversation().getNrOfQuotes()) {
			lastNrOfQuotes = g.getConversation().getNrOfQuotes();
			// notify the list and scroll it towards the newest quotes
			observer.onChanged();
			ListView chatlist = (ListView) findViewById(R.id.list);
			chatlist.setSelection(lastNrOfQuotes - 1);
		}

		EditText textfield = (EditText) findViewById(R.id.textfield);
		Button quotesbutton = (Button) findViewById(R.id.quotesbutton);

		if (activity.canSpeak()) {
			if (myColor == 0) textfield.setHint(R.string.kibitz);
			else textfield.setHint(R.string.speak_to_opponent);
			textfield.setEnabled(true);
			quotesbutton.setEnabled(true);
		} else {
			if (game == null || game.isOver()) textfield.setHint(R.string.game_over);
			else textfield.setHint(R.string.guest_cant_speak);
			textfield.setEnabled(false);
			quotesbutton.setEnabled(false);
		}
	}

	/** Configure a bubble to display a quote from the conversation. */
	private static void configureBubble(View bubble, Game g, int quoteIndex, Context c) {
		String source = g.getConversation().getQuoteSource(quoteIndex);
		// Quote text arrives as raw bytes and must be decoded before display.
		String text = Preferences.decode(g.getConversation().getQuoteText(quoteIndex));

		int position; // -1 = white (left), 1 = black (right), 0 = other (left, neutral bubble)
		ShowVariationListener cb = null;
		// add view with the comment
		if (!g.getConversation().hasVariation(quoteIndex)) {
			// we show text comment -> to the proper position + with the name
			if (source.equals(g.getGameSettings().getWhitePlayer().getID())) {
				position = -1;
				source = null; // no need to show name
			} else if (source.equals(g.getGameSettings().getBlackPlayer().getID())) {
				position = 1;
				source = null; // no need to show name
			} else {
				position = 0;
			}
		} else {
			// we have a variation comment -> neutral bubble
			position = 0;
			cb = new ShowVariationListener(g, g.getConversation().getMoveNrOfVariation(quoteIndex),
					g.getConversation().getIndexOfVariation(quoteIndex), c);
			// A variation bubble replaces the quote text with a "commentary from" line that names
			// the source.
			text = String.format(bubble.getContext().getString(R.string.commentary_from_s), source);
			source = null; // name already in text
		}

		// adjust layout/background to position
		if (position == 1) {
			bubble.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT));
			bubble.setBackgroundResource(R.drawable.bubbleright);
		} else {
			bubble.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT));
			if (position == -1) {
				bubble.setBackgroundResource(R.drawable.bubbleleft);
			} else {
				bubble.setBackgroundResource(R.drawable.bubble);
			}
		}

		// add the name
		TextView name = (TextView) bubble.findViewById(R.id.name);
		if (source == null) name.setVisibility(GONE);
		else {
			name.setText(source);
			name.setVisibility(VISIBLE);
		}

		// add the text
		TextView textView = (TextView) bubble.findViewById(R.id.text);
		textView.setText(text);

		// add listener for variations
		Button show = (Button) bubble.findViewById(R.id.show);
		if (cb != null) {
			show.setVisibility(VISIBLE);
			show.setOnClickListener(cb);
		} else {
			show.setVisibility(GONE);
		}
	}

	/** Create a bubble from a quote in the chat. */
	public static View makeBubble(Context c, Game g, int quoteIndex) {
		// Inflated without a parent. configureBubble sets FrameLayout params afterwards anyway.
		View bubble = LayoutInflater.from(c).inflate(R.layout.textbubble, null);
		configureBubble(bubble, g, quoteIndex, c);
		return bubble;
	}

	/** List of common things you might want to say to your opponent. */
	private final CharSequence[] popularQuotesEnglish = {
			"Have a good game.", "Thank you for the game.", "Good move.", "Mind your time!", "I made a mistake.",
			"I hope we play again sometime."
	};

	private final CharSequence[] popularQuotesJapanese = {
			"よろしくお願いします。", "ありがとうございました。", "良い手ですね！", "持ち時間に気を付けて！", "私はミスしてしまいました。",
			"楽しかったです。また対局したいです。"
	};

	private CharSequence[] popularQuotes() {
		// Japanese quotes are offered only when the user is Japanese, encoding 0 is in use and the
		// opponent is Japanese.
		if (Preferences.isJapaneseUser() && Preferences.getEncoding() == 0 && activity.isOpponentJapanese())
			return popularQuotesJapanese;
		return popularQuotesEnglish;
	}

}
