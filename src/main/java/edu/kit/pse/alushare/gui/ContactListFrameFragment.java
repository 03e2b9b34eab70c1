package edu.kit.pse.alushare.gui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import edu.kit.pse.alushare.R;

/**
 * Provides the GUI for framing the list of all contacts for selection.
 * 
 */
public class ContactListFrameFragment extends Fragment implements
		ReturnTargetFragmentInterface {

	private Button addButton;
	
	/**
	 * @return the new created ContactListFrameFragment object
	 */
	public static ContactListFrameFragment newInstance() {
		ContactListFrameFragment fragment = new ContactListFrameFragment();
		return fragment;
	}

	/**
	 * Changes the ActionBar title, inflates the layout, creates a new instance
	 * of ContactListFragment and defines and activates the onClickListener of
	 * the add button.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.getActivity().getActionBar().setTitle(R.string.contacts);
		View view = inflater.inflate(R.layout.contact_list_frame_fragment,
				container, false);
		Fragment newFragment = ContactListFragment.newInstance();
		// The list is put into the frame through this fragment's child fragment manager, so it
		// leaves with it, tagged with its class name. Each time this view is created, the list in
		// the frame is replaced.
		this.getChildFragmentManager()
				.beginTransaction()
				.replace(R.id.contact_list_content_frame, newFragment,
						newFragment.getClass().getName()).commit();

		this.addButton = (Button) view.findViewById(R.id.add_contact_button);
		// Passing null opens the form in create mode.
		this.addButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				((MainActivity) getActivity())
				.switchFragment(ContactFormFragment.newInstance(null));
			}
		});

		return view;
	}

	@Override
	public Fragment getReturnTargetFragment() {
		// Going back from the contacts screen leads to the chat list.
		return ChatlistFragment.newInstance();
	}

}
