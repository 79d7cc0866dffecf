/*
 * Shows one invitation: a settings list from InvitationAdapter, a label saying who sent it, a
 * footer, and accept and decline buttons. Both buttons pass the invitation's native pointer to the
 * main server and then close the activity. The handicap row appears only for open or nmatch
 * invitations; when it is hidden, the footer shows the old-client message.
 */
package be.teltadex.tetsuki;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class InvitationDetailsFragment extends Fragment
{
	private Invitation invitation;

	public InvitationDetailsFragment(Invitation invitation)
	{
		this.invitation = invitation;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		boolean showHandicap = invitation.isOpen() || invitation.isUsingNMatch();

		View rootView = inflater.inflate(R.layout.invitationdetails, container, false);

		ListView detailsList = (ListView)rootView.findViewById(R.id.list);
		detailsList.setAdapter(new InvitationAdapter(invitation.getGameSettings(), showHandicap, getActivity()));
		detailsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// without the handicap row, the rows after the first one shift up by one
				int row = ( !invitation.isOpen() && !invitation.isUsingNMatch() ) ? position + 1 : position;
				if ( row == 2 )
					invitation.isOpen();
			}
		});

		TextView labelView  = (TextView)rootView.findViewById(R.id.infolabel);
		TextView footerView = (TextView)rootView.findViewById(R.id.footer);
		if ( !showHandicap )
			footerView.setText(R.string.old_client_message);
		else
			footerView.setText("");

		if ( invitation.isOpen() )
			labelView.setText(R.string.you_sent_open_invitation);
		else
		if ( invitation.isSentByMe() )
			labelView.setText(R.string.you_sent);
		else
			labelView.setText(R.string.sent_to_you);

		Button acceptButton  = (Button)rootView.findViewById(R.id.acceptbutton);
		Button declineButton = (Button)rootView.findViewById(R.id.declinebutton);
		// MULTIPLY tints the buttons' existing backgrounds green and red while keeping their
		// shading.
		acceptButton.getBackground().setColorFilter(0xFF33BB33, PorterDuff.Mode.MULTIPLY);
		declineButton.getBackground().setColorFilter(0xFFBB3333, PorterDuff.Mode.MULTIPLY);

		// For invitations sent by this user or open ones, accept is removed from the layout and
		// decline is relabelled delete, though it still calls declineInvitation.
		if ( invitation.isSentByMe() || invitation.isOpen() )
		{
			declineButton.setText(R.string.delete);
			acceptButton.setVisibility(View.GONE);
		}
		else
		{
			declineButton.setText(R.string.decline);
		}

		acceptButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Main.getMainServer().acceptInvitation(invitation.nativePointer); 
				// The activity closes right after the call returns; no result is awaited here.
				getActivity().finish();
		    }
		});
		declineButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Main.getMainServer().declineInvitation(invitation.nativePointer);
				getActivity().finish();
		    }
		});

		return rootView;
	}
}
