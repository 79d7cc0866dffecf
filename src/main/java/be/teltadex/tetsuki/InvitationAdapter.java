/*
 * Feeds a list view two or three fixed rows that describe one GameSettings: players and board, an
 * optional handicap row, and time settings. getView fills each row from the settings on every call
 * and draws highlightedRow as white text on grey. reload tells the single registered observer that
 * the data changed, so the list redraws.
 */
package be.teltadex.tetsuki;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

public class InvitationAdapter implements ListAdapter
{
	private GameSettings settings;
	private boolean      showHandicap;

	private Activity activity;
	private DataSetObserver listObserver;

	/**
	 * Row drawn highlighted; -1 matches no position, so no row is highlighted.
	 */
	public int highlightedRow = -1;

	public InvitationAdapter(GameSettings settings, boolean showHandicap, Activity activity)
	{
		this.settings = settings;
		this.showHandicap = showHandicap;
		this.activity = activity;
	}

	public void reload()
	{
		// Only the last registered observer is kept, so only that one is notified.
		if ( listObserver != null )
			listObserver.onChanged();
	}

	@Override
	public int getCount()
	{
		// Position 1 is the handicap row when it is shown; otherwise the time row moves up to
		// position 1.
		if ( showHandicap )
			return 3;
		else
			return 2;
	}

	@Override public boolean areAllItemsEnabled()
	{
		return true;
	}

	@Override public boolean isEnabled(int position)
	{
		return true;
	}

	@Override public View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = activity.getLayoutInflater();
		int textColor = (position == highlightedRow) ? Color.WHITE : Color.BLACK;

		switch (position)
		{
			case 0:
			{
				// Each position has its own view type, so a recycled view here always came from
				// this layout.
				if (convertView == null)
					convertView = inflater.inflate(R.layout.listitem_playersandboard, parent, false); 

				Player blackPlayer = null;
				Player whitePlayer = null;

				// Incomplete settings show blank player names and ranks.
				if (!settings.isIncomplete())
				{
					blackPlayer = settings.getBlackPlayer();
					whitePlayer = settings.getWhitePlayer();
				}

				TextView blackView = (TextView)convertView.findViewById(R.id.blackplayer);
				blackView.setText((blackPlayer == null) ? "" : blackPlayer.getID() );
				blackView.setTextColor(textColor);

				TextView blackRatingView = (TextView)convertView.findViewById(R.id.blackrating);
				blackRatingView.setText((blackPlayer == null) ? "" : blackPlayer.getFullRank() );
				blackRatingView.setTextColor(textColor);

				TextView whiteView = (TextView)convertView.findViewById(R.id.whiteplayer);
				whiteView.setText((whitePlayer == null) ? "" : whitePlayer.getID() );
				whiteView.setTextColor(textColor);

				TextView whiteRatingView = (TextView)convertView.findViewById(R.id.whiterating);
				whiteRatingView.setText((whitePlayer == null) ? "" : whitePlayer.getFullRank() );
				whiteRatingView.setTextColor(textColor);

				TextView boardSizeView = (TextView)convertView.findViewById(R.id.boardsize);
				// Printed as columns, a multiplication sign, then rows, e.g. 9✕13 for 9 columns
				// and 13 rows.
				boardSizeView.setText(String.format("%d\u2715%d", settings.getColumns(), settings.getRows()));
				boardSizeView.setTextColor(textColor);

				ImageView gobanView = (ImageView)convertView.findViewById(R.id.goban);
				if ( settings.isNigiri() )
					gobanView.setImageResource(R.drawable.gobanquestionmark);
				else
					gobanView.setImageResource(R.drawable.gobanbw);
				break;
			}

			case 1: // handicap
			{
				if ( showHandicap )
				{
					if ( convertView == null )
						convertView = inflater.inflate(R.layout.listitem_leftrighttext, parent, false); 

					TextView rightView = (TextView)convertView.findViewById(R.id.right);
					rightView.setTextColor(textColor);
					// Nigiri games show no handicap; otherwise a positive stone count is shown,
					// worded as an upper bound while the settings are incomplete.
					if ( settings.isNigiri() )
						rightView.setText(R.string.no_handicap);
					else
					if (settings.getNrOfHandicapStones() > 0)
					{
						if ( settings.isIncomplete() )
							rightView.setText(String.format(activity.getString(R.string.n_stones_or_less), settings.getNrOfHandicapStones()));
						else
							rightView.setText(String.format(activity.getString(R.string.n_stones), settings.getNrOfHandicapStones()));
					}
					else
						rightView.setText("No handicap");

					TextView leftView = (TextView)convertView.findViewById(R.id.left);
					leftView.setText("");
					leftView.setTextColor(textColor);
				}
			}
			
			// Case 1 has no break and runs on into this block; the condition below keeps position
			// 1 from being filled a second time when the handicap row is shown.
			default :
			{
				// time settings row

				if (position == 2 || position == 1 && !showHandicap)
				{
					if ( convertView == null )
						convertView = inflater.inflate(R.layout.listitem_leftrighttext, parent, false); 
	
					GameTimeSettings timeSettings = settings.getTimeSettings();
	
					TextView leftView = (TextView)convertView.findViewById(R.id.left);
					// Initial time divided by 60 for the minutes string, so 1800 gives 30.
					leftView.setText(String.format(activity.getString(R.string.n_minutes), timeSettings.getInitialTime()/60));
					leftView.setTextColor(textColor);
	
					TextView rightView = (TextView)convertView.findViewById(R.id.right);
					rightView.setTextColor(textColor);
					// With no extra time the right side stays blank; each known extra-time kind
					// has its own format, and any other kind shows a fixed message.
					if (!timeSettings.hasExtraTime())
						rightView.setText("");
					else
					if (timeSettings.isCanadianExtraTime())
						rightView.setText(String.format(activity.getString(R.string.n_min_n_moves), timeSettings.getPeriod()/60, timeSettings.getNrOfStones()));
					else
					if (timeSettings.isJapaneseExtraTime())
						rightView.setText(String.format(activity.getString(R.string.n_periods_n_secs), timeSettings.getNrOfPeriods(), timeSettings.getPeriod()));
					else
					if (timeSettings.isKouryoExtraTime())
						rightView.setText(String.format(activity.getString(R.string.ns_plus_nxns), timeSettings.getTimePerMove(), timeSettings.getNrOfPeriods(), timeSettings.getPeriod()));
					else
						rightView.setText("Unsupported timing");
				}
			}
		}

		// Set on every call, since a recycled view may still carry the previous highlight.
		if (position == highlightedRow)
			convertView.setBackgroundColor(Color.GRAY);
		else
			convertView.setBackgroundColor(Color.TRANSPARENT);

		return convertView;
	}

	@Override public int getItemViewType(int position)
	{
		// Each position is its own type, matching the count of 3 below, so rows never swap layouts
		// when recycled.
		return position;
	}

	@Override public int getViewTypeCount()
	{
		return 3;
	}

	@Override public boolean hasStableIds()
	{
		return false;
	}

	@Override public boolean isEmpty()
	{
		return false;
	}

	@Override public void registerDataSetObserver(DataSetObserver observer)
	{
		// Replaces any earlier observer; unregister clears it whichever observer is passed.
		listObserver = observer;		
	}

	@Override public void unregisterDataSetObserver(DataSetObserver observer)
	{
		listObserver = null;
	}

	@Override public Object getItem(int position)
	{
		// There are no item objects or ids; callers work from positions.
		return null;
	}

	@Override public long getItemId(int position)
	{
		return 0;
	}
}
