package be.teltadex.tetsuki;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class ListDetailsFragment extends Fragment
{
	private Fragment detailsFragment = null;
	/**
	 * Created once and reused across view recreation.
	 */
	public ListWithIndexFragment listFragment = new ListWithIndexFragment();

	/**
	 * Subclasses supply the title. The default is empty.
	 */
	public String getTitle(Context context)
	{
		return "";
	}

	public void setDetailsFragment(Fragment detailsFragment)
	{
		// Setting the same fragment again is a no-op, avoiding a pop and re-add.
		if (this.getDetailsFragment() == detailsFragment) return;

		// Pops the previous details transaction, so the back stack holds at most one details
		// entry. Passing null just clears the details.
		getChildFragmentManager().popBackStackImmediate();

		this.detailsFragment = detailsFragment;

		if (detailsFragment == null) return;

		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		// Slide animations only on phones, where details replace the list in the same host. On
		// tablets, details go into the right pane.
		if ( !Main.isTablet() )
			transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
		transaction.replace(Main.isTablet()?R.id.rightfragmenthost:R.id.fragmenthost, detailsFragment, "DetailsFragment");
		// The back stack entry lets back return from the details to the list.
		transaction.addToBackStack("Set Details");
		transaction.commit();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = null;

		if (Main.isTablet())
			rootView = inflater.inflate(R.layout.splitfragmentlayout, container, false);
		else
			rootView = inflater.inflate(R.layout.onefragmentlayout, container, false);

		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		// Not added to the back stack, so popping only ever removes details.
		transaction.replace(Main.isTablet()?R.id.leftfragmenthost:R.id.fragmenthost, listFragment);
		transaction.commit();

		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The title bar is shared, so the title is set again on each resume.
		TextView title = (TextView)Main.getDispatcher().getTitleBar().findViewById(R.id.main_title);
		title.setText(getTitle(getActivity()));
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Called for its side effect of dropping a details reference whose back stack entry is
		// gone.
		getDetailsFragment();
	}

	public Fragment getDetailsFragment()
	{
		// When going back on a phone, pressing the back 
		// button in the action bar, getDetailsFragment() will still return the previous
		// fragment instead of null because the getChildFragmentManager() will still give
		// the stack before the backpress started.
		//
		// To avoid this, check that the getChildFragmentManager().getBackStackEntryCount() == 0
		// and then return null

		if ( getChildFragmentManager().getBackStackEntryCount() == 0 )
			detailsFragment = null;
		
		return detailsFragment;
	}
}
