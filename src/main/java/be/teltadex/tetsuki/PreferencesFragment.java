/*
 * Shows the app's settings as one ListView whose rows are placed at run time. updateIndices gives
 * each visible setting a row position and sets the row count. The anonymous adapter then maps each
 * position back to a header, a dialog row or a checkbox row by comparing it with those position
 * fields. Checkbox changes and row taps write straight into Preferences, and any change that
 * alters what rows show calls the single stored DataSetObserver so the list rebuilds its views.
 * Positions are recomputed in onCreateView and onResume before the list reads them, and
 * Preferences are saved when the fragment pauses.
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class PreferencesFragment extends Fragment {
    /**
     * Activity that updateIndices asks whether replay mode is on, which decides between the
     * watching and playing sections.
     */
    private GameBaseActivity parent;
    /**
     * Row count returned by getCount, rebuilt from 1 upward on each updateIndices call.
     */
    private int nrOfRows;
    /**
     * Percentage label of the open volume dialog, kept as a field so the slider listener can
     * update it.
     */
    private TextView volumeLabel = null;
    /**
     * Position fields hold -1 when a row is not shown; list positions start at 0, so -1 never
     * matches in the adapter's comparisons.
     */
    private int appearanceSettingsHeaderRow = -1;   // row nr (if enabled)
    private int coordinatesRow = -1;                // row nr (if enabled)
    private int customizeRow = -1;                  // row nr (if enabled)
    private int gameSettingHeaderRow = -1;          // row nr (if enabled)
    private int zoomRow = -1;                       // row nr (if enabled)
    private int autoZoomRow = -1;                   // row nr (if enabled)
    private int confirmRow = -1;                    // row nr (if enabled)
    private int observeSettingsHeaderRow = -1;      // row nr (if enabled)
    private int replaySpeedRow = -1;                // row nr (if enabled)
    private int soundSettingsHeaderRow = -1;        // row nr (if enabled)
    private int volumeRow = -1;                     // row nr (if enabled)

    /**
     * Adapter with no backing data: every method derives its answer from the position fields
     * alone, so updateIndices must have run before the list asks for rows.
     */
    ListAdapter adapter = new ListAdapter() {
        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int i) {
            // Section headers are disabled, so tapping them never reaches itemClickListener.
            if (i == appearanceSettingsHeaderRow) return false;
            if (i == observeSettingsHeaderRow) return false;
            if (i == gameSettingHeaderRow) return false;
            if (i == soundSettingsHeaderRow) return false;
            return true;
        }

        @Override
        public int getItemViewType(int i) {
            // Type 0 is a section header, 1 a label with an optional sublabel that opens a dialog,
            // and 2 a label with a checkbox; the ListView recycles views per type, so these must
            // stay below getViewTypeCount.
            if (i == appearanceSettingsHeaderRow ||
                    i == gameSettingHeaderRow ||
                    i == observeSettingsHeaderRow ||
                    i == soundSettingsHeaderRow) return 0;

            if (i == customizeRow ||
                    i == volumeRow ||
                    i == replaySpeedRow) return 1;

            if (i == autoZoomRow ||
                    i == zoomRow ||
                    i == coordinatesRow ||
                    i == confirmRow) return 2;
            // A position that matches no field gets IGNORE_ITEM_VIEW_TYPE, which tells the
            // ListView not to recycle that row.
            return ListAdapter.IGNORE_ITEM_VIEW_TYPE;
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of distinct types returned above, namely 0, 1 and 2.
            return 3;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // A recycled view passed in comes from a row of the same type, so only its texts and
            // state need refreshing.
            int viewType = getItemViewType(position);
            LayoutInflater inf = getActivity().getLayoutInflater();
            if (viewType == 0) {
                View header = view;
                if (view == null) header =
                        inf.inflate(R.layout.listitem_header, viewGroup, false);
                TextView headerLabel = (TextView) header.findViewById(R.id.sectionname);
                if (position == appearanceSettingsHeaderRow)
                    headerLabel.setText(R.string.appearance_settings);
                else if (position == gameSettingHeaderRow)
                    headerLabel.setText(R.string.playing_settings);
                else if (position == observeSettingsHeaderRow)
                    headerLabel.setText(R.string.watching_settings);
                else if (position == soundSettingsHeaderRow)
                    headerLabel.setText(R.string.sound_volume);
                return header;
            }

            if (viewType == 1) {
                View row = view;
                if (view == null) row = inf.inflate(R.layout.listitem_expand, viewGroup, false);
                TextView primary = (TextView) row.findViewById(R.id.label);
                TextView secondary = (TextView) row.findViewById(R.id.sublabel);
                // Reset to visible each time, because a recycled row may come from the customize
                // row, which hides its sublabel.
                secondary.setVisibility(View.VISIBLE);
                if (position == customizeRow) {
                    primary.setText(R.string.customize_view);
                    secondary.setVisibility(View.GONE);
                } else if (position == volumeRow) {
                    primary.setText(R.string.sound_volume);
                    // The volume is stored as a fraction and shown as a rounded percentage: 0.737
                    // gives (int)(0.5 + 73.7) = 74, shown as "74%".
                    secondary.setText(String.format("%d%%", (int)(0.5 + 100.0 * Preferences.getSoundVolume())));
                } else if (position == replaySpeedRow) {
                    primary.setText(R.string.replay_speed);
                    float replayInterval = Preferences.getReplayInterval();
                    // Only these five interval values have labels, and they match the five choices
                    // offered by the replay speed dialog.
                    if (replayInterval == 0.5f) secondary.setText(R.string.replay_very_fast);
                    if (replayInterval == 1.0f) secondary.setText(R.string.replay_fast);
                    if (replayInterval == 3.0f) secondary.setText(R.string.replay_medium);
                    if (replayInterval == 6.0f) secondary.setText(R.string.replay_slow);
                    if (replayInterval == 10.0f) secondary.setText(R.string.replay_very_slow);
                }
                return row;
            }

            if (viewType == 2) {
                View row = view;
                if (view == null) row = inf.inflate(R.layout.listitem_toggle, viewGroup, false);
                TextView primary = (TextView) row.findViewById(R.id.label);
                TextView secondary = (TextView) row.findViewById(R.id.sublabel);
                CheckBox toggle = (CheckBox) row.findViewById(R.id.toggle);
                secondary.setVisibility(View.GONE);
                if (position == autoZoomRow) {
                    primary.setText(R.string.auto_zoom);
                    // The listener is set before setChecked so that when a recycled checkbox
                    // changes state, the change reaches this row's preference setter rather than
                    // the setter left over from the row it showed before; that setter then only
                    // writes back the value just read.
                    toggle.setOnCheckedChangeListener(autoZoomToggleListener);
                    toggle.setChecked(Preferences.getAutoZoom());
                }
                if (position == zoomRow) {
                    primary.setText(R.string.enable_zoom);
                    toggle.setOnCheckedChangeListener(zoomToggleListener);
                    toggle.setChecked(Preferences.getZoom());
                }
                if (position == coordinatesRow) {
                    primary.setText(R.string.coordinates);
                    toggle.setOnCheckedChangeListener(coordinatesToggleListener);
                    toggle.setChecked(Preferences.getShowCoordinates());
                }
                if (position == confirmRow) {
                    primary.setText(R.string.confirm_moves);
                    toggle.setOnCheckedChangeListener(confirmToggleListener);
                    toggle.setChecked(Preferences.moveConfirmation());
                }
                return row;
            }

            return null;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Only one observer is kept. The ListView registers it when the adapter is set, and
            // the listeners below call its onChanged to make the list redraw its rows.
            dataObserver = observer;
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            if (observer == dataObserver) dataObserver = null;
        }

        @Override
        public Object getItem(int position) {
            // No item objects or ids exist; rows are identified only by position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getCount() {
            return nrOfRows;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }
    };

    /**
     * The checkbox listeners write the new state straight into Preferences. They fire on user taps
     * and also when getView's setChecked changes a recycled box's state.
     */
    CompoundButton.OnCheckedChangeListener autoZoomToggleListener =
            new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            Preferences.setAutoZoom(checked);
        }
    };

    CompoundButton.OnCheckedChangeListener zoomToggleListener =
            new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            // On tablets, switching zoom shows or hides the auto zoom row, so positions are
            // recomputed and the list is told to rebuild.
            Preferences.setZoom(checked);
            updateIndices();
            if (dataObserver != null) dataObserver.onChanged();
        }
    };

    CompoundButton.OnCheckedChangeListener confirmToggleListener =
            new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            Preferences.setMoveConfirmation(checked);
        }
    };

    CompoundButton.OnCheckedChangeListener coordinatesToggleListener =
            new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Preferences.setShowCoordinates(isChecked);
        }
    };

    /**
     * Tapping anywhere on a toggle row flips its preference directly and notifies the observer, so
     * getView re-reads the value and updates the checkbox. Other rows open their dialogs, and each
     * branch returns, so one tap handles exactly one row.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
            if (i == autoZoomRow) {
                Preferences.setAutoZoom(!Preferences.getAutoZoom());
                if (dataObserver != null) dataObserver.onChanged();
                return;
            }
            if (i == zoomRow) {
                Preferences.setZoom(!Preferences.getZoom());
                // As with the zoom checkbox, the row layout depends on the zoom preference, so
                // positions are recomputed.
                updateIndices();
                if (dataObserver != null) dataObserver.onChanged();
                return;
            }
            if (i == coordinatesRow) {
                Preferences.setShowCoordinates(!Preferences.getShowCoordinates());
                if (dataObserver != null) dataObserver.onChanged();
                return;
            }
            if (i == confirmRow) {
                Preferences.setMoveConfirmation(!Preferences.moveConfirmation());
                if (dataObserver != null) dataObserver.onChanged();
                return;
            }
            if (i == replaySpeedRow) {
                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
                dlgBuilder.setTitle(R.string.replay_speed);
                CharSequence[] items = {
                        getString(R.string.replay_very_fast),
                        getString(R.string.replay_fast),
                        getString(R.string.replay_medium),
                        getString(R.string.replay_slow),
                        getString(R.string.replay_very_slow)
                };
                double interval = Preferences.getReplayInterval();
                // Maps the stored interval to the dialog's item index, for example 3.0 to 2
                // (medium); a value not in the list gives -1, so no item is preselected.
                int checked = interval == 0.5 ? 0 :
                        interval == 1.0 ? 1 :
                                interval == 3.0 ? 2 :
                                        interval == 6.0 ? 3 :
                                                interval == 10.0 ? 4 : -1;
                dlgBuilder.setSingleChoiceItems(items, checked,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Turns the picked index back into an interval in the same order
                                // as the items array, so index 2 stores 3.0; 2.0 is used only for
                                // an index outside 0 to 4.
                                Preferences.setReplayInterval(
                                        i == 0 ? 0.5f :
                                                i == 1 ? 1.0f :
                                                        i == 2 ? 3.0f :
                                                                i == 3 ? 6.0f :
                                                                        i == 4 ? 10.0f :
                                                                                2.0f);
                                // Notifying redraws the replay speed row so its sublabel shows the
                                // new choice.
                                if (dataObserver != null) dataObserver.onChanged();
                                dialogInterface.dismiss();
                            }
                        });
                dlgBuilder.show();
                return;
            }
            if (i == volumeRow) {
                presentVolumeDialog();
                return;
            }
            if (i == customizeRow) {
                presentAppearanceDialog();
                return;
            }
        }
    };

    /**
     * updateIndices dereferences the activity passed here, so it must not be null.
     */
    public PreferencesFragment(GameBaseActivity parent_) {
        parent = parent_;
    }

    /**
     * Preview board of the appearance dialog; it is set while that dialog is open and cleared when
     * the dialog closes through OK or cancel.
     */
    GameView gameView = null;
    DataSetObserver dataObserver = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settingslayout, container, false);
        ListView listView = (ListView) view.findViewById(R.id.list);
        // Positions must exist before the adapter is attached, because the list calls getCount and
        // getView right away.
        updateIndices();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        return view;
    }

    @Override
    public void onResume() {
        // Positions are recomputed and the list redrawn on return, since preferences or the
        // parent's replay mode may have changed while the fragment was hidden.
        updateIndices();
        if (dataObserver != null) dataObserver.onChanged();
        super.onResume();
    }

    @Override
    public void onPause() {
        // Saves everything changed through the listeners and dialogs in one call when leaving.
        Preferences.save();
        super.onPause();
    }

    /**
     * Assigns consecutive positions in display order, starting with the appearance header at 0. On
     * a phone in playing mode this gives coordinates 1, playing header 2, auto zoom 3, confirm 4,
     * sound header 5 and volume 6, for seven rows.
     */
    void updateIndices() {
        // Appearance settings
        appearanceSettingsHeaderRow = 0;
        nrOfRows = 1;
        coordinatesRow = nrOfRows++;
        if (Main.isTablet()) customizeRow = nrOfRows++;

        // "game" settings
        if (parent.isReplayEnabled()) {
            observeSettingsHeaderRow = nrOfRows++;
            replaySpeedRow = nrOfRows++;
        } else {
            gameSettingHeaderRow = nrOfRows++;
            if (Main.isTablet()) zoomRow = nrOfRows++;
            // On a tablet, auto zoom is listed only while zoom is enabled; on a phone it is always
            // listed. A tablet with zoom on gives coordinates 1, customize 2, header 3, zoom 4,
            // auto zoom 5 and confirm 6.
            if (Main.isTablet() && !Preferences.getZoom())
                autoZoomRow = -1;
            else
                autoZoomRow = nrOfRows++;
            confirmRow = nrOfRows++;
        }

        // Sound settings
        soundSettingsHeaderRow = nrOfRows++;
        volumeRow = nrOfRows++;
    }

    private void presentVolumeDialog() {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
        dlgBuilder.setTitle(R.string.sound_volume);
        View dlgLayout = LayoutInflater.from(getActivity()).inflate(R.layout.volumedialoglayout, null);
        SeekBar slider = (SeekBar) dlgLayout.findViewById(R.id.slider);
        volumeLabel = (TextView) dlgLayout.findViewById(R.id.volumelabel);
        // Uses the same rounding as the volume row's label, so the slider starts at the percentage
        // shown in the list.
        int pickedSliderValue = (int)(0.5 + 100.0 * Preferences.getSoundVolume());
        slider.setProgress(pickedSliderValue);
        volumeLabel.setText(String.format("%d%%", pickedSliderValue));
        // The volume is written on every slider move, not only on OK, so it is kept however the
        // dialog closes.
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress 74 is stored as 0.74, the inverse of the percentage shown above.
                Preferences.setSoundVolume((float)(i / 100.0));
                volumeLabel.setText(String.format("%d%%", i));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        dlgBuilder.setView(dlgLayout);
        dlgBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // Refreshes the list so the volume row's sublabel shows the new percentage.
                if (dataObserver != null) dataObserver.onChanged();
            }
        });
        dlgBuilder.show();
    }

    private void presentAppearanceDialog() {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
        dlgBuilder.setTitle(R.string.customize_view);
        View dlgLayout = LayoutInflater.from(getActivity()).inflate(R.layout.appearancedialoglayout, null);
        gameView = (GameView) dlgLayout.findViewById(R.id.gameview);
        // A 3x3 sample game with four stones and a pass gives the preview something to draw in the
        // chosen styles.
        GameSettings settings = new GameSettings();
        settings.setSize(3);
        Game game = new Game(settings);
        game.play(new Position(1, 1), true, true);
        game.play(new Position(1, 0), true, true);
        game.play(new Position(0, 1), true, true);
        game.play(new Position(2, 1), true, true);
        game.pass(false);
        gameView.setGameAndScore(game, null);
        gameView.setMargin(0, 0, 0, 0);
        RadioGroup woodMaterial = (RadioGroup) dlgLayout.findViewById(R.id.boardradiogroup);
        RadioGroup stoneStyle = (RadioGroup) dlgLayout.findViewById(R.id.stonesradiogroup);
        RadioGroup background = (RadioGroup) dlgLayout.findViewById(R.id.backgroundradiogroup);
        // Each style preference is read as the first option when it is 0 and as the second option
        // for any other value.
        woodMaterial.check(Preferences.getWoodStyle() == 0 ? R.id.oakboard : R.id.kayaboard);
        stoneStyle.check(Preferences.getStonesStyle() == 0 ? R.id.roundstones : R.id.flatstones);
        background.check(Preferences.getBackgroundStyle() == 0 ? R.id.tatami : R.id.greenfelt);
        woodMaterial.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i == R.id.oakboard) Preferences.setWoodStyle(0);
                if (i == R.id.kayaboard) Preferences.setWoodStyle(1);
                // Redraws the preview right away with the chosen wood.
                gameView.invalidate();
            }
        });
        stoneStyle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i == R.id.roundstones) Preferences.setStonesStyle(0);
                if (i == R.id.flatstones) Preferences.setStonesStyle(1);
                gameView.invalidate();
            }
        });
        background.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i == R.id.tatami) Preferences.setBackgroundStyle(0);
                if (i == R.id.greenfelt) Preferences.setBackgroundStyle(1);
                // re-set the game so the view rebuilds with the new background
                gameView.setGameAndScore(gameView.game, null);
            }
        });
        dlgBuilder.setView(dlgLayout);
        dlgBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // The reference is dropped on close; the background listener reads gameView, so it
                // is valid only while the dialog is open.
                gameView = null;
            }
        });
        dlgBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                gameView = null;
            }
        });

        dlgBuilder.show();
    }
}
