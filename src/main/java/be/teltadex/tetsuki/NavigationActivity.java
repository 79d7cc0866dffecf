/*
 * Activity that shows fragments in a container: pushFragment replaces the current one, unwind pops
 * every back-stack entry at once, and getNavigationDepth counts those entries.
 */
package be.teltadex.tetsuki;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

// activity that supports navigating in/out of fragments

public class NavigationActivity extends TetsukiActivity
{
  public void pushFragment(Fragment fragment, int layoutId, boolean animate)
  {
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    ft.replace(layoutId, fragment);
    
    // A push with animate false records no entry, so back and unwind cannot undo it.
    if (animate)
      ft.addToBackStack(null);
    
    ft.commit();
  } 
  
  public void unwind()
  {
    FragmentManager mgr = getSupportFragmentManager();
    while (mgr.popBackStackImmediate());
  }
  
  public int getNavigationDepth()
  {
    return getSupportFragmentManager().getBackStackEntryCount();
  }
}
