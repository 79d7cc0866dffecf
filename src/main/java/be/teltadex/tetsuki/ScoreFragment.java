/*
 * Shows a game's score panel: handicap, komi, captured stones, territory, totals, a result line
 * and links to both players, plus the edit/view toggle and the archive save button. The
 * constructor only stores the game, score and host activity. onResume and outside callers then
 * push data through updateGame, which fills every label and ends with updateLockControls. The
 * click handlers send actions back to the host activity: choosing a handicap, opening player
 * details, saving a copy and switching the document between read-only and editable. Labels are
 * looked up on each use through findLabel, so updateGame does nothing while the fragment has no
 * view.
 */
package be.teltadex.tetsuki;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class ScoreFragment extends Fragment {
	Game game;
	ScoreCount score;
	GameBaseActivity gameActivity;

	/**
	 * Only stores references; no view exists yet, so labels are filled later by updateGame, which
	 * onResume calls.
	 */
	public ScoreFragment(GameBaseActivity gba, Game game, ScoreCount score) {
		gameActivity = gba;
		this.game = game;
		this.score = score;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View theView = inflater.inflate(R.layout.scorelayout, container, false);

		Button doneButton = (Button) theView.findViewById(R.id.done);
		// The done button closes the host activity on tablets and is removed from the layout
		// elsewhere.
		if (Main.isTablet()) {
			doneButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					getActivity().finish();
				}
			});
		} else {
			doneButton.setVisibility(View.GONE);
		}

		Button saveButton = (Button) theView.findViewById(R.id.savebutton);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				gameActivity.saveCopyToArchive(true);
			}
		});

		theView.findViewById(R.id.whitelink).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The host activity gets -1 for the white player and 1 for the black
						// player, matching the two links.
						gameActivity.goToPlayerDetails(-1);
					}
				});

		theView.findViewById(R.id.blacklink).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						gameActivity.goToPlayerDetails(1);
					}
				});

		// One listener serves both the handicap label and the expander arrow, and it reads the
		// host's current game rather than this fragment's field. Each guard makes the tap do
		// nothing unless a game exists, no move has been played yet and the settings let black
		// choose the handicap.
		View.OnClickListener handicapListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final Game game = gameActivity.game;
				if (game == null)
					return;

				if (game.getLastMoveNr(false) != 0)
					return;

				if (!game.getGameSettings().blackCanChooseHandicap())
					return;

				AlertDialog.Builder options = new AlertDialog.Builder(
						getActivity());
				options.setTitle(getString(R.string.choose_handicap));

				// Nine entries: index 0 is no handicap and index n - 1 holds n stones for n from 2
				// to 9, so index 1 is 2 stones and index 8 is 9 stones.
				CharSequence[] handicapStrings = new CharSequence[9];

				handicapStrings[0] = getString(R.string.no_handicap);
				for (int n = 2; n <= 9; n++)
					handicapStrings[n - 1] = String.format(getString(R.string.n_handicap_stones), n);
				options.setItems(handicapStrings,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Entry 0 is no handicap, entry n is n + 1 stones
								int startIndex = which > 0 ? which + 1 : 0;
								gameActivity.chooseHandicap(startIndex);
							}
						});

				options.show();
			}
		};
		theView.findViewById(R.id.handicaplabel).setOnClickListener(handicapListener);
		theView.findViewById(R.id.expander).setOnClickListener(handicapListener);

		@SuppressWarnings("deprecation")
		RadioGroup segment = (RadioGroup) (theView.findViewById(R.id.modesegment));
		segment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				Document document = gameActivity.getDocument();
				// Only the edit and view buttons change the document's flag; the controls are
				// refreshed afterwards so they reflect the new state.
				if (checkedId == R.id.edit_button)
					document.setReadOnly(false);
				if (checkedId == R.id.view_button)
					document.setReadOnly(true);

				updateLockControls();
			}
		});
		return theView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Repaints from the stored fields, so data passed to updateGame before the view existed
		// shows up once the fragment is visible.
		updateGame(game, score);
	}

	/**
	 * Checks in order: no game gives an empty string, turn 0 means scoring is in progress, and a
	 * finished game yields tie, undecided or a winner text. A game that is neither being scored
	 * nor over shows the title from its settings.
	 */
	public static String localizedTextForGameResult(Context context,
			Game game, ScoreCount score) {
		if (game == null)
			return "";

		int turn = game.getTurn();

		if (turn == 0)
			return context.getString(R.string.in_scoring);
		if (game.isOver()) {
			if (turn == 3)
				return context.getString(R.string.tie);
			if (turn == 4)
				return context.getString(R.string.undecided);

			// Turn 2 names black as the winner; any other turn that reaches this point names
			// white.
			String title = context.getString(turn == 2 ? R.string.black
					: R.string.white);
			if (game.isWonOnTime())
				return String.format(
						context.getString(R.string.s_won_on_time), title);

			if (game.isWonOnPoints()) {
				// Without a score count there is no margin to show, so only the winner's colour is
				// reported, read again from turn 2 or -2.
				if (score == null) {
					if (game.getTurn() == 2)
						return context.getString(R.string.black_won);
					else if (game.getTurn() == -2)
						return context.getString(R.string.white_won);
					else
						return "";
				} else {
					// The margin is taken as an absolute value. Example: black 72.5 and white 65
					// give 7.5; whole is 7, which differs from 7.5, so the half-point string is
					// formatted with 7.
					float margin = score.getBlackScore() - score.getWhiteScore();
					if (margin < 0)
						margin = -margin;

					int whole = (int) margin;
					if (margin == whole)
						return String
								.format(context
										.getString(R.string.s_won_by_n_points),
										title, whole);
					else
						return String
								.format(context
										.getString(R.string.s_won_by_n_half_points),
										title, whole);
				}
			}

			return String.format(
					context.getString(R.string.s_won_by_resignation), title);
		}

		return game.getGameSettings().getTitle();
	}

	public void updateGame(Game game, ScoreCount score) {
		this.game = game;
		this.score = score;
		// The game and score are stored before this check so that a later onResume can draw them.
		if (getView() == null)
			return;

		if (game == null) {
			findLabel(R.id.handicaplabel).setText("");
			findLabel(R.id.komiblack).setText("");
			findLabel(R.id.komiwhite).setText("");
			getView().findViewById(R.id.expander).setVisibility(View.INVISIBLE);

		} else {

			// The prompt and expander appear only before the first move, when black may choose and
			// it is this user's turn; otherwise the handicap already set is shown.
			if (game.getGameSettings().blackCanChooseHandicap()
					&& game.getLastMoveNr(false) == 0
					&& gameActivity.isMyTurn()) {
				getView().findViewById(R.id.expander).setVisibility(View.VISIBLE);
				findLabel(R.id.handicaplabel)
						.setText(R.string.choose_handicap);
			} else {
				int handicap = game.getGameSettings().getNrOfHandicapStones();
				if (handicap == 0)
					findLabel(R.id.handicaplabel)
							.setText(R.string.no_handicap);
				else
					findLabel(R.id.handicaplabel)
							.setText(
									String.format(getString(R.string.n_handicap_stones),
											handicap));
				getView().findViewById(R.id.expander)
						.setVisibility(View.INVISIBLE);
			}

			// Komi is shown on one side only. Example: komi 6.5 puts "6½" under white and leaves
			// black blank, while komi -6.5 puts "6½" under black.
			float komi = game.getGameSettings().getKomi();
			findLabel(R.id.komiblack).setText(komi < 0 ? format(-komi) : "");
			findLabel(R.id.komiwhite).setText(komi > 0 ? format(komi) : "");
		}

		// With no game both counts stay 0, which format turns into empty text.
		int blackPrisoners = 0;
		int whitePrisoners = 0;
		if (game != null) {
			blackPrisoners = game.getBlackPrisoners();
			whitePrisoners = game.getWhitePrisoners();
		}
		findLabel(R.id.capturedblack).setText(format(blackPrisoners));
		findLabel(R.id.capturedwhite).setText(format(whitePrisoners));

		if (score != null) {
			findLabel(R.id.territoryblack).setText(
					format(score.getBlackTerritory()));
			findLabel(R.id.territorywhite).setText(
					format(score.getWhiteTerritory()));
			findLabel(R.id.totalblack).setText(format(score.getBlackScore()));
			findLabel(R.id.totalwhite).setText(format(score.getWhiteScore()));
			// With a score both headings are fully white; without one they are drawn at half alpha
			// (0x80) and their values are cleared.
			findLabel(R.id.territorylabel).setTextColor(
					Color.WHITE);
			findLabel(R.id.totallabel).setTextColor(
					Color.WHITE);
		} else {
			findLabel(R.id.totalblack).setText("");
			findLabel(R.id.totalwhite).setText("");
			findLabel(R.id.territoryblack).setText("");
			findLabel(R.id.territorywhite).setText("");
			findLabel(R.id.territorylabel).setTextColor(
					0x80ffffff);
			findLabel(R.id.totallabel).setTextColor(
					0x80ffffff);
		}

		findLabel(R.id.info).setText(
				localizedTextForGameResult(getActivity(), game, score));

		findLabel(R.id.whitelink).setVisibility(
				game == null ? View.GONE : View.VISIBLE);
		findLabel(R.id.blacklink).setVisibility(
				game == null ? View.GONE : View.VISIBLE);
		if (game != null) {
			{
				// The link text is the player's ID, followed in parentheses by the title if there
				// is one, otherwise by the short rank name when the rank is proven or differs from
				// -99.
				Player player = game.gameSettings.getBlackPlayer();
				String n = player.getID();
				if (player.hasTitle()) {
					n = String.format("%s (%s)", n, player.getTitle());
				} else if (player.isRankProven() || player.getRank() != -99)
					n = String.format("%s (%s)", n, player.getShortNameForRank());

				// Online players get their text wrapped in the see_ns string and the link is
				// enabled; offline players get the plain text on a disabled link.
				if (!player.isOffline())
					n = String.format(getString(R.string.see_ns), n);

				TextView blackLink = findLabel(R.id.blacklink);
				blackLink.setText(n);
				blackLink.setEnabled(!player.isOffline());
			}

			{
				Player player = game.gameSettings.getWhitePlayer();
				String n = player.getID();
				if (player.hasTitle()) {
					n = String.format("%s (%s)", n, player.getTitle());
				} else if (player.isRankProven() || player.getRank() != -99)
					n = String.format("%s (%s)", n, player.getShortNameForRank());

				if (!player.isOffline())
					n = String.format(getString(R.string.see_ns), n);

				TextView whiteLink = findLabel(R.id.whitelink);
				whiteLink.setText(n);
				whiteLink.setEnabled(!player.isOffline());
			}
		}

		updateLockControls();
	}

	/**
	 * Shows the save button only when the host allows saving a copy, and shows the edit/view
	 * segment only when there is a document. Its radio buttons are then set from the document's
	 * read-only flag.
	 */
	private void updateLockControls() {
		getView().findViewById(R.id.savebutton).setVisibility(
				gameActivity.canSaveCopyToArchive() ? View.VISIBLE : View.GONE);

		Document document = gameActivity.getDocument();
		getView().findViewById(R.id.modesegment).setVisibility(
				document == null ? View.GONE : View.VISIBLE);

		if (document != null) {
			final RadioButton editButton = (RadioButton) getView().findViewById(R.id.edit_button);
			final RadioButton viewButton = (RadioButton) getView().findViewById(R.id.view_button);
			viewButton.setChecked(document.getReadOnly());
			editButton.setChecked(!document.getReadOnly());
		}
	}

	TextView findLabel(int id) {
		return (TextView) getView().findViewById(id);
	}

	/**
	 * Formats a count for display, using ½ for halves and empty text for zero.
	 */
	String format(float v) {
		if (v == 0)
			return "";
		// Halves are handled first because truncation gives 0 for ±0.5, which would print "0½" and
		// lose the minus sign.
		if (v == 0.5)
			return "½";
		if (v == -0.5)
			return "-½";

		// The cast truncates toward zero. Example: 6.5 gives 6, which is not equal to 6.5, so the
		// result is "6½".
		int whole = (int) v;
		if (v == whole)
			return String.format("%d", whole);

		// Negative halves format the absolute value after a minus sign. Example: -3.5 becomes
		// "-3½".
		if (v < 0)
			return String.format("-%d½", (int) -v);
		return String.format("%d½", whole);
	}
}
