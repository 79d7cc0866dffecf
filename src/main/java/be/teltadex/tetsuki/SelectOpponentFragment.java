/*
 * Shows a player list with a rank index to pick either someone to chat with or an opponent to
 * invite. The mode is set when the fragment is constructed. Picking a player in chat mode closes
 * the activity and opens a conversation. In invite mode the list is swapped for a progress
 * indicator while the player's details are requested, and once they arrive this activity closes
 * and an invitation fragment opens for that opponent. The "me" button and onResume scroll the list
 * to the user's own entry.
 */
package be.teltadex.tetsuki;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class SelectOpponentFragment extends Fragment {
	PlayersListAdapter adapter;
	PlayerDetailsRequest detailsRequest;
	/**
	 * Returns true while the details request is still pending. Once it is done, it closes this
	 * activity, opens the invitation for the loaded opponent and returns false.
	 */
	Listener detailsListener = new Listener() {
		@Override
		public boolean Do() {
			if (!detailsRequest.isDone())
				return true;

			getActivity().finish();

			Player opponent = detailsRequest.getResult();
			DialogFragmentActivity.startActivityWithFragment(
					new NewInvitationFragment(adapter.getMe(), opponent,
							opponent.supportsNMatch()), getActivity());

			return false;
		}
	};

	public SelectOpponentFragment(boolean starter) {
		adapter = new PlayersListAdapter();
		// Mode 0 selects a player to talk to, mode 1 an opponent to invite
		adapter.setMode(starter ? 0 : 1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.selectopponentlayout, container,
				false);

		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(adapter.getMode() == 0 ? R.string.select_player
				: R.string.select_opponent);

		RankIndexView index = (RankIndexView) view.findViewById(R.id.index);
		ListView list = (ListView) view.findViewById(R.id.list);
		// The rank index view is bound to the list before the adapter is attached.
		index.initForList(list);

		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				Player player = adapter.getPlayerAtPosition((int) position);
				if (player.getID().equals(Main.getMainServer().getMyID()))
					// Tapping myself results in nothing happening.
					return;

				if (adapter.getMode() == 0) {
					// Chat mode closes this picker first, then opens the conversation with the
					// tapped player.
					getActivity().finish();
					Main.getDispatcher().goConversation(player.getID());
				} else {
					// Show activity indicator
					getView().findViewById(R.id.listparent).setVisibility(
							View.GONE);
					getView().findViewById(R.id.me_button).setVisibility(
							View.GONE);
					getView().findViewById(R.id.activityindicator)
							.setVisibility(View.VISIBLE);

					// The request is kept in a field so that detailsListener can read its result.
					detailsRequest = Main.getMainServer().requestPlayerDetails(
							player);
					// A request that has already finished is handled at once instead of waiting
					// for a notification.
					if (detailsRequest.isDone())
						detailsListener.Do();
					else
						detailsRequest.addListener(detailsListener);
				}
			}
		});

		{
			Button button = (Button) view.findViewById(R.id.me_button);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					scrollToMe();
				}
			});

		}

		return view;
	}

	private void scrollToMe() {
		ListView list = (ListView) getView().findViewById(R.id.list);
		adapter.scrollToMe(list);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each time the screen resumes, the list is scrolled back to the user's own entry.
		scrollToMe();
	}
}
