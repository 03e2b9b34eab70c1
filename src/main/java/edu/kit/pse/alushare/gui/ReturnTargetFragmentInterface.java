package edu.kit.pse.alushare.gui;

import android.app.Fragment;

/**
 * Used to simplify navigation in the GUI. Fragments that may result from
 * different places in the navigation could implement this interface to be sure
 * that the user returns to the correct place even if orientation is changed.
 * 
 * 
 */

public interface ReturnTargetFragmentInterface {
	/**
	 * Returns a new instance of the fragment which is directly above the
	 * implementing fragment.
	 * 
	 * @return return target fragment
	 */
	public Fragment getReturnTargetFragment();

}
