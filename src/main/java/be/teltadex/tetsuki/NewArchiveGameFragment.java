/*
 * Builds the form for a new archived game, a four-row list for title, date, board size, and
 * handicap with komi, whose values live in one shared GameSettings object. Tapping a row either
 * shows wheel pickers for it or opens a name editor fragment or a date picker dialog. Every picker
 * writes straight into GameSettings and then calls the list's registered DataSetObserver so the
 * rows redraw. Save constructs a Document from the settings and finishes the activity, while
 * cancel only finishes it. selectRow looks widgets up through getView(), so it can only run once
 * the view exists, which is why onStart calls it.
 */
package be.teltadex.tetsuki;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Service;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class NewArchiveGameFragment extends Fragment {

    /**
     * Shared by reference with the nested name editor and the date dialog, so their edits show up
     * here without copying back.
     */
    GameSettings gameSettings;
    /**
     * The single observer the ListView registers through listAdapter; it stays null until
     * registration, so each notifying site checks it first.
     */
    DataSetObserver listObserver;
    DateFormat dateFormat;
    /**
     * Either -1 or a row of 2 or higher; rows 0 and 1 are never highlighted because tapping them
     * opens a separate editor.
     */
    int highlightedRow;

    public NewArchiveGameFragment(GameSettings gameSettings) {
        this.gameSettings = gameSettings;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Uses the device's long date format, which needs the activity, so it is set here rather
        // than in the field; getView uses it for the date row.
        dateFormat = android.text.format.DateFormat.getLongDateFormat(getActivity());
        View rootView = inflater.inflate(R.layout.newarchivegamelayout,container,false);
        WheelView boardWheel = (WheelView) rootView.findViewById(R.id.boardwheel);
        WheelView handicapWheel = (WheelView) rootView.findViewById(R.id.handicapwheel);
        WheelView komiWheel = (WheelView) rootView.findViewById(R.id.komiwheel);

        String[] boards = {
                getString(R.string.nine_board),
                getString(R.string.thirteen_board),
                getString(R.string.nineteen_board)
        };

        ArrayWheelAdapter boardWheelAdapter = new ArrayWheelAdapter(getActivity(), boards);
        boardWheel.setViewAdapter(boardWheelAdapter);
        boardWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Wheel index to board size is 0 to 9, 1 to 13 and 2 to 19; selectRow applies the
                // reverse mapping when it positions the wheel.
                if(newValue == 0) gameSettings.setSize(9);
                if(newValue == 1) gameSettings.setSize(13);
                if(newValue == 2) gameSettings.setSize(19);
                if(listObserver != null) {
                    listObserver.onChanged();
                }
            }
        });
        // Index 0 means no handicap and index i of 1 or more shows i+1 stones, so the choices are
        // 0 and 2 to 9 stones with one stone skipped.
        String[] handicaps = new String[9];
        handicaps[0] = getString(R.string.no_handicap);
        for(int i=1; i<handicaps.length; ++i) {
            handicaps[i] = String.format(getString(R.string.n_stones), i+1);
        }

        ArrayWheelAdapter handicapWheelAdapter = new ArrayWheelAdapter(getActivity(), handicaps);
        handicapWheel.setViewAdapter(handicapWheelAdapter);
        handicapWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                int nrOfHandicaps = newValue;
                // Reverses the label rule, so index 3 stores 4 stones and index 0 stores 0.
                if(newValue > 0) nrOfHandicaps = newValue + 1;
                gameSettings.setNrOfHandicapStones(nrOfHandicaps);
                if(listObserver != null) {
                    listObserver.onChanged();
                }
            }
        });

        // 31 entries cover komi from -7.5 to 7.5 in half-point steps, with index 15 as zero.
        String[] komis = new String[31];
        for(int i=0; i<komis.length; ++i) {
            // For example, i=0 gives -7.5, i=15 gives 0 and i=30 gives 7.5.
            float val = (i-15)/2f;
            if(val == 0f) {
                komis[i] = getString(R.string.no_komi);
            } else if(val == 0.5) {
                komis[i] = "½";
            } else if(val == -0.5) {
                komis[i] = "-½";
            } else if(i%2 == 1) {
                komis[i] = String.format("%d",(int)val);
            } else {
                komis[i] = String.format("%d½", (int)val);
            }
        }

        ArrayWheelAdapter komiWheelAdapter = new ArrayWheelAdapter(getActivity(), komis);
        komiWheel.setViewAdapter(komiWheelAdapter);
        komiWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Same formula as the labels, so index 28 stores 6.5.
                float komi = (newValue-15)/2f;
                gameSettings.setKomi(komi);
                if(listObserver != null) {
                    listObserver.onChanged();
                }
            }
        });

        ListView list = rootView.findViewById(R.id.list);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(listAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               selectRow(position);
            }
        });

        Button cancelButton = (Button) rootView.findViewById(R.id.cancelbutton);
        Button saveButton = (Button) rootView.findViewById(R.id.savebutton);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Document is built from the current settings and not kept here; the activity
                // closes right after.
                new Document(gameSettings);
                getActivity().finish();
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Passing -1 clears the highlight and hides all three wheels each time the fragment
        // starts.
        selectRow(-1);
    }

    /**
     * Handles a row tap. Rows 2 and 3 are checked, highlighted and show their wheels set from
     * GameSettings, row 0 pushes the title editor, and row 1 opens the date dialog. Any other
     * value only hides the wheels. It ends by notifying the list so the highlight redraws.
     */
    private void selectRow(int row) {
        ListView list = getView().findViewById(R.id.list);
        if(row >= 2) {
            list.setItemChecked(row, true);
            highlightedRow = row;
        } else {
            highlightedRow = -1;
        }
        WheelView handicapWheel = (WheelView) getView().findViewById(R.id.handicapwheel);
        WheelView komiWheel = (WheelView) getView().findViewById(R.id.komiwheel);
        WheelView boardWheel = (WheelView) getView().findViewById(R.id.boardwheel);
        // Only the wheels belonging to the tapped row stay visible; all others collapse with GONE.
        handicapWheel.setVisibility(row == 3 ? View.VISIBLE : View.GONE);
        komiWheel.setVisibility(row == 3 ? View.VISIBLE : View.GONE);
        boardWheel.setVisibility(row == 2 ? View.VISIBLE : View.GONE);
        if(row == 3) {
            int column = gameSettings.getNrOfHandicapStones();
            // Reverses the handicap wheel mapping, so 4 stones puts the wheel at column 3 and 0
            // stones at column 0.
            if(column > 0) column = column - 1;
            handicapWheel.setCurrentItem(column, false);
            // Reverses the komi formula, so 6.5 gives 13 + 15 = 28.
            column = (int)(gameSettings.getKomi()*2) + 15;
            komiWheel.setCurrentItem(column, false);
        }
        if(row == 2) {
            // Any row count other than 13 or 9 falls back to the 19×19 column.
            int column = 2;
            if(gameSettings.getRows() == 13) column = 1;
            if(gameSettings.getRows() == 9) column = 0;
            boardWheel.setCurrentItem(column, false);
        }
        if(row == 0) {
            NameChangeFragment fragment = new NameChangeFragment(gameSettings);
            DialogFragmentActivity activity = (DialogFragmentActivity) getActivity();
            activity.pushFragment(fragment, R.id.fragmenthost, true);
        }
        if(row == 1) {
            // The dialog gets this fragment so it can read the current date and report back
            // through dateListener.
            DateChangeFragment datePicker = new DateChangeFragment(this);
            datePicker.show(getActivity().getSupportFragmentManager(), "datePicker");
        }
        if(listObserver != null) {
            listObserver.onChanged();
        }
    }

    /**
     * Receives the picked date. DatePicker months are 0-based like Date.setMonth, and Date.setYear
     * wants the year minus 1900, so 2024 becomes 124.
     */
    DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            // Starts from now, so the stored date keeps the current time of day; only year, month
            // and day are replaced.
            Date date = new Date();
            // start from the first of the month so changing year or month cannot roll over
            date.setDate(1);
            date.setYear(year-1900);
            date.setMonth(monthOfYear);
            date.setDate(dayOfMonth);
            gameSettings.setDate(date);
            if(listObserver != null) {
                listObserver.onChanged();
            }
        }
    };

    /**
     * Shows a DatePickerDialog seeded from the parent's settings and wired to the parent's
     * dateListener.
     */
    public static class DateChangeFragment extends DialogFragment {

        private NewArchiveGameFragment parent;

        DateChangeFragment(NewArchiveGameFragment parent) {
            this.parent = parent;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Calendar.MONTH is 0-based, which is the form the DatePickerDialog constructor
            // expects.
            Calendar date = new GregorianCalendar();
            date.setTime(parent.gameSettings.getDate());
            int year = date.get(Calendar.YEAR);
            int month = date.get(Calendar.MONTH);
            int day = date.get(Calendar.DAY_OF_MONTH);

            return new DatePickerDialog(getActivity(),
                    parent.dateListener, year, month, day);
        }
    }

    /**
     * Edits the game title. OK writes the text into the shared settings and pops the back stack,
     * while cancel only pops it.
     */
    public static class NameChangeFragment extends Fragment {

        private GameSettings settings;

        private EditText edit;

        NameChangeFragment(GameSettings settings) {
            this.settings = settings;
        };

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.gamenamedialoglayout,container,false);
            edit = view.findViewById(R.id.edit);
            // A null settings leaves the field empty, and OK then skips writing.
            if(settings != null) {
                edit.setText(settings.getTitle());
            }

            Button ok = (Button) view.findViewById(R.id.ok);
            ok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(settings != null) {
                        settings.setTitle(edit.getText().toString());
                    }
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            });

            Button cancel = (Button) view.findViewById(R.id.cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            });

            return view;
        }

        /**
         * Focuses the field and asks for the soft keyboard each time the fragment becomes visible.
         */
        @Override
        public void onResume() {
            super.onResume();
            edit.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Service.INPUT_METHOD_SERVICE);
            imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
        }

        @Override
        public void onPause() {
            super.onPause();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Service.INPUT_METHOD_SERVICE);
            // Hides the keyboard using the field's window token so it does not stay open after
            // leaving.
            imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
        }
    }


    /**
     * A hand-written adapter with exactly four rows whose order matches the row numbers selectRow
     * handles. It keeps only one observer, so a second registration replaces the first.
     */
    ListAdapter listAdapter = new ListAdapter() {
        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {
            listObserver = dataSetObserver;
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
            if(listObserver.equals(dataSetObserver)) {
                listObserver = null;
            }
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        // Reuses convertView when given, since every row shares one layout (one view type). It
        // sets the caption and value text for the position and then colours the row by highlight
        // state.
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if(view == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                view = inflater.inflate(R.layout.newarchivegameitem,parent,false);
            }

            TextView caption = view.findViewById(R.id.caption);
            TextView label = view.findViewById(R.id.label);
            if(position == 0) {
                caption.setText(R.string.title);
                label.setText(gameSettings.getTitle());
            } else if(position == 1) {
                caption.setText(R.string.date);
                label.setText(dateFormat.format(gameSettings.getDate()));
            } else if(position == 2) {
                caption.setText(R.string.game);
                // The format receives columns then rows, so a 19 board reads from both dimensions
                // of the settings.
                label.setText(String.format(getString(R.string.go_nxn_board), gameSettings.getColumns(), gameSettings.getRows()));
            } else {
                caption.setText(R.string.settings_nocaps);
                String komi = GameSettings.getNameForKomi(gameSettings.getKomi());
                int stones = gameSettings.getNrOfHandicapStones();
                // Zero stones uses its own string without a stone count; otherwise the count and
                // komi name fill the two placeholders.
                if(stones == 0) {
                    label.setText(String.format(getString(R.string.no_handicap_s), komi));
                } else {
                    label.setText(String.format(getString(R.string.n_stones_s),gameSettings.getNrOfHandicapStones(), komi));
                }
            }
            // The highlighted row gets a grey background with white text; the other rows are reset
            // explicitly because recycled views may carry the highlight colours.
            if(position == highlightedRow) {
                view.setBackgroundColor(Color.GRAY);
                caption.setTextColor(Color.WHITE);
                label.setTextColor(Color.WHITE);
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
                caption.setTextColor(Color.DKGRAY);
                label.setTextColor(Color.BLACK);
            }
            return view;
        }

        @Override
        public int getItemViewType(int i) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }
    };
}
