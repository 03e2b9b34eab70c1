/*
 * Lists the stored groups sorted by name, each row showing the name and note cut to a length
 * chosen from the screen width. A tap, or the open item in the context menu, marks the group's
 * messages as read and opens its chat. The long-press menu also offers editing to the group admin
 * and deletion to everyone. Deleting removes the group locally, then the admin sends a delete
 * message and any other member sends a leave message to the remaining members. The list is rebuilt
 * after any menu action.
 */
package edu.kit.pse.alushare.gui;

import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import edu.kit.pse.alushare.R;
import edu.kit.pse.alushare.control.Group;
import edu.kit.pse.alushare.control.message.GroupDeleteMessage;
import edu.kit.pse.alushare.control.message.GroupLeaveMessage;
import edu.kit.pse.alushare.dataManagement.DatabaseController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * This list contains all currently available groups.
 *
 */
public class GroupListFragment extends ListFragment {
	private DatabaseController dbController;
	/**
	 * Reloaded and sorted by updateList; positions in the list view index into it.
	 */
	private List<Group> groupList = new ArrayList<Group>();
	/**
	 * Display strings [name, note] for each group, built in the same order as groupList.
	 */
	private List<String[]> linkedGroupList = new LinkedList<String[]>();
	/**
	 * Also set by a plain tap; read by openChat and by the context menu actions.
	 */
	private Group currentGroup; // represents the group chosen by LongTab

	/**
	 * Creates a new GroupListFragment
	 * 
	 * @return a new instance of GroupListFragment
	 */
	public static GroupListFragment newInstance() {
		GroupListFragment fragment = new GroupListFragment();
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Long presses on list rows then open the menu built in onCreateContextMenu.
		registerForContextMenu(getListView());
		super.onActivityCreated(savedInstanceState);
		getActivity().getActionBar().setTitle(R.string.groups);
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

		// dbController must be set before the first updateList, which loads from it.
		this.dbController = (((MainActivity) getActivity()).dbController);
		updateList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().getActionBar().setTitle(R.string.groups);
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// An empty group store shows a different background image than a non-empty one; the image
		// is chosen once, when the view is built.
		if (((MainActivity) getActivity()).dbController.loadGroups().isEmpty()) {
			view.setBackground(getResources().getDrawable(R.drawable.no_groups_yet));
		} else {
			view.setBackground(getResources().getDrawable(R.drawable.background_onion));
		}
		return view;
	}

	@Override
	public void onStart() {
		// The list is refreshed on start and on resume, so groups saved or deleted on other
		// screens appear on return.
		updateList();
		super.onStart();
	}

	@Override
	public void onResume() {
		updateList();
		super.onResume();
	}

	/**
	 * Rebuilds groupList and the display rows, then sets a new adapter.
	 */
	private void updateList() {
		groupList.clear();
		groupList = dbController.loadGroups();
		Collections.sort(groupList, new Comparator<Group>() {
			public int compare(Group c1, Group c2) {
				int compareValue = c1.getName().toLowerCase().compareTo(c2.getName().toLowerCase());
				return compareValue;
			}
		});

		// This is the maximum number of characters kept from a name or note before the text is cut
		// and "..." appended; with a limit of 20, a 25-character name shows its first 20
		// characters plus "...".
		int maxLength = getScreenWidth();

		linkedGroupList.clear();
		for (int i = 0; i < groupList.size(); i++) {
			String name = groupList.get(i).getName();
			String note = groupList.get(i).getNote();

			if (name.length() > maxLength) {
				name = name.substring(0, maxLength);
				name += "...";
			}
			if (note.length() > maxLength) {
				note = note.substring(0, maxLength);
				note += "...";
			}

			linkedGroupList.add(new String[] { name, note });
		}

		// Uses the two-line platform row, filling text1 with the name and text2 with the note at
		// the same position.
		setListAdapter(new ArrayAdapter<String[]>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, linkedGroupList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				String[] entry = linkedGroupList.get(position);
				TextView name = (TextView) view.findViewById(android.R.id.text1);
				TextView note = (TextView) view.findViewById(android.R.id.text2);
				name.setText(entry[0]);
				note.setText(entry[1]);
				return view;
			}
		});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		currentGroup = groupList.get(position);
		openChat();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int itemID = info.position;
		// The group under the long press is remembered for onContextItemSelected.
		currentGroup = groupList.get(itemID);
		menu.setHeaderTitle(currentGroup.getName());
		menu.add(R.string.openContext);
		// Only the group's admin is offered the edit entry.
		if (currentGroup.getAdminId().equals(((MainActivity) getActivity()).getOwnIdentifier())) {
			menu.add(R.string.editContextGroup);
		}
		menu.add(R.string.deleteContextGroup);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		String itemTitle = (String) item.getTitle();
		if (currentGroup != null) {
			// Menu items carry no ids, so the action is picked by comparing the title with the
			// same string resources used to add the items.
			if (itemTitle.equals(getString(R.string.openContext))) {
				openChat();
			}
			if (itemTitle.equals(getString(R.string.editContextGroup))) {
				((MainActivity) getActivity()).switchFragment(GroupFormFragment.newInstance(currentGroup));
			}
			if (itemTitle.equals(getString(R.string.deleteContextGroup))) {
				String ownID = ((MainActivity) getActivity()).getOwnIdentifier();

				// notify all other of the group that the chosen group has been
				// deleted
				if (ownID.equals(currentGroup.getAdminId())) {
					// The group is deleted locally first; the message then goes to all other
					// members in the stored list.
					dbController.deleteGroup(currentGroup);
					List<String> deleteList = new ArrayList<String>();
					deleteList.addAll(currentGroup.getIdList());
					deleteList.remove(ownID);
					Date date = new Date();
					GroupDeleteMessage deleteMessage = new GroupDeleteMessage(ownID, deleteList, currentGroup.getId(), date, currentGroup);
					((MainActivity) getActivity()).send(deleteMessage);
				} else {
					// A non-admin only leaves: the group is removed locally and the other members
					// get a leave message.
					dbController.deleteGroup(currentGroup);

					List<String> leaveList = new ArrayList<String>();
					leaveList.addAll(currentGroup.getIdList());
					leaveList.remove(ownID);
					Date date = new Date();
					GroupLeaveMessage leaveMessage = new GroupLeaveMessage(ownID, leaveList, currentGroup.getId(), date, currentGroup);
					((MainActivity) getActivity()).send(leaveMessage);
				}
			}
		}
		// Rebuilt after any menu choice, so a deleted group disappears at once.
		updateList();

		return super.onContextItemSelected(item);
	}

	private void openChat() {
		// All of the group's messages are marked read before the chat is shown.
		dbController.setAllMessagesToRead(currentGroup.getId());
		((MainActivity) getActivity()).switchFragment(ChatFragment.newInstance(currentGroup));
	}

	/**
	 * Returns a character limit, not a width: 20 up to 320 dp, 30 above 320 dp and 150 above 550
	 * dp.
	 */
	private int getScreenWidth() {
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		int widthPixels = outMetrics.widthPixels;
		float scaleFactor = outMetrics.density;
		// Pixels divided by density give dp; for example, 1080 px at density 3.0 is 360 dp, so the
		// limit is 30.
		float widthDp = widthPixels / scaleFactor;
		int maxLength = 20;
		if (widthDp > 320) {
			maxLength = 30;
		}
		if (widthDp > 550) {
			maxLength = 150;
		}
		return maxLength;
	}
}
