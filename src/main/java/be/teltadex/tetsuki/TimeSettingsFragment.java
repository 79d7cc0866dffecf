/*
 * Lets the user view and, when editing is allowed, change a game's time control through a list of
 * summary rows and a group of wheel pickers. The list adapter derives its row count and texts from
 * the shared settings object. Tapping a row records it in selectedRow, shows only the wheels that
 * row needs, and calls update to load them. Turning a wheel writes values back into the settings
 * and calls update again. Update refreshes the list through the stored observer and repositions
 * the wheels, raising a flag so those programmatic moves do not feed back into the listener.
 */
package be.teltadex.tetsuki;

import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class TimeSettingsFragment extends Fragment {

	/**
	 * The caller's object is stored and mutated in place by wheelListener, so edits made here land
	 * directly in whatever the caller passed in.
	 */
	private GameTimeSettings settings;
	/**
	 * Only decides whether list rows react to taps; when false the wheels are never shown and the
	 * settings are never changed.
	 */
	private boolean allowEditing;

	ListView list;
	WheelView typeWheel;
	WheelView countWheel;
	WheelView hoursWheel;
	WheelView minutesWheel;
	WheelView secondsWheel;
	WheelView movesWheel;

	/**
	 * The one observer the list registered with listAdapter; update calls it so the list redraws
	 * its rows from the changed settings.
	 */
	DataSetObserver listObserver;
	
	/**
	 * True while update sets wheel positions itself, so wheelListener ignores the resulting change
	 * events instead of writing them back into the settings.
	 */
	boolean updatingWheels = false;

	public TimeSettingsFragment(GameTimeSettings timeSettings, boolean allowEditing) {
		this.settings = timeSettings;
		this.allowEditing = allowEditing;
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.timesettingslayout, container, false);

		// Wheels stay hidden until a row is tapped.
		view.findViewById(R.id.wheels).setVisibility(View.INVISIBLE);
		list = (ListView)view.findViewById(R.id.list);
		typeWheel = (WheelView)view.findViewById(R.id.typewheel);
		countWheel = (WheelView)view.findViewById(R.id.countwheel);
		hoursWheel = (WheelView)view.findViewById(R.id.hourswheel);
		minutesWheel = (WheelView)view.findViewById(R.id.minuteswheel);
		secondsWheel = (WheelView)view.findViewById(R.id.secondswheel);
		movesWheel = (WheelView)view.findViewById(R.id.moveswheel);

		typeWheel.addChangingListener(wheelListener);
		countWheel.addChangingListener(wheelListener);
		hoursWheel.addChangingListener(wheelListener);
		minutesWheel.addChangingListener(wheelListener);
		secondsWheel.addChangingListener(wheelListener);
		movesWheel.addChangingListener(wheelListener);
		

		list.setAdapter(listAdapter);
		
		Button ok = (Button)view.findViewById(R.id.ok_button);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
		if (allowEditing) {
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					TimeSettingsFragment.this.getView().findViewById(R.id.wheels).setVisibility(View.VISIBLE);
					typeWheel.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
					// The count wheel serves the Japanese period count in row 2 and the period
					// count in row 3.
					countWheel.setVisibility(position == 3 || (position == 2 && settings.isJapaneseExtraTime()) ? View.VISIBLE : View.GONE);
					hoursWheel.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
					minutesWheel.setVisibility(position == 3 || position == 2 || position == 1 ? View.VISIBLE : View.GONE);
					secondsWheel.setVisibility(position > 1 ? View.VISIBLE : View.GONE);
					movesWheel.setVisibility(position == 2 && settings.isCanadianExtraTime() ? View.VISIBLE : View.GONE);
					
					// Set before update so update loads the wheels for this row and the adapter
					// highlights it.
					selectedRow = position;
					update();
				}
			});
		}
		
		
		// The index order here (0 absolute, 1 Canadian, 2 Japanese, 3 kouryo) must match the
		// newValue checks in wheelListener and the setCurrentItem calls in update.
		String[] all = new String[] { getString(R.string.absolute_timing), getString(R.string.canadian_timing), getString(R.string.japanese_timing), getString(R.string.kouryo_timing)};
		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(getActivity(), all);
		typeWheel.setViewAdapter(adapter);

		// Entry i shows i + 1, so counts run 1 to 20; the listener adds one to the wheel index and
		// update subtracts one.
		String[] mult = new String[20];
		for (int i = 0; i < mult.length; i++)
			mult[i] = String.format("%d ×", i + 1);
		adapter = new ArrayWheelAdapter<String>(getActivity(), mult);
		countWheel.setViewAdapter(adapter);
		
		// generate hoursWheel
		String[] hours = new String[13];
		// Index equals hours, 0 to 12; update relies on this by setting totalTime / 3600 directly.
		for (int i = 0; i < hours.length; i++)
			hours[i] = String.format(getString(R.string.n_hours),i);
		adapter = new ArrayWheelAdapter<String>(getActivity(), hours);
		hoursWheel.setViewAdapter(adapter);
		
		String[] mins = new String[60];
		for (int i = 0; i < mins.length; i++)
			mins[i] = String.format(getString(R.string.n_min), i);
		adapter = new ArrayWheelAdapter<String>(getActivity(), mins);
		minutesWheel.setViewAdapter(adapter);
		minutesWheel.setCyclic(true);
		
		String[] secs = new String[60];
		for (int i = 0; i < secs.length; i++)
			secs[i] = String.format("%d", i);
		adapter = new ArrayWheelAdapter<String>(getActivity(), secs);
		secondsWheel.setViewAdapter(adapter);
		secondsWheel.setCyclic(true);
		
		String[] moves = new String[50];
		// Entry i shows i + 1 moves, 1 to 50, so the index is the stone count minus one.
		for (int i = 0; i < moves.length; i++)
			moves[i] = String.format(getString(R.string.n_moves), i + 1);
		adapter = new ArrayWheelAdapter<String>(getActivity(), moves);
		movesWheel.setViewAdapter(adapter);
		
		return view;
	}
	

	/**
	 * Changes to the type wheel replace the timing system; changes to any wheel then rebuild the
	 * selected row's values from the current wheel positions and finish with update.
	 */
	private OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
	    public void onChanged(WheelView wheel, int oldValue, int newValue) {
	    	if (updatingWheels)
	    		return;
	    	
	    	// Each branch returns early when the chosen system is already active, so reselecting
	    	// it keeps the existing values instead of resetting them to defaults.
	    	if (wheel == typeWheel) {
	    		int mainSecs = settings.getInitialTime();
	    		if (newValue == 0) {
	    			if (!settings.hasExtraTime())
	    				return;
	    			// Sudden death gets at least 300 seconds of main time; for example 120 becomes
	    			// 300, while 900 stays 900.
	    			if (mainSecs < 300)
	    				mainSecs = 300;
	    			settings.setAsSuddenDeath(mainSecs);
	    		}
	    		if (newValue == 1) {
	    			if (settings.isCanadianExtraTime())
	    				return;
	    			// Switching systems keeps the main time and installs fixed defaults: Canadian
	    			// 600 s for 25 moves, Japanese 60 s × 5, kouryo 30, 60, 5.
	    			settings.setAsCanadianExtraTime(mainSecs, 600, 25);
	    		}
	    		if (newValue == 2) {
	    			if (settings.isJapaneseExtraTime())
	    				return;
	    			settings.setAsJapaneseExtraTime(mainSecs, 60, 5);
	    		}
	    		if (newValue == 3) {
	    			if (settings.isKouryoExtraTime())
	    				return;
	    			settings.setAsKouryoExtraTime(mainSecs, 30, 60, 5);
	    		}
	    	}
	    	
	    	if (selectedRow == 1) {
	    		// Main time is built from hours and minutes only, so seconds are dropped; 1 h and
	    		// 30 min gives 5400.
	    		int secs = hoursWheel.getCurrentItem() * 60 * 60 + minutesWheel.getCurrentItem() * 60;
	    		settings.setInitialTime(secs);
	    	}
	    	// Row 2 means different things per system, so the active system picks which wheels are
	    	// read.
	    	if (selectedRow == 2) {
	    		int mainSecs = settings.getInitialTime();
	    		if (settings.isCanadianExtraTime()) {
		    		int secs = minutesWheel.getCurrentItem() * 60 + secondsWheel.getCurrentItem();
		    		int moves = movesWheel.getCurrentItem() + 1;
		    		settings.setAsCanadianExtraTime(mainSecs, secs, moves);
	    		}
	    		if (settings.isJapaneseExtraTime()) {
		    		int secs = minutesWheel.getCurrentItem() * 60 + secondsWheel.getCurrentItem();
		    		int count = countWheel.getCurrentItem() + 1;
		    		settings.setAsJapaneseExtraTime(mainSecs, secs, count);
	    		}
	    		if (settings.isKouryoExtraTime()) {
		    		int secs = minutesWheel.getCurrentItem() * 60 + secondsWheel.getCurrentItem();
		    		// A per-move time of zero is raised to one second; the penalty period and
		    		// count are kept as they are.
		    		if (secs == 0)
		    			secs = 1;
		    		int penalty = settings.getPeriod();
		    		int nrPenalties = settings.getNrOfPeriods();
		    		settings.setAsKouryoExtraTime(mainSecs, secs, penalty, nrPenalties);
	    		}
	    	}
	    	// Row 3 edits the kouryo period and count while keeping the per-move time; minutes 1,
	    	// seconds 0 and count index 4 pass period 60 and count 5.
	    	if (selectedRow == 3) {
	    		int mainSecs = settings.getInitialTime();
    			int secs = minutesWheel.getCurrentItem() * 60 + secondsWheel.getCurrentItem();
        		int count = countWheel.getCurrentItem() + 1;
        		int perMove = settings.getTimePerMove();
	    		settings.setAsKouryoExtraTime(mainSecs, perMove, secs, count);
	    	}
	    	// Moves the wheels to what the settings now hold, for example after a type switch
	    	// applied defaults.
	    	update();
	    }
	};
	
	
	/**
	 * -1 means no row chosen: no row is highlighted and update positions no wheel.
	 */
	private int selectedRow = -1;

	private ListAdapter listAdapter = new ListAdapter() {
		// Rows: absolute shows 2, Canadian and Japanese 3, kouryo 4.
		public int getCount() {
			if (settings.isKouryoExtraTime())
				return 4;
			if (settings.isCanadianExtraTime())
				return 3;
			if (settings.isJapaneseExtraTime())
				return 3;
			return 2;
		}
		public Object getItem(int position) {
			return null;
		}
		public long getItemId(int position) {
			return 0;
		}
		public boolean hasStableIds() {
			return false;
		}
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null)
				view = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_captionandtext, parent, false);
			// The selected row is drawn gray with white text, the rest transparent with black
			// text.
			if (position == selectedRow)
				view.setBackgroundColor(Color.GRAY);
			else
				view.setBackgroundColor(Color.TRANSPARENT);
			int textColor = position == selectedRow ? Color.WHITE : Color.BLACK;
			view.findViewById(R.id.accessory).setVisibility(View.INVISIBLE);
			TextView caption = (TextView)view.findViewById(R.id.caption);
			TextView text = (TextView)view.findViewById(R.id.text);
			caption.setTextColor(textColor);
			text.setTextColor(textColor);
			if (position == 0) {
				caption.setText(R.string.system);
				if (!settings.hasExtraTime())
					text.setText(R.string.absolute_timing);
				else if (settings.isCanadianExtraTime())
					text.setText(R.string.canadian_timing);
				else if (settings.isJapaneseExtraTime())
					text.setText(R.string.japanese_timing);
				else
					text.setText(R.string.kouryo_timing);
			} else if (position == 1) {
				caption.setText(R.string.main_time);
				// Whole minutes only; 5430 seconds shows as 90.
				int minutes = settings.getInitialTime() / 60;
				text.setText(String.format(getString(R.string.n_minutes_each), minutes));
			} else if (position == 2 && settings.isCanadianExtraTime()) {
				caption.setText(R.string.extra);
				int seconds = settings.getPeriod();
				int moves = settings.getNrOfStones();
				// A period in whole minutes is shown in minutes, e.g. 600 as 10; otherwise in
				// seconds, e.g. 90 as 90.
				if (seconds % 60 == 0)
					text.setText(String.format(getString(R.string.n_min_n_moves), seconds / 60, moves));
				else
					text.setText(String.format(getString(R.string.n_sec_n_moves), seconds, moves));
			} else if (position == 2 && settings.isJapaneseExtraTime()) {
				caption.setText(R.string.extra);
				text.setText(String.format(getString(R.string.nxn_seconds), settings.getNrOfPeriods(), settings.getPeriod()));
			} else if (position == 2) {
				caption.setText(R.string.per_move);
				int seconds = settings.getTimePerMove();
				text.setText(String.format(getString(R.string.n_seconds), seconds));
			} else {
				caption.setText(R.string.extra);
				text.setText(String.format(getString(R.string.nxn_seconds), settings.getNrOfPeriods(), settings.getPeriod()));
			}
			return view;
		}
		public int getItemViewType(int position) {
			return 0;
		}
		public int getViewTypeCount() {
			return 1;
		}
		public boolean isEmpty() {
			return false;
		}
		public void registerDataSetObserver(DataSetObserver observer) {
			// Keeps only the latest observer; unregistering clears it whatever observer is passed.
			listObserver = observer;
		}
		public void unregisterDataSetObserver(DataSetObserver observer) {
			listObserver = null;
		}
		public boolean areAllItemsEnabled() {
			return true;
		}
		public boolean isEnabled(int position) {
			return true;
		}
	};


	/**
	 * The flag is set before any wheel moves and cleared only at the end, so none of these
	 * setCurrentItem calls writes back into the settings.
	 */
	private void update() {
		updatingWheels = true;
		
		if (listObserver != null)
			listObserver.onChanged();

		if (selectedRow == 0) {
    		if (!settings.hasExtraTime())
    			typeWheel.setCurrentItem(0);
    		else if (settings.isCanadianExtraTime())
    			typeWheel.setCurrentItem(1);
    		else if (settings.isJapaneseExtraTime())
    			typeWheel.setCurrentItem(2);
    		else
    			typeWheel.setCurrentItem(3);
		}
    	if (selectedRow == 1) {
    		int totalTime = settings.getInitialTime();
    		// For 5400 seconds the hours wheel goes to 1 and the minutes wheel to 30.
    		hoursWheel.setCurrentItem((totalTime / 3600));
    		minutesWheel.setCurrentItem((totalTime / 60) % 60);
    	}
    	if (selectedRow == 2) {
    		if (settings.isCanadianExtraTime()) {
	    		int secs = settings.getPeriod();
	    		minutesWheel.setCurrentItem(secs / 60);
	    		secondsWheel.setCurrentItem(secs % 60);
	    		// Wheel indexes are the stored counts minus one, matching the +1 the listener
	    		// adds.
	    		movesWheel.setCurrentItem(settings.getNrOfStones() - 1);
    		} else if (settings.isJapaneseExtraTime()) {
	    		int secs = settings.getPeriod();
	    		countWheel.setCurrentItem(settings.getNrOfPeriods() - 1);
	    		minutesWheel.setCurrentItem(secs / 60);
	    		secondsWheel.setCurrentItem(secs % 60);
    		} else {
	    		int secs = settings.getTimePerMove();
	    		minutesWheel.setCurrentItem(secs / 60);
	    		secondsWheel.setCurrentItem(secs % 60);
    		}
    	}
    	if (selectedRow == 3) {
    		int secs = settings.getPeriod();
    		countWheel.setCurrentItem(settings.getNrOfPeriods() - 1);
    		minutesWheel.setCurrentItem(secs / 60);
    		secondsWheel.setCurrentItem(secs % 60);
    	}
    	updatingWheels = false;
	}

}
