package edu.kit.pse.alushare.gui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import edu.kit.pse.alushare.R;

/**
 * Shows information about the messenger and about Tor.
 * 
 */
public class InformationFragment extends Fragment implements
		ReturnTargetFragmentInterface {

	/**
	 * @return the new created InformationFragment object
	 */
	public static InformationFragment newInstance() {
		InformationFragment fragment = new InformationFragment();
		return fragment;
	}

	/**
	 * Changes the ActionBar title and inflates the layout, which holds the
	 * texts and the Tor logo.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.getActivity().getActionBar().setTitle(R.string.informations);
		View view = inflater.inflate(R.layout.information_fragment, container,
				false);
		return view;
	}

	@Override
	public Fragment getReturnTargetFragment() {
		// Going back from the information screen leads to the chat list.
		return ChatlistFragment.newInstance();
	}
}
