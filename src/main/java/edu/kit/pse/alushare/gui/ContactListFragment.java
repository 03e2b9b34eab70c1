package edu.kit.pse.alushare.gui;

import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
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
import edu.kit.pse.alushare.control.Contact;
import edu.kit.pse.alushare.dataManagement.DatabaseController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Provides the GUI for displaying and selecting a contact. An
 * alphabetically sorted list of all contacts is displayed as a
 * listview.
 * 
 */
public class ContactListFragment extends ListFragment {
	/**
	 * Positions in this list match linkedContactList and the adapter rows, so click and
	 * context-menu positions index directly into it.
	 */
	private List<Contact> contactList = new ArrayList<Contact>();
	private List<String[]> linkedContactList = new LinkedList<String[]>();
	private Contact currentContact;
	private DatabaseController dbController;

	
	/**
	 * @return the new created ContactListFragment object
	 */
	public static ContactListFragment newInstance() {
		ContactListFragment fragment = new ContactListFragment();
		return fragment;
	}

	/**
	 * Sets up a context menu and hides the soft keyboard. Initializes the 
	 *  dbController.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		registerForContextMenu(getListView());
		super.onActivityCreated(savedInstanceState);
		InputMethodManager imm = (InputMethodManager) this.getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);
		// updateList needs dbController. onStart and onResume run after this point, so they can
		// rely on it.
		this.dbController = ((MainActivity) this.getActivity()).dbController;
		updateList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// The background is chosen once, when the view is created, from whether any contacts exist
		// at that moment.
		if (((MainActivity) getActivity()).dbController.loadContacts()
				.isEmpty()) {
			view.setBackground(getResources().getDrawable(
					R.drawable.no_contacts_yet));
		} else {
			view.setBackground(getResources().getDrawable(
					R.drawable.background_onion));
		}
		return view;
	}

	/**
	 * Updates the list.
	 */
	@Override
	public void onStart() {
		updateList();
		super.onStart();
	}

	/**
	 * Updates the list.
	 */
	@Override
	public void onResume() {
		updateList();
		super.onResume();
	}

	/**
	 * Creates an alphabetically sorted list of all contacts. Shortens the
	 * contact names and notes to a maximum length that depends on the
	 * screen width.
	 */
	@SuppressWarnings("unchecked")
	private void updateList() {
		// get contacts from the dbController & sort them alphabetically
		contactList.clear();
		contactList = this.dbController.loadContacts();
		// Names are compared case-insensitively. Collections.sort is stable, so names that differ
		// only in case keep their load order.
		Collections.sort(contactList, new Comparator<Contact>() {
			@Override
			public int compare(Contact c1, Contact c2) {
				// compare the contact names by converting them to lower case
				return c1.getName().toLowerCase()
						.compareTo(c2.getName().toLowerCase());
			}
		});
		// fill list in 2-textview format only with 2 lines of content
		int maxLength = getScreenWidth();
		this.linkedContactList.clear();
		for (int i = 0; i < this.contactList.size(); i++) {
			String nameString = this.contactList.get(i).getName();
			String noteString = this.contactList.get(i).getNote();
			// Text is cut to maxLength and "..." is appended. For example, with maxLength 20 a
			// 25-character name becomes 20 characters plus "...", which is 23 in total.
			if (nameString.length() > maxLength) {
				nameString = nameString.substring(0, maxLength);
				nameString += "...";
			}
			if (noteString.length() > maxLength) {
				noteString = noteString.substring(0, maxLength);
				noteString += "...";
			}
			this.linkedContactList.add(new String[] { nameString, noteString });
		}
		// getView is overridden because ArrayAdapter would only write entry.toString() into text1.
		// This fills both lines.
		ArrayAdapter<String[]> adapter = new ArrayAdapter<String[]>(
				getActivity(), android.R.layout.simple_list_item_2,
				android.R.id.text1, this.linkedContactList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				String[] entry = linkedContactList.get(position);

				TextView text1 = (TextView) v.findViewById(android.R.id.text1);
				TextView text2 = (TextView) v.findViewById(android.R.id.text2);

				text1.setText(entry[0]);
				text2.setText(entry[1]);
				return v;
			}
		};
		setListAdapter(adapter);
	}

	/**
	 * Saves the selected contact and opens its chat by calling openChat().
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		currentContact = contactList.get(position);
		openChat();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int itemID = info.position;
		// The selected contact is kept here so that onContextItemSelected knows which contact the
		// chosen item applies to.
		currentContact = contactList.get(itemID);
		menu.setHeaderTitle(currentContact.getName());
		menu.add(R.string.openContext);
		menu.add(R.string.editContext);
		menu.add(R.string.deleteContext);
		menu.add(R.string.contactShowQRCode);
	}

	/**
	 * Performs the action of the selected context menu item for the selected
	 * contact and updates the list.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items are added without IDs, so they are matched by their title text.
		final String itemTitle = (String) item.getTitle();
		if (currentContact != null) {
			if (itemTitle.equals(getString(R.string.openContext))) {
				openChat();
			}
			if (itemTitle.equals(getString(R.string.editContext))) {
				((MainActivity) getActivity())
						.switchFragment(ContactFormFragment
								.newInstance(currentContact));
			}
			if (itemTitle.equals(getString(R.string.deleteContext))
					&& (currentContact != null)) {
				dbController.deleteContact(currentContact);
			}
			if (itemTitle.equals(getString(R.string.contactShowQRCode))) {
				((MainActivity) getActivity())
						.switchFragment(QRCodeFragment
								.newInstance(currentContact.getId()));
			}
		}
		// The list is rebuilt after every item, so a deletion shows up at once.
		updateList();
		return super.onContextItemSelected(item);
	}

	private void openChat() {
		// All of the contact's messages are marked read before its chat is opened.
		this.dbController.setAllMessagesToRead(currentContact.getId());
		((MainActivity) getActivity()).switchFragment(ChatFragment
				.newInstance(currentContact));
	}

	/**
	 * Returns the maximum length of the strings to be displayed in the
	 * contactlistfragment depending on the screen width. Used only for the
	 * contactlistfragment.
	 */
	private int getScreenWidth() {
		WindowManager wm = (WindowManager) this.getActivity()
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;
		// The width is measured in dp. Widths over 320 dp give 30 characters, over 550 dp give
		// 150, and anything else gives 20. For example, 1080 px at density 3.0 is 360 dp, which
		// gives 30. Exactly 320 dp gives 20.
		float widthDp = widthPixels / density;
		int numberchars = 20;
		if (widthDp > 320) {
			numberchars = 30;
		}
		if (widthDp > 550) {
			numberchars = 150;
		}
		return numberchars;
	}

}
