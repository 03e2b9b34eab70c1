package edu.kit.pse.alushare.gui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import edu.kit.pse.alushare.R;

/**
 * Creates a Fragment to show the GroupListFragment and in addition to that a
 * button to create a new group.
 * 
 *
 */
public class GroupListFrameFragment extends Fragment implements ReturnTargetFragmentInterface {
	private Button addButton;

	/**
	 * Creates a new GroupListFrameFragment
	 * 
	 * @return a new instance of GroupListFrameFragment
	 */
	public static GroupListFrameFragment newInstance() {
		GroupListFrameFragment fragment = new GroupListFrameFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().getActionBar().setTitle(R.string.groups);
		View view = inflater.inflate(R.layout.group_list_frame_fragment, container, false);

		// Each view creation replaces the frame's content with a new list, tagged with its class
		// name, in this fragment's child fragment manager, so the list leaves with it.
		Fragment fragment = GroupListFragment.newInstance();
		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction bt = fragmentManager.beginTransaction();
		bt.replace(R.id.group_list_content_frame, fragment, fragment.getClass().getName());
		bt.commit();

		addButton = (Button) view.findViewById(R.id.add_group_button);
		addButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).switchFragment(GroupFormFragment.newInstance(null));
			}
		});

		return view;
	}

	@Override
	public Fragment getReturnTargetFragment() {
		// Back from the group list leads to the chat list.
		return ChatlistFragment.newInstance();
	}
}
