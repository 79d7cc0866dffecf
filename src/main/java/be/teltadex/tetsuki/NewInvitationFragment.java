/*
 * Builds a form for either a game invitation or, when the settings report isIncomplete(), an open
 * seek, backed by one GameSettings object that every control edits in place. Widget listeners
 * write into the settings and call update(false), which pushes the settings back into the radio
 * buttons, handicap wheel and time wheels and reloads the InvitationAdapter summary list; onResume
 * calls update(true) so the handicap choices are also rebuilt. Tapping a summary row flips the
 * ViewFlipper to the matching editor page. The invite button saves the settings as defaults
 * through Preferences, hands them to the server by native pointer and finishes the activity.
 */
package be.teltadex.tetsuki;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class NewInvitationFragment extends Fragment {
    
    /**
     * Shared by every listener and by the adapter; edited in place and passed to Preferences and
     * the server through nativePointer.
     */
    private GameSettings settings;
    /**
     * Decides which defaults are loaded and saved, whether the nigiri button and footer message
     * show, whether update() syncs the time wheels, and how list rows map to flipper pages.
     */
    private boolean nmatch;
    RadioGroup colorSegment;
    RadioButton blackButton;
    RadioButton nigiriButton;
    RadioButton whiteButton;
    WheelView handicapWheel;
    WheelView mainTimeWheel;
    WheelView byoyomiWheel;
    SeekBar sizeSlider;
    InvitationAdapter adapter;

    /**
     * Seek form: no players are set here, and the stored seek defaults are then loaded into the
     * new settings.
     */
    NewInvitationFragment() {
        nmatch = true;
        settings = new GameSettings();
        Preferences.getDefaultSeekSettings(settings.nativePointer);
    }
    
    /**
     * Invitation form: players are set and makeFair runs first, and the stored game defaults for
     * this nmatch mode are applied after that.
     */
    NewInvitationFragment(Player blackPlayer, Player whitePlayer, boolean nmatch) {
        this.nmatch = nmatch;
        
        settings = new GameSettings();
        settings.setBlackPlayer(blackPlayer);
        settings.setWhitePlayer(whitePlayer);
        settings.makeFair(nmatch);
        Preferences.getDefaultGameSettings(settings.nativePointer, this.nmatch);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        View view = inflater.inflate(R.layout.newinvitation, container, false);
                
        TextView title = (TextView) view.findViewById(R.id.title);
        if (settings.isIncomplete()) {
            title.setText(R.string.find_opponent);
        }
        
        blackButton = (RadioButton) view.findViewById(R.id.blackbutton);
        nigiriButton = (RadioButton) view.findViewById(R.id.nigiributton);
        whiteButton = (RadioButton) view.findViewById(R.id.whitebutton);
        colorSegment = (RadioGroup) view.findViewById(R.id.colorsegment);
        if (settings.isIncomplete()) {
            View mycolorlabel = view.findViewById(R.id.mycolorlabel);
            mycolorlabel.setVisibility(View.GONE);
            colorSegment.setVisibility(View.GONE);
        }
        handicapWheel = (WheelView) view.findViewById(R.id.handicapwheel);
        mainTimeWheel = (WheelView) view.findViewById(R.id.maintimewheel);
        byoyomiWheel = (WheelView) view.findViewById(R.id.byoyomiwheel);
        sizeSlider = (SeekBar) view.findViewById(R.id.sizeslider);
        ViewFlipper flipper = (ViewFlipper) view.findViewById(R.id.flipper);
        // Stays hidden until a summary row is tapped.
        flipper.setVisibility(View.INVISIBLE);

        final ListView listView = (ListView) view.findViewById(R.id.list);
        // Kept in a field so the listeners and update() can reload the summary after each change.
        listView.setAdapter(adapter = new InvitationAdapter(settings, nmatch, getActivity()));
        
        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For invitations, row 2 pushes the full time-settings editor instead of flipping;
                // in seek mode row 2 flips like any other row.
                if (position == 2 && (!settings.isIncomplete())) {
                    TimeSettingsFragment timeSettingsFragment = new TimeSettingsFragment(settings.getTimeSettings(), true);
                    DialogFragmentActivity activity = (DialogFragmentActivity) getActivity();
                    activity.pushFragment(timeSettingsFragment, R.id.fragmenthost, true);
                    // -1 leaves no row highlighted while the pushed editor is shown.
                    adapter.highlightedRow = -1;
                } else {
                    adapter.highlightedRow = position;
                    // Without nmatch, positions above 0 shift by one to skip a flipper page: row 1
                    // shows child 2 and row 2 shows child 3.
                    if (position > 0 && !NewInvitationFragment.this.nmatch) {
                        position++;
                    }
                    ViewFlipper flipper = (ViewFlipper) getView().findViewById(R.id.flipper);
                    flipper.setVisibility(View.VISIBLE);
                    flipper.setDisplayedChild(position);
                    adapter.reload();
                }
            }
        };

        listView.setOnItemClickListener(listener);
        
        // Progress 0 to 7 maps through 5 + 2*progress to odd board sizes 5 to 19, e.g. progress 7
        // gives 19; update() inverts this with (rows - 5) / 2.
        sizeSlider.setMax(7);
        sizeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                settings.setSize(5 + 2*progress);
                adapter.reload();
            }
        });
        
        RadioGroup.OnCheckedChangeListener colorListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only the middle button sets nigiri; choosing black or white swaps the players
                // when the local user currently holds the other colour, so the user's ID ends up
                // on the chosen side.
                settings.setNigiri(checkedId == R.id.nigiributton);
                if (checkedId == R.id.blackbutton && settings.getWhitePlayer().getID().equals(Main.getMainServer().getMyID())) {
                    settings.swapPlayers();
                }
                if (checkedId == R.id.whitebutton && settings.getBlackPlayer().getID().equals(Main.getMainServer().getMyID())) {
                    settings.swapPlayers();
                }
                // update re-checks the buttons from the settings, so the checked state follows the
                // outcome of any swap.
                update(false);
            }
        };
        
        colorSegment.setOnCheckedChangeListener(colorListener);
        
        Button button = (Button) view.findViewById(R.id.invitebutton);
        if (settings.isIncomplete()) {
            button.setText(R.string.find);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Seek and invitation defaults are stored separately, the latter per nmatch mode.
                if (settings.isIncomplete()) {
                    Preferences.setDefaultSeekSettings(settings.nativePointer);
                } else {
                    Preferences.setDefaultGameSettings(settings.nativePointer, nmatch);
                }
                Main.getMainServer().invite(settings.nativePointer);
                getActivity().finish();
            }
        });
        
        // The footer explains limits: few settings for seeks, an old-client note for invitations
        // without nmatch, nothing otherwise.
        TextView footer = (TextView) view.findViewById(R.id.footer);
        if (settings.isIncomplete()) {
            footer.setText(R.string.few_settings_message);
        } else {
            if (nmatch) {
                footer.setText("");
            } else {
                footer.setText(R.string.old_client_message);
            }
        }
        // The nigiri choice is offered only in nmatch mode.
        nigiriButton.setVisibility(nmatch ? View.VISIBLE : View.GONE);

        OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Wheel index to stone count skips one stone: index 0 means no handicap and index
                // n > 0 means n + 1 stones, so index 1 is 2 stones; update() reverses this.
                int value = newValue > 0 ? newValue + 1 : newValue;
                settings.setNrOfHandicapStones(value);
                update(false);
            }
        };
        
        handicapWheel.addChangingListener(wheelListener);
        
        wheelListener = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // In seek mode the index picks one of the server's seek time presets; otherwise it
                // is main time in minutes, stored as seconds, e.g. index 10 gives 600.
                if (settings.isIncomplete()) {
                    GameTimeSettings settings2 = 
                            Main.getMainServer().getSeekTimeSettings(newValue);
                    settings.setGameTimeSettings(settings2);
                    update(false);
                } else {
                    settings.getTimeSettings().setInitialTime(newValue * 60);
                    update(false);
                }
            }
        };

        mainTimeWheel.addChangingListener(wheelListener);

        wheelListener = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Keeps the current main time and sets Canadian overtime of newValue minutes per
                // 25 stones, e.g. index 5 gives 300 seconds for 25 stones.
                int maintime = settings.getTimeSettings().getInitialTime();
                settings.getTimeSettings().setAsCanadianExtraTime(
                        maintime, newValue*60, 25);
                update(false);
            }
        };

        byoyomiWheel.addChangingListener(wheelListener);
        
        // Labels for 0 to 59 minutes, shared by the main-time and byo-yomi wheels in invitation
        // mode.
        String[] minutes = new String[60];
        for (int i = 0; i < 60; i++) {
            minutes[i] = String.format(getString(R.string.n_min), i);
        }
        // Seek mode lists the server presets instead, labelled as main minutes, period minutes and
        // stones when Canadian; the byo-yomi wheel is hidden because a preset already covers
        // overtime.
        if (settings.isIncomplete()) {
            int n = Main.getMainServer().getNrOfSeekTimeSettings();
            String[] r = new String[n];
            for (int i = 0; i < n; i++) {
                GameTimeSettings s = Main.getMainServer().getSeekTimeSettings(i);
                if (s.isCanadianExtraTime()) {
                    r[i] = String.format(getString(R.string.n_min_n_min_n_moves), s.getInitialTime()/60, s.getPeriod()/60, s.getNrOfStones());
                } else {
                    r[i] = "other";
                }
            }
            mainTimeWheel.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), r));
            byoyomiWheel.setVisibility(View.GONE);
        } else {
            mainTimeWheel.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), minutes));
            byoyomiWheel.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), minutes));
        }
        
        return view;
    }

    
    @Override
    public void onResume() {
        super.onResume();
        update(true);
    }
    
    private void update(boolean reload) {
        // Inverse of the slider mapping: 13 rows gives progress 4.
        sizeSlider.setProgress((settings.getRows() - 5) / 2);
        
        String myID = Main.getMainServer().getMyID();

        // Black and white are checked only when nigiri is off and the local user plays that
        // colour; with nigiri both are unchecked.
        blackButton.setChecked(!settings.isNigiri() && settings.getBlackPlayer().getID().equals(myID));
        nigiriButton.setChecked(settings.isNigiri());
        whiteButton.setChecked(!settings.isNigiri() && settings.getWhitePlayer().getID().equals(myID));
        
        WheelView wheel = (WheelView) getView().findViewById(R.id.handicapwheel);
        // On reload the wheel gets getMaximumHandicap() entries: index 0 is no handicap and index
        // i reads i + 1 stones, so a maximum of 9 lists no handicap then 2 to 9 stones; a maximum
        // of 0 is raised to 1 so handicaps[0] exists.
        if (reload) {
            int numberOfHandicaps = settings.getMaximumHandicap();
            if (numberOfHandicaps == 0) {
                numberOfHandicaps = 1;
            }
            String[] handicaps = new String[numberOfHandicaps];        
            handicaps[0] = getString(R.string.no_handicap);
            for (int i = 1; i < numberOfHandicaps; i++) {
                String template = getString(R.string.n_stones);
                handicaps[i] = String.format(template, i + 1);
            }
            wheel.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), handicaps));
        }
        // Stone count back to wheel index: 3 stones selects index 2, 0 stays 0.
        int handicap = settings.getNrOfHandicapStones();
        if (handicap > 0) {
            handicap--;
        }
        wheel.setCurrentItem(handicap, false);

        // Selects the seek preset equal to the current time settings; with no match the wheel is
        // left where it is, and with several the last one wins.
        if (settings.isIncomplete()) {
            for (int i = 0; i < Main.getMainServer().getNrOfSeekTimeSettings(); i++) {
                if (settings.getTimeSettings().equals(Main.getMainServer().getSeekTimeSettings(i))) {
                    mainTimeWheel.setCurrentItem(i, false);
                }
            }
        } else if (!nmatch) {
            GameTimeSettings s = settings.getTimeSettings();
            mainTimeWheel.setCurrentItem(s.getInitialTime()/60);
            byoyomiWheel.setCurrentItem(s.getPeriod()/60);
        }
        
        adapter.reload();
    }
}
