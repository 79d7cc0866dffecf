/*
 * Shows the stored game documents in a grid and lets the user open one, start a new game, or pick
 * several to email or delete. The mode field drives the screen: 0 is browsing, 1 is picking games
 * to email and 2 is picking games to delete. Buttons on Main's shared action bar switch modes, and
 * each switch is followed by updateButtons and notifyDataSetChanged, which redraw the title,
 * buttons and check marks. Picked games are kept as document ids in selection, and the done button
 * runs the email or delete step for the current mode before returning to mode 0. When
 * myPandanetVisible is set, the grid gets an extra row at position 0, so grid positions run one
 * ahead of document indices.
 */
package be.teltadex.tetsuki;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class ArchiveFragment extends Fragment {

	/**
	 * When true, the adapter adds a leading row that opens the user's games list; onResume sets it
	 * back to false.
	 */
	private boolean myPandanetVisible;

	/**
	 * Long date format for item subtitles, built from the activity on the first bind and then
	 * reused.
	 */
	private java.text.DateFormat dateFormat;
	/**
	 * 0 browsing, 1 selecting for email, 2 selecting for delete.
	 */
	private int mode = 0;
	/**
	 * Document ids, not grid positions, of the games picked in modes 1 and 2.
	 */
	Set<Integer> selection = new HashSet<Integer>();

	@Override
	public void onResume() {
		super.onResume();

		myPandanetVisible = false;
		// The action bar is shared and may still show another screen's state, so it is rebuilt on
		// every resume.
		updateButtons();
		archiveListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {

		// These buttons live on Main's shared action bar, so they are hidden before another screen
		// takes it over.
		ImageButton b = (ImageButton) Main.getMainActionBar().findViewById(R.id.main_delete);
		b.setVisibility(View.GONE);
		b = (ImageButton) Main.getMainActionBar().findViewById(R.id.main_email);
		b.setVisibility(View.GONE);
		Button b2 = (Button) Main.getMainActionBar().findViewById(R.id.main_cancel);
		b2.setVisibility(View.GONE);
		b2 = (Button) Main.getMainActionBar().findViewById(R.id.main_done);
		b2.setVisibility(View.GONE);
		super.onPause();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.archivelayout, container, false);
		ImageButton b = (ImageButton) Main.getMainActionBar().findViewById(R.id.main_delete);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Entering either selection mode always starts with an empty selection.
				mode = 2;
				selection.clear();
				updateButtons();
				archiveListAdapter.notifyDataSetChanged();
			}
		});
		b = (ImageButton) Main.getMainActionBar().findViewById(R.id.main_email);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mode = 1;
				selection.clear();
				updateButtons();
				archiveListAdapter.notifyDataSetChanged();
			}
		});
		Button b2 = (Button) Main.getMainActionBar().findViewById(R.id.main_cancel);
		b2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mode = 0;
				updateButtons();
				archiveListAdapter.notifyDataSetChanged();
			}
		});
		b2 = (Button) Main.getMainActionBar().findViewById(R.id.main_done);
		b2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The selection is not cleared here, so the delete dialog's later button callback
				// still sees the picked ids.
				if (mode == 1) {
					mailSelection();
				}
				if (mode == 2) {
					deleteSelection();
				}
				mode = 0;
				updateButtons();
				archiveListAdapter.notifyDataSetChanged();
			}
		});

		GridView gv = (GridView) view.findViewById(R.id.list);
		gv.setAdapter(archiveListAdapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Step past the extra leading row; position -1 then means that row was tapped.
				if (myPandanetVisible) {
					position--;
				}

				int docId = Document.getIDAtIndex(position);

				// In a selection mode a tap toggles the game and a tap on the extra row is
				// ignored; in browsing mode it opens the document, or the user's games for the
				// extra row.
				if (mode != 0) {
					if (position == -1) {
						return;
					}
					setSelected(docId, !isSelected(docId));
					archiveListAdapter.notifyDataSetChanged();
					updateButtons();
				} else {
					if (position == -1) {
						Main.getDispatcher().goToMyGames();
					} else {
						Document doc = Document.getDocument(docId);
						Main.getDispatcher().goToDocument(doc);
					}
				}
			}
		});

		ImageButton addButton = (ImageButton) view.findViewById(R.id.archive_add);
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A new game starts with the localized my_game title and the current date, then
				// NewArchiveGameFragment edits it inside a DialogFragmentActivity.
				GameSettings gameSettings = new GameSettings();
				gameSettings.setTitle(getString(R.string.my_game));
				gameSettings.setDate(new Date());
				DialogFragmentActivity.startActivityWithFragment(new NewArchiveGameFragment(gameSettings), getActivity());
			}
		});
		return view;
	}

	/**
	 * Title shows the archive name in mode 0, otherwise a prompt when nothing is picked or, for
	 * three picked games, n_games_selected filled with 3; delete and email show only in mode 0,
	 * cancel and done only in modes 1 and 2.
	 */
	private void updateButtons() {
		TextView t = (TextView) Main.getMainActionBar().findViewById(R.id.main_title);
		if (mode == 0) {
			t.setText(R.string.archive);
		} else {
			if (selection.isEmpty()) {
				t.setText(R.string.select_games);
			} else {
				t.setText(String.format(getString(R.string.n_games_selected), selection.size()));
			}
		}
		ImageButton b = (ImageButton) Main.getMainActionBar().findViewById(R.id.main_delete);
		b.setVisibility((mode == 0) ? View.VISIBLE : View.GONE);
		b = (ImageButton) Main.getMainActionBar().findViewById(R.id.main_email);
		b.setVisibility((mode == 0) ? View.VISIBLE : View.GONE);

		Button b2 = (Button) Main.getMainActionBar().findViewById(R.id.main_cancel);
		b2.setVisibility((mode == 0) ? View.GONE : View.VISIBLE);
		b2 = (Button) Main.getMainActionBar().findViewById(R.id.main_done);
		b2.setVisibility((mode == 0) ? View.GONE : View.VISIBLE);
		if (mode != 0) {
			// Done is labelled for the pending action: email in mode 1, delete in mode 2.
			b2.setText((mode == 1) ? R.string.email : R.string.delete);
		}
		ImageButton addButton = (ImageButton) getView().findViewById(R.id.archive_add);
		// INVISIBLE rather than GONE keeps the add button's space in the layout.
		addButton.setVisibility((mode == 0) ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Deletes what is under dir, and dir itself unless rootOnly is true. Returns true when dir
	 * does not exist, and false for null, for a non-directory, or at the first entry that cannot
	 * be deleted, leaving later entries in place.
	 */
	static private boolean removeDirectory(File dir, boolean rootOnly) {
		if (dir == null)
			return false;
		if (!dir.exists())
			return true;
		if (!dir.isDirectory())
			return false;

		String[] list = dir.list();
		if (list != null) {
			for (int i = 0; i < list.length; i++) {
				File entry = new File(dir, list[i]);
				if (entry.isDirectory()) {
					// Nested directories are emptied with rootOnly true, so the nested directories
					// themselves stay.
					if (!removeDirectory(entry, true))
						return false;
				} else {
					if (!entry.delete())
						return false;
				}
			}
		}
		if (rootOnly)
			return true;
		return dir.delete();
	}

	/**
	 * Saves each picked game as an SGF file in the Export folder of app storage and offers them to
	 * a send chooser through FileProvider URIs; any exception is shown in an alert.
	 */
	private void mailSelection() {
		if (selection.isEmpty()) {
			return;
		}
		try {
			ArrayList<Uri> files = new ArrayList<Uri>();

			java.text.DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
			File filesDir = getActivity().getFilesDir();

			File directory = new File(filesDir, "Export");
			// Create the folder if needed, then empty it so only this batch's files are attached.
			directory.mkdirs();

			removeDirectory(directory, true);

			// Files are numbered in set iteration order: three picked ids become Game 1.sgf, Game
			// 2.sgf and Game 3.sgf.
			int i = 1;
			for (Integer s : selection) {
				Document document = Document.getDocument(s);
				String filename = String.format("Game %d.sgf", i++);
				File f = new File(directory, filename);
				// The date goes into the copy as yyyy/MM/dd, and the document is unloaded once its
				// copy is written.
				document.getGame().saveCopy(f.getAbsolutePath(), document.getName(), df.format(document.getDate()));
				document.unload();
				// The authority must match the app's declared FileProvider; the read-grant flag
				// below lets the receiving app open these URIs.
				Uri fileUri = FileProvider.getUriForFile(getActivity(), "be.teltadex.tetsuki.fileprovider", f);
				files.add(fileUri);
			}

			Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			emailIntent.setType("plain/text");
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Game Records from Tetsuki");
			emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
			emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(emailIntent, "Email:"));
		} catch (Exception e) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Error sending email");
			builder.setMessage(e.getMessage());
			builder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
		}
	}

	/**
	 * Asks for confirmation, titled with one_game_selected for a single game and n_games_selected
	 * otherwise; documents are deleted only from the positive button.
	 */
	private void deleteSelection() {
		if (selection.isEmpty()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (selection.size() == 1) {
			builder.setTitle(getString(R.string.one_game_selected));
		} else {
			builder.setTitle(String.format(getString(R.string.n_games_selected), selection.size()));
		}
		builder.setMessage("");
		builder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				for (Integer s : selection) {
					Document.deleteDocument(s);
				}
				// Redraw because the directory size and indices have changed.
				archiveListAdapter.notifyDataSetChanged();
			}
		});
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	public ArchiveFragment() {
		super();
		mode = 0;
		selection = new HashSet<Integer>();
	}

	/**
	 * Grid rows: the optional extra row at 0 is view type 1, and each document row is type 0.
	 */
	private BaseAdapter archiveListAdapter = new BaseAdapter() {

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int arg0) {
			return true;
		}

		@Override
		public int getCount() {
			// Example: five documents with the extra row visible give six rows.
			int c = Document.getDirectorySize();
			if (myPandanetVisible) {
				c++;
			}
			return c;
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
		public int getItemViewType(int position) {
			if (position == 0 && myPandanetVisible) {
				return 1;
			}
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = LayoutInflater.from(getActivity());
			if (position == 0 && myPandanetVisible) {
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.archivemypandaitem, parent, false);
				}
				return convertView;
			}
			// Recycled views come back only for the same view type, so a non-null convertView
			// already has this layout.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.archiveitem, parent, false);
			}

			ImageView imageView = (ImageView) convertView.findViewById(R.id.select);
			TextView titleTextView = (TextView) convertView.findViewById(R.id.title);
			TextView subTitleTextView = (TextView) convertView.findViewById(R.id.subtitle);
			DocumentThumbnail backgroundView = (DocumentThumbnail) convertView.findViewById(R.id.thumbnail);

			// With the extra row visible, grid position 3 shows document index 2.
			int docId = Document.getIDAtIndex((myPandanetVisible) ? position - 1 : position);

			// Set on every bind because a recycled view may have shown another document.
			backgroundView.setId(docId);

			Document doc = Document.getDocument(docId);

			titleTextView.setText(doc.getName());

			if (dateFormat == null) {
				dateFormat = android.text.format.DateFormat.getLongDateFormat(getActivity());
			}
			subTitleTextView.setText(dateFormat.format(doc.getDate()));

			// Check marks are removed in browsing mode; in selection modes INVISIBLE keeps
			// unpicked items the same size.
			if (mode == 0) {
				imageView.setVisibility(View.GONE);
			} else {
				imageView.setVisibility(isSelected(docId) ? View.VISIBLE : View.INVISIBLE);
			}

			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			// Must match the two values getItemViewType returns.
			return 2;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

	};

	/**
	 * Adding an id already present or removing an absent one leaves the set unchanged.
	 */
	private void setSelected(int id, boolean selected) {
		if (selected) {
			selection.add(id);
		} else {
			selection.remove(id);
		}
	}

	private boolean isSelected(int id) {
		return selection.contains(id);
	}

}
