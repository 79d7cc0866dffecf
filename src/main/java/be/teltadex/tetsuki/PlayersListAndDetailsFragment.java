/*
 * Shows the player list beside a details pane and ties it to the action bar. The constructor
 * builds one PlayersListAdapter in the saved list mode and opens a clicked player through the
 * dispatcher. onResume hooks the 'me' button and the online/friends radio group to the adapter and
 * saves mode changes; onPause hides those controls and removes the back-stack listener that
 * onResume added.
 */
package be.teltadex.tetsuki;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class PlayersListAndDetailsFragment extends ListDetailsFragment
{
	/**
	 * Rank style last applied to the list; it starts true, so the first resume rebuilds the list
	 * when the preference is false.
	 */
	boolean japaneseRanking = true;
	private PlayersListAdapter adapter;
	
	private FragmentManager.OnBackStackChangedListener backListener =
			new FragmentManager.OnBackStackChangedListener()
			{
				@Override
				public void onBackStackChanged()
				{
					updateTitleBar();
				}
			};
	
	public PlayersListAndDetailsFragment()
	{
		adapter = new PlayersListAdapter();
		// setMode returns at once for the adapter's default mode 0; otherwise it rebuilds only
		// after a player list request has completed.
		adapter.setMode(Preferences.getPlayerListMode());
		listFragment.adapter = adapter;
		listFragment.indexVisible = true;
		listFragment.onItemClickListener = new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Null when the position maps before the first player, e.g. position 0 in section
				// 0 gives 0 - 0 - 1 = -1; such clicks are ignored.
				Player selectedPlayer = adapter.getPlayerAtPosition(position);
				if (selectedPlayer != null)
				{
					Main.getDispatcher().goToPlayer(selectedPlayer.getID(), false);
				}
			}
		};
	}
	
	@Override
	public String getTitle(Context context)
	{
		return context.getString(R.string.players);
	}

	private void goToMe(boolean force)
	{
		// Highlight in list
		ListView listView = (ListView)getView().findViewById(R.id.list);
		if (listView != null)
		{
			adapter.scrollToMe(listView);
		}

		// If needed, goto me
		if (force)
		{
			Main.getDispatcher().goToPlayer(Main.getMainServer().getMyID(), false);
		}
	}
	
	/**
	 * Searches only the adapter's current filtered list, so in friends mode a non-friend gives
	 * false.
	 */
	public boolean canGoToPlayer(String id)
	{
		if (adapter == null) return false;
		Player player = adapter.findPlayer(id);
		if (player == null) return false;
		return true;
	}
	
	public void goToPlayer(String name, boolean maySwitchMode)
	{
		/* If selected player is already shown, do nothing */
		Fragment currentFragment = getDetailsFragment();
		// Leaves the pane alone when it already shows this player, so the details fragment is not
		// rebuilt.
		if (currentFragment != null
			&& currentFragment instanceof PlayerDetailsFragment
			&& (((PlayerDetailsFragment)currentFragment).getPlayer().getID().equals(name)))
			return;
			
		Player player = adapter.findPlayer(name);
		if (player == null) return;

		// Display info
		setDetailsFragment(new PlayerDetailsFragment(player, adapter));
		
		if (maySwitchMode)
		{
			// Also go to the game the player is playing
			int gameID = player.gamePlaying();
			// A negative gamePlaying value means no game, so only a playing player also opens
			// their game.
			if (gameID >= 0)
			{
				Main.getDispatcher().goToGame(gameID);
			}
		}
	}	

	@Override
	public void onResume()
	{
		super.onResume();

		boolean jp = Preferences.japaneseRanking();
		// The adapter rebuilds from its last completed request so rank headers pick up the new
		// naming; the flag is stored afterwards.
		if (jp != this.japaneseRanking)
		{
			// Change rank text
			adapter.filterAndDisplayCompletedRequest();
			this.japaneseRanking = jp;
		}

        // Go to me -> on click to jump to me
		Button go = (Button)Main.getMainActionBar().findViewById(R.id.main_me);
		go.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToMe(true);
			}
		});

		// View mode
		RadioGroup radioGroup = (RadioGroup)Main.getMainActionBar().findViewById(R.id.playerssegment);
        // Only modes 0 and 2 have buttons; mode 1 leaves the group's selection unchanged.
        if (adapter.getMode() == 0) radioGroup.check(R.id.playerssegmentonline);
        if (adapter.getMode() == 2) radioGroup.check(R.id.playerssegmentfriends);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
    		@Override
    		public void onCheckedChanged(RadioGroup group, int checkedId)
    		{
    			int mode;
    			// Any button other than friends maps to mode 0, the unfiltered list.
    			if (checkedId == R.id.playerssegmentfriends)
    				mode = 2;
    			else
    			    mode = 0;
    			
    			// Saved before switching so the next constructor starts in the same mode.
    			Preferences.setPlayerListMode(mode);
    			adapter.setMode(mode);
    		}        	
        });

    	getChildFragmentManager().addOnBackStackChangedListener(backListener);
        updateTitleBar();
	}
	
	private void updateTitleBar() {
		Fragment currentFragment = getDetailsFragment();
		boolean noDetails = currentFragment == null;

		// On a phone the controls hide while a details fragment is shown; on a tablet they stay
		// visible.
		boolean showButtons = noDetails || Main.isTablet();
		
		Main.getMainActionBar().findViewById(R.id.main_me).setVisibility(showButtons ? View.VISIBLE : View.GONE);
		Main.getMainActionBar().findViewById(R.id.playerssegment).setVisibility(showButtons ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onPause()
	{
		Main.getMainActionBar().findViewById(R.id.main_me).setVisibility(View.GONE);
		Main.getMainActionBar().findViewById(R.id.playerssegment).setVisibility(View.GONE);

		getChildFragmentManager().removeOnBackStackChangedListener(backListener);
		
		super.onPause();
	}
	
	public PlayersListAdapter getAdapter()
	{
		return adapter;
	}
}
