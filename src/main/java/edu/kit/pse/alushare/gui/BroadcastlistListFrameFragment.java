package edu.kit.pse.alushare.gui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import edu.kit.pse.alushare.R;

/**
 * fragment which includes a list of broadcastlists and a button to create a new
 * broadcastlist
 **/
public class BroadcastlistListFrameFragment extends Fragment implements ReturnTargetFragmentInterface{

    private Button addButton;

    /**
     * Creates a new instance of this fragment.
     *
     * @return the created fragment
     */
    public static BroadcastlistListFrameFragment newInstance() {
        return new BroadcastlistListFrameFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().getActionBar().setTitle(R.string.broadcastlists);
        View view = inflater.inflate(R.layout.broadcastlist_list_frame_fragment, container, false);
        Fragment fragment = BroadcastlistListFragment.newInstance();
        // Puts a fresh list fragment into the frame on every view creation, tagged with its class
        // name. This uses this fragment's child fragment manager, so the list leaves with it.
        getChildFragmentManager().beginTransaction().replace(R.id.broadcastlist_list_content_frame, fragment, fragment.getClass().getName()).commit();

        addButton = (Button) view.findViewById(R.id.add_broadcastlist_button);
        addButton.setOnClickListener(new View.OnClickListener() {

            // Passing null opens the form in create mode.
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).switchFragment(BroadcastlistFormFragment.newInstance(null));
            }

        });

        return view;
    }

    /**
     * Back navigation from here goes to the chat list.
     */
    @Override
    public Fragment getReturnTargetFragment() {
        return ChatlistFragment.newInstance();
    }

}
