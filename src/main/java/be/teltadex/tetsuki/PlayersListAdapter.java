package be.teltadex.tetsuki;

import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Adapter for one flat list in which a header row comes before each section, so a position counts
 * both headers and players and is mapped through sectionMarker. Example: markers [0, 3] give
 * header 0, players 1-3, header 4, then sortedPlayers index 3 at position 5.
 */
public class PlayersListAdapter implements ListAdapter
{	
	/*	Shows all players, or online and offline friends.
	 * 
	 *  For a player in a game, the number of people
	 *  currently watching that game is shown (if any).
	 *  
	 *  People can also be currently looking for a game, or
	 *  refusing challenges, which is shown with an icon.
	 *  
	 *  Players are grouped into sections by rank.
	 */
	LayoutInflater inflater;
	 /* Players are grouped into sections of equal rank. But also
      * friends may be separated into online and offline.
      * Each section starts with a header item that is
      * inserted into the list.
      * 
      * We save the indexes (into sortedPlayers) of the first player
      * of each section in this extra array
      */
    private ArrayList<Integer> sectionMarker = new ArrayList<Integer>();
    /**
     * 0 shows all players, 1 only available players, 2 friends split into an online and an offline
     * section.
     */
    private int filterMode = 0;
    /**
     * Last reported count of online friends; the callback only runs when a rebuild changes it.
     */
    private int nrOfOnlineFriends = 0;
    
    private ArrayList<Player> sortedPlayers;
    /**
     * Watcher counts indexed by game ID, zero-filled up to the highest watched game.
     */
    private ArrayList<Integer> observers = new ArrayList<Integer>();
    /**
     * Non-null while a request is pending; no new request starts until it finishes.
     */
    private PlayerListRequest ongoingRequest;
    /**
     * The list is always rebuilt from this last finished request, so mode and friend changes need
     * no new server request.
     */
    private PlayerListRequest completedRequest;
    private DataSetObserver registeredObserver;
    
	private Listener reconnectListener;
	private Listener friendListener;
	private Listener roomChangeListener;
	
    private Runnable onlineFriendCounterChanged;
    private Player me;
    
    public void setOnlineFriendCounterListener(Runnable l)
    {
    	onlineFriendCounterChanged = l;
    }
    
    /**
     * Periodic refresh; each check removes and reposts it, so only one is pending at a time.
     */
    private Runnable requestRunnable = new Runnable() {
		@Override
		public void run() {
			checkForNewPlayerList(false);
		}
	};
			
	private Listener playerListListener = new Listener() {
		@Override
		public boolean Do() {
		// Keeps listening until the request reports done, then takes over the result and returns
		// false.
		if (!ongoingRequest.isDone()) return true;
			PlayersListAdapter.this.onRequestFinished();
		return false;
		}		
	};
    
	Handler requestHandler = new Handler();
	
    public PlayersListAdapter()
    {
		Server mainServer = Main.getMainServer();

		sortedPlayers = new ArrayList<Player>();
		
		/* Retrieve players as soon as we are allowed to */
		this.reconnectListener = new Listener()
		{
			@Override
			public boolean Do() 
			{
				// Notify observer
				if (registeredObserver != null)
					registeredObserver.onChanged();
				
				// Update player list
				int error = Main.getMainServer().getErrorState();
				// Only in these error states is a forced request made, which ignores the in-game
				// pause.
				if (error == 0 || error == 2 || error == 4)
				{
					PlayersListAdapter.this.checkForNewPlayerList(true);
				}

				return true;
			}
		};
		
		roomChangeListener = new Listener()
		{
			@Override
			public boolean Do() 
			{
				PlayersListAdapter.this.checkForNewPlayerList(false);				
				return true;
			}
		};
		
		// Rebuilds from the last completed request only; no new server request is made.
		friendListener = new Listener()
		{
			@Override
			public boolean Do() {
				// When friends change, the list needs to be rebuilt
				PlayersListAdapter.this.filterAndDisplayCompletedRequest();
				return true;
			}
		};
		
		mainServer.observeError().addListener(reconnectListener);
		mainServer.observeRoomChange().addListener(roomChangeListener);
		// Runs once right away so the first list is requested without waiting for an error-state
		// change.
		reconnectListener.Do();
		mainServer.observeFriends().addListener(friendListener);
    }
	 
