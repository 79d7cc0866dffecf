/*
 * Builds an account settings screen as a list of section headers, tappable rows and one toggle
 * row, all backed by Preferences. updateIndices gives each row a position, and the adapter and
 * click listener compare positions against those fields to pick a layout, its text and an action.
 * updateIndices must run before the adapter is attached, because every index starts at -1 and
 * nrOfRows at 0. The adapter keeps the last registered DataSetObserver so that the encoding choice
 * and the ranking toggle can make the list redraw.
 */
package be.teltadex.tetsuki;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class AccountSettingsFragment extends Fragment {
	/**
	 * Row positions are computed before setAdapter, so the list's first getCount call sees the
	 * final count. The title shows the stored login ID.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.settingslayout, container, false);
		ListView listview = view.findViewById(R.id.list);
		updateIndices();
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(itemClickListener);
		((TextView)view.findViewById(R.id.title)).setText(Preferences.getLoginID());
		return view;
	}
	/**
	 * Row positions within the list. -1 matches no real position, so a row left at -1 never
	 * renders and can't be tapped. nrOfRows is the number of rows that were placed.
	 */
	int profileHeader = -1, infoRow = -1, passwordRow = -1, logoutRow = -1,
	 serverHeader = -1, encodingRow = -1, japaneseRankingRow = -1, nrOfRows, disconnectRow = -1;
	/**
	 * Numbers the rows in display order, giving positions 0 to 7 and nrOfRows 8. Reordering a line
	 * here reorders the list, because every other check goes by these fields.
	 */
	void updateIndices() {
		int nr = 0;
		profileHeader = nr++;
		infoRow = nr++;
		passwordRow = nr++;
		logoutRow = nr++;
		serverHeader = nr++;
		encodingRow = nr++;
		japaneseRankingRow = nr++;
		disconnectRow = nr++;
		nrOfRows = nr;
	}
	ListAdapter adapter = new ListAdapter() {
		public int getCount() {
			return nrOfRows;
		}
		// Three types: 0 is a header, 1 is an expandable row and 2 is a toggle row. This count
		// must cover every type getItemViewType returns, since the list recycles views per type.
		public int getViewTypeCount() {
			return 3;
		}
		public int getItemViewType(int position) {
			if (position == profileHeader || position == serverHeader)
				return 0;	
			if (position == infoRow || position == passwordRow
			|| position == logoutRow || position == encodingRow
			|| position == disconnectRow)
				return 1;
			if (position == japaneseRankingRow)
				return 2;
			return -1;
		}
		// A recycled convertView keeps the state of whichever row of the same type used it last,
		// so each case sets all of its text and visibility again.
		public View getView(int position, View convertView, ViewGroup parent) {
			int viewType = getItemViewType(position);
			LayoutInflater inflater = getActivity().getLayoutInflater();
			switch (viewType) {
				case 0:
					if (convertView == null)
						convertView = inflater.inflate(R.layout.listitem_header, parent, false);
					TextView sectionname = (TextView) convertView.findViewById(R.id.sectionname);
					if (position == profileHeader)
						sectionname.setText(R.string.profile);
					if (position == serverHeader)
						sectionname.setText(R.string.server);
					return convertView;
				case 1:
					if (convertView == null)
						convertView = inflater.inflate(R.layout.listitem_expand, parent, false);
					TextView label = (TextView) convertView.findViewById(R.id.label);
					TextView sublabel = (TextView) convertView.findViewById(R.id.sublabel);
					ImageView image = (ImageView) convertView.findViewById(R.id.image);
					// Resets both to visible first, because a view recycled from the logout or
					// disconnect row has them hidden.
					sublabel.setVisibility(View.VISIBLE);
					image.setVisibility(View.VISIBLE);
					if (position == encodingRow) {
						label.setText(R.string.encoding);
						sublabel.setText(Preferences.getNameForEncoding(Preferences.getEncoding()));
					} else if (position == infoRow) {
						label.setText(R.string.my_info);
						sublabel.setText(Preferences.getInfoText());
					} else if (position == passwordRow) {
						label.setText(R.string.change_password);
						sublabel.setVisibility(View.GONE);
					} else if (position == disconnectRow) {
						label.setText(R.string.go_offline);
						sublabel.setVisibility(View.GONE);
						image.setVisibility(View.GONE);
					} else if (position == logoutRow) {
						label.setText(R.string.logoff);
						sublabel.setVisibility(View.GONE);
						image.setVisibility(View.GONE);
					}
					return convertView;
				case 2:
					if (convertView == null)
						convertView = inflater.inflate(R.layout.listitem_toggle, parent, false);
					TextView label2 = (TextView) convertView.findViewById(R.id.label);
					TextView sublabel2 = (TextView) convertView.findViewById(R.id.sublabel);
					CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.toggle);
					if (position == japaneseRankingRow) {
						label2.setText(R.string.japanese_ranking);
						sublabel2.setVisibility(View.GONE);
						// The listener is attached before setChecked. If a recycled checkbox's
						// state differs from the stored value, the listener fires and saves that
						// same value again.
						checkbox.setOnCheckedChangeListener(japaneseRankingToggleListener);
						checkbox.setChecked(Preferences.japaneseRanking());
					}
					return convertView;
			}
			return null;
		}
		public long getItemId(int position) {
			return 0;
		}
		public Object getItem(int position) {
			return null;
		}
		// Header rows can't be clicked.
		public boolean isEnabled(int position) {
			if (position == profileHeader || position == serverHeader)
				return false;
			return true;
		}
		public boolean areAllItemsEnabled() {
				return true;
		}
		public boolean isEmpty() {
			return false;
		}
		public boolean hasStableIds() {
			return false;
		}
		// Only one observer is held, so a later registration replaces the earlier one.
		public void registerDataSetObserver(DataSetObserver observer) {
			dataObserver = observer;
		}
		public void unregisterDataSetObserver(DataSetObserver observer) {
			if (observer == dataObserver)
				dataObserver = null;
		}
	};
	/**
	 * The row indices are distinct, so at most one branch matches a given position.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (position == infoRow) {
				InfoDialog dialog = new InfoDialog(getActivity());
				dialog.show();
			} 
			if (position == passwordRow) {
				ChangePasswordDialog dialog = new ChangePasswordDialog(getActivity());
				dialog.show();
			} 
			if (position == logoutRow) {
				// The credentials are cleared and saved before connectFromPreferences runs, so the
				// reconnect reads empty login values.
				Preferences.setLoginID("");
				Preferences.setPassword("");
				Preferences.save();
				Main.getMainServer().connectFromPreferences(true);
				getActivity().finish();
			}
			if (position == encodingRow) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.encoding);
				// Items are built in encoding-index order. That way the checked index n passes
				// straight to setEncoding(n), and getEncoding() preselects the current choice.
				int nr = Preferences.getNrOfEncodings();
				CharSequence[] items = new CharSequence[nr];
				for (int i = 0; i < nr; i++) {
					items[i] = Preferences.getNameForEncoding(i);
					if (items[i] == "shiftjis")
						items[i] = getString(R.string.shiftjis);
					if (items[i] == "latin_one")
						items[i] = getString(R.string.latin_one);
					if (items[i] == "latin_two")
						items[i] = getString(R.string.latin_two);
					if (items[i] == "utf_eight")
						items[i] = getString(R.string.utf_eight);
				}
				builder.setSingleChoiceItems(items, Preferences.getEncoding(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int n) {
						Preferences.setEncoding(n);
						Preferences.save();
						// Redraws the list so the encoding row's sublabel shows the new name.
						if (dataObserver != null)
							dataObserver.onChanged();
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
			if (position == japaneseRankingRow) {
				// Calling the listener with a null button and the inverted stored value flips the
				// setting. The redraw that follows makes getView update the checkbox.
				japaneseRankingToggleListener.onCheckedChanged(null, !Preferences.japaneseRanking());
				if (dataObserver != null)
					dataObserver.onChanged();
			}
			if (position == disconnectRow) {
				Main.getMainServer().disconnect(true);
				getActivity().finish();
			}
		}
	};
	CompoundButton.OnCheckedChangeListener japaneseRankingToggleListener = new CompoundButton.OnCheckedChangeListener() {
		// Reads the value back from Preferences after storing it. The shodan rank becomes -2 when
		// the setting is on and 0 when it is off, and then everything is saved.
		public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) {
			Preferences.setJapaneseRanking(isChecked);
			if (Preferences.japaneseRanking())
				Player.setShodanRank(-2);
			else
				Player.setShodanRank(0);
			Preferences.save();
		}
	};
	/**
	 * Set by registerDataSetObserver and null until the list registers, so callers check it before
	 * notifying.
	 */
	DataSetObserver dataObserver = null;
}