    @Override
    public boolean isEnabled(int pos)
    {
        // A position is a header when it equals sectionMarker[s] + s for its section s. With no
        // sections nothing is enabled, so the pseudo row cannot be clicked.
        return sectionForPosition(pos) != -1 && pos != sectionMarker.get(sectionForPosition(pos)) + sectionForPosition(pos);
    }
    
    /**
     * Player rows plus one header per section; never below 1, because an empty list shows a single
     * 'loading' or 'no players' row.
     */
    @Override
    public int getCount()
    {
    	// Get nr items, taking sections into account
    	int items = sortedPlayers.size() + sectionMarker.size();
    	
    	// Add pseudo player when list is empty!
    	if (items == 0) return 1;
    	
    	// Done
    	return items;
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
    public int getViewTypeCount()
    {
    	return 4;
    }
    
    @Override
    public int getItemViewType(int pos)
    {
    	if (isEnabled(pos))
            // Item (non-separator) 
            return 1;
        else if (sortedPlayers.isEmpty()) 
        	// Pseudo item that denotes 'loading players' or 'no players'
        	return 2;
        else
        	// Ordinary separator
			return 0;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }

	@Override
	public View getView(int position, View v, ViewGroup parent) {
        Player player;
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = v;
        
    	// This single row gets view type 2, so a recycled view here is an info row.
    	if (sortedPlayers.isEmpty())
    	{
			if (view == null)
			{
				// There are no players (connecting or error) 
				view = inflater.inflate(R.layout.listitem_info, parent, false);
			}
			TextView label = (TextView)view.findViewById(R.id.infolabel);
			
			// Show 'loading players' or 'no players, because there is an error'
			Server server = Main.getMainServer();
			// Any nonzero error state shows 'no players'.
			if (server.getErrorState() == 0)
			{
				label.setText(R.string.loading_players);
			}
			else
			{
				label.setText(R.string.no_players);
			}
			label.setTextColor(Color.rgb(128, 128, 128));
    	}
    	else
    	{
    		// What section
    		int section = sectionForPosition(position);
    		// Zero for the header, k for the k-th player of the section. Example: markers [0, 3],
    		// position 5 is in section 1: 5 - 1 - 3 = 1, giving sortedPlayers index 3 + 1 - 1 = 3.
    		int playerSectionPosition = (position - section) - sectionMarker.get(section);
    		
    		// Draw either player or separator
    		if (playerSectionPosition > 0)
    		{
    			// You see a player
	    		if (view == null)
	    		{
	    			view = inflater.inflate(R.layout.listitem_player, parent, false);
	    		}
				TextView label = (TextView)view.findViewById(R.id.playername);
				player = sortedPlayers.get(sectionMarker.get(section) + playerSectionPosition - 1);
				label.setText(player.getID());

				if (me != null && player.equalsPlayer(me))
					// Color me #3f96ff
					label.setTextColor(Color.rgb(63,150,255));
				else
					label.setTextColor(player.isAvailable() ? Color.rgb(20, 20, 20) : Color.rgb(128, 128, 128));
				
				ImageView img = (ImageView)view.findViewById(R.id.stateimage);
				TextView nrObservers = (TextView)view.findViewById(R.id.numberofobservers);
				
				int gameID = player.gamePlaying();
				if (gameID >= 0)
				{
					// Player is playing some game. Decide icon to show
					img.setImageResource(R.drawable.playing);
					img.setVisibility(View.VISIBLE);
					
					// Find number of observers
					int observers;
					observers = getNrOfObservers(gameID);
					nrObservers.setText((observers == 0) ? "" : Integer.valueOf(observers).toString());
				}
				else
				{
					nrObservers.setText("");
					if (player.isSeekingGame())
					{
						img.setImageResource(R.drawable.looking);
						img.setVisibility(View.VISIBLE);
					}
					else if (player.isAvailable() || player.isOffline())
					{
						// Hide icon
						img.setVisibility(View.INVISIBLE);						
					}
					else
					{
						// Refuses game
						img.setVisibility(View.VISIBLE);
						img.setImageResource(R.drawable.refusing);
					}
				}				
    		}
    		else
    		{
    			// Draw section header; What rank?
    			if (view == null)
    			{
    				view = inflater.inflate(R.layout.listitem_header, parent, false);
    			}
    			TextView label = (TextView)view.findViewById(R.id.sectionname);
    			// The header text comes from the first player of the section.
    			player = sortedPlayers.get(sectionMarker.get(section));
    			
    			// Set text
    			if (filterMode == 2)
    			{
    				// In friends mode markers are [0, online count], so section 0 is always the
    				// online one.
    				if (section == 0)
    				{
    					label.setText(R.string.online);
    				}
    				else
    				{
    					label.setText(R.string.offline);
    				}
    			}
    			else
    			{
    				label.setText(Player.getNameForRankSection(player.getRankSection(), false));
    			}
    		}
    	}
		
		return view;
	}

	
    public void setMode(int mode)
    {
    	// Normal view or friends view
    	if (mode == filterMode) return;
    	filterMode = mode;
    	
    	// Update player list
    	filterAndDisplayCompletedRequest();
    }
    
    public int getMode()
    {
    	return filterMode;
    }

    public void scrollToTop(ListView view)
    {
    	// No sections means only the pseudo row is shown.
    	if (sectionMarker.size() == 0) return;
    	
    	view.setSelection(0);
    }

    /**
     * Takes the first section whose getRankSection is at or below rankSection, so it relies on
     * sections coming in non-increasing rank order. A header sits at marker + section.
     */
    public void scrollToRankSection(ListView view, int rankSection)
    {
    	// Find first section with rank 'rankSection' or higher
    	for (int section = 0; section < sectionMarker.size(); section++)
    	{
    		Player p = sortedPlayers.get(sectionMarker.get(section));

    		// In friends mode section 0 holds online friends, not a rank.
    		if (section == 0 && Main.getMainServer().isMyFriend(p.getID()))
    		{
    			// Skip 'online' section if viewing for rank
    			continue;
    		}
    		
    		if (p.getRankSection() <= rankSection)
    		{
	    		view.setSelection(sectionMarker.get(section) + section);
    			return;
    		}
    	}
    }

	public void scrollToMe(ListView view) 
	{
		if (me == null) return;
		
		for (int i = 0; i < getCount(); i++)
		{
			// Identity compare: me is the same object added to sortedPlayers. When me was filtered
			// out, nothing is selected.
			if (getPlayerAtPosition(i) == me)
			{
				view.setSelection(i);
				return;
			}
		}
	}

	/* Request a new player list, unless a request is ongoing */
	private void checkForNewPlayerList(boolean bypassTime)
	{
    	// Reschedule the periodic check
    	requestHandler.removeCallbacks(requestRunnable);
    	// The 20 s poll is reposted before the early returns, so polling continues while a request
    	// is pending or while in a game.
    	requestHandler.postDelayed(requestRunnable, 20000);
    	if (ongoingRequest != null)
    	{
    		// Do not spam
    		return;
    	}
		
		Server s = Main.getMainServer();
		if (!bypassTime && s.getMyGameID() >= 0)
		{
			// Do not disturb server when in game!
			return;
		}
		
		if (bypassTime)
			ongoingRequest = Main.getMainServer().requestPlayerListNow();
		else
			ongoingRequest = Main.getMainServer().requestPlayerList();
		
		/* The request may already be done; then just use it */
		if (ongoingRequest.isDone())
			onRequestFinished();
		else
			ongoingRequest.addListener(playerListListener);
    }
    
	private void onRequestFinished()
	{	
		// Clearing ongoingRequest re-enables requests; completedRequest stays until the next one
		// finishes.
		completedRequest = ongoingRequest;
		ongoingRequest = null;
		filterAndDisplayCompletedRequest();
	}
	
	/**
	 * Returns 0 for negative or never-watched game IDs; counts are from the last rebuild.
	 */
	public int getNrOfObservers(int i)
	{
		// Find number of observers
		ArrayList<Integer> observers = this.observers;
		if (observers == null)
		{
			return 0;
		}
		if (i < 0)
		{
			return 0;
		}
		else if (observers.size() > i)
		{
			return this.observers.get(i);
		}
		else
		{
			return 0;
		}
	}

    /* Update marker to point to beginnings of all ranks in 'players' */
	private void updateRankSectionMarkers(int offset)
	{
    	// Clear current
    	sectionMarker.clear();
    	
    	// Skip if there are no players
    	if (sortedPlayers.isEmpty()) return;
    	
    	// Never compared for the first player, since i == offset always starts a section.
    	int lastSection = 12345;
    	if (offset != 0)
    	{
    		// First section starts at 0
    		sectionMarker.add(0);
    	}
    	
    	for (int i = offset; i < sortedPlayers.size(); i++)
    	{
    		Player player = sortedPlayers.get(i);
    		int rankSection = player.getRankSection();
    		if (i == offset || lastSection != rankSection)
    		{
    			sectionMarker.add(i);
    		}
    		lastSection = rankSection;
    	}
	}

	/* Set markers for an online and an offline section, then
	 * append all offline friends to sortedPlayers
	 */
	private void appendOfflineFriendsAndUpdateRankSectionMarkers()
	{
		// Each friend name is looked up among the players already in sortedPlayers.
		String[] h = Main.getMainServer().getFriends();
		ArrayList<Player> offlineFriends = new ArrayList<Player>();
		boolean found;
		for (int i = 0; i < h.length; i++)
		{
			// Check whether friend is online
			found = false;
			for(Player p : sortedPlayers)
			{
				if (p.getID().equals(h[i]))
				{
					found = true;
					break;
				}
			}
			
			// Add separately
			if (!found)
				offlineFriends.add(new Player(h[i]));
		}

		// Two sections: online friends and offline friends
		sectionMarker.clear();
		// Markers stay [0, online count] even if one side is empty, so both headers show once any
		// friend is listed.
		sectionMarker.add(0);
		sectionMarker.add(sortedPlayers.size());

		// Append
		for (Player p : offlineFriends)
		{
			sortedPlayers.add(p);
		}
	}

	public void filterAndDisplayCompletedRequest()
	{		
		/* Player list makes use of one of two things:
		 *  - filtered view: player list request + friends names
		 *  - normal view: player list request
		 *  If a player list request was not yet completed,
		 *  then completedRequest is null. We do nothing then.
		 */
		int i;
		
		// Nothing to show until the first request finishes; getView shows the pseudo row
		// meanwhile.
		if (completedRequest == null) return;

		me = null;
		sortedPlayers.clear();
		observers.clear();
		int nrOfPlayers = completedRequest.getNrOfPlayers();
		int nrOfOnlineFriends = 0;
		String myID = Main.getMainServer().getMyID();
		
		for (i = 0; i < nrOfPlayers; i++)
		{
			// Add player
			Player player = completedRequest.getPlayerAtIndex(i);
			String id = player.getID();
			// Guest IDs are dropped, but my own entry is kept even if it starts with "guest".
			if (id.equals(myID))
			{
				me = player;
				// Show me in list, whatever 
			}
			else if (id.startsWith("guest"))
			{
				// Skip guests
				continue;
			} 
			
			// Observer system
			int gameId = player.gameWatching();
			// Watchers are counted over all non-guest players before filtering, so counts do not
			// depend on the mode.
			if (gameId >= 0)
			{
				while (gameId >= observers.size())
				{
					observers.add(0);
				}
				observers.set(gameId, observers.get(gameId) + 1);
			}
			
			boolean isFriend = Main.getMainServer().isMyFriend(id);
			if (isFriend)
			{
				// Online friends are counted in every mode, not only in friends mode.
				nrOfOnlineFriends++;
			}
			
			// All players, only available players, or only friends
			if ((filterMode == 0)
				|| (filterMode == 1 && player.isAvailable())
				|| (filterMode == 2 && isFriend))
			{
				sortedPlayers.add(player);
			}
		}

		// Sort!
		Collections.sort(sortedPlayers);

    	// Append offline friends
    	if (filterMode == 2)
    	{
    		appendOfflineFriendsAndUpdateRankSectionMarkers();
    	}
    	else
    	{
			// A header starts at every rank change between neighbours, so one rank forms one
			// section only if the Player ordering keeps it together.
			updateRankSectionMarkers(0);
    	}
    	
    	// Compares the field with the local count so the callback runs only on a change.
    	if (this.nrOfOnlineFriends != nrOfOnlineFriends)
    	{
    		this.nrOfOnlineFriends = nrOfOnlineFriends;
    		if (onlineFriendCounterChanged != null) 
        		onlineFriendCounterChanged.run();
    	}
    	
    	// Report
		if (registeredObserver != null)
			registeredObserver.onChanged();
	}

	public int getNumberOfOnlineFriends()
	{
		// In friends mode markers are [0, online count], so marker 1 is the count.
		if (sectionMarker.size() == 0 || sortedPlayers.isEmpty()) return 0;
	
		// If players are shown, they are sorted so that friends are at the first
		// section
		if (!Main.getMainServer().isMyFriend(sortedPlayers.get(0).getID())) return 0;
		if (sectionMarker.size() == 1) return sortedPlayers.size();
		
		// If offline friends are found, the markers contain the beginning of that section
		return sectionMarker.get(1);
	}

	/**
	 * Section i runs from its header at sectionMarker[i] + i up to the next header at
	 * sectionMarker[i + 1] + i + 1. Returns -1 with no sections or a negative position; positions
	 * past the end fall into the last section.
	 */
	private int sectionForPosition(int position)
    {
		if (sectionMarker.isEmpty()) return -1;
		if (position < 0) return -1;
		
        for (int i = 0; i < sectionMarker.size() - 1; i++)
        {
            if (position < (sectionMarker.get(i + 1) + i + 1)) return i;
        }
        return sectionMarker.size() - 1;
    }
    
    /**
     * Searches only the shown list, so players hidden by the mode are not found.
     */
    public Player findPlayer(String name)
    {
		Iterator<Player> i = sortedPlayers.iterator();
		while (i.hasNext())
		{
			Player player = i.next();
			if (player.getID().equals(name))
				return player;
		}
		return null;
    }

    public Player getPlayerAtPosition(int i)
    {
    	int p = i - sectionForPosition(i) - 1;
    	if (p < 0) return null;
		return sortedPlayers.get(p);
    }

	@Override
	public boolean isEmpty() {
		// getCount is at least 1, so this is always false.
		return getCount() == 0;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Only one observer is kept; registering again replaces it, and unregistering clears it
		// whatever is passed.
		registeredObserver = observer;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		registeredObserver = null;
	}

	public Player getMe() {
		return me;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	@Override
    protected void finalize() throws Throwable
    {
		// Detaches everything the constructor and the requests registered with the server and the
		// handler.
		Server server = Main.getMainServer();
		server.observeError().removeListener(reconnectListener);
		server.observeRoomChange().removeListener(roomChangeListener);
		server.observeFriends().removeListener(friendListener);
		requestHandler.removeCallbacks(requestRunnable);
		if (ongoingRequest != null)
			ongoingRequest.removeListener(playerListListener);
		super.finalize();
    }
}
