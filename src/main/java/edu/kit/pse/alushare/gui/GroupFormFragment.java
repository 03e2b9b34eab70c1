/*
 * Shows a form that creates a group or edits an existing one. It loads all contacts, sorts them by
 * name and shows each in a checkable row whose state is kept in a boolean array indexed like the
 * sorted contact list. When a Group is passed in, its name, note and members prefill the form.
 * Pressing save checks the name and the member count, stores the group through the database
 * controller, and sends invite, edit or delete messages through the activity before returning to
 * the group list.
 */
package edu.kit.pse.alushare.gui;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import edu.kit.pse.alushare.R;
import edu.kit.pse.alushare.control.Contact;
import edu.kit.pse.alushare.control.Group;
import edu.kit.pse.alushare.control.message.GroupDeleteMessage;
import edu.kit.pse.alushare.control.message.GroupEditedMessage;
import edu.kit.pse.alushare.control.message.GroupInviteMessage;
import edu.kit.pse.alushare.dataManagement.DatabaseController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The form used to create groups.
 *
 */
public class GroupFormFragment extends Fragment implements ReturnTargetFragmentInterface {

	private EditText groupnameTextfield;
	private EditText groupnoteTextfield;
	private DatabaseController dbController;
	private ListView listView;
	private ImageButton saveEditButton;
	private Group currentGroup;
	/**
	 * Sorted in onCreateView; its indexes match those of contacts and selected.
	 */
	private List<Contact> contactList;
	/**
	 * selected[i] tells whether contactList.get(i) is ticked; it is sized after the contacts load
	 * and updated by the row checkboxes.
	 */
	private boolean[] selected = null;
	/**
	 * Name and note of each sorted contact, in the same order, used as the adapter's data.
	 */
	private ArrayList<HashMap<String, Object>> contacts;


	/**
	 * Creates a new instance of group form fragment with the group that is to be
	 * edited.
	 * 
	 * @param group
	 * @return a new instance of GroupFormFragment
	 */
	public static GroupFormFragment newInstance(Group group) {
		// The group travels as a serializable argument so onCreateView can read it back; null
		// means a new group is to be created.
		GroupFormFragment fragment = new GroupFormFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("currentGroup", group);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivity().getActionBar().setTitle(R.string.create_a_group);
		View view = inflater.inflate(R.layout.fragment_groupform, container, false);

		this.dbController = (((MainActivity) getActivity()).dbController);
		// Null when the form was opened to create a group, which selects the create branch on
		// save.
		this.currentGroup = (Group) getArguments().getSerializable("currentGroup");
		contactList = dbController.loadContacts();
		contacts = new ArrayList<HashMap<String, Object>>();
		groupnameTextfield = (EditText) view.findViewById(R.id.groupNameField);
		groupnoteTextfield = (EditText) view.findViewById(R.id.groupNoteField);
		groupnameTextfield.setFocusableInTouchMode(true);
		groupnameTextfield.requestFocus();
		InputMethodManager lManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		lManager.showSoftInput(groupnameTextfield, 0);

		listView = (ListView) view.findViewById(R.id.checkableContactList);
		saveEditButton = (ImageButton) view.findViewById(R.id.groupform_save_edit_button);

		// Orders contacts by name, ignoring case; selected and contacts are built after this sort,
		// so their indexes follow the sorted order.
		Collections.sort(contactList, new Comparator<Contact>() {
			public int compare(Contact c1, Contact c2) {
				int compareValue = c1.getName().toLowerCase().compareTo(c2.getName().toLowerCase());
				return compareValue;
			}
		});

		for (int i = 0; i < contactList.size(); i++) {
			HashMap<String, Object> hashMap = new HashMap<String, Object>();
			hashMap.put("name", contactList.get(i).getName());
			hashMap.put("note", contactList.get(i).getNote());
			contacts.add(hashMap);
		}

		// All entries start false, so a new group begins with no contact ticked.
		selected = new boolean[contactList.size()];

		if (currentGroup != null) {
			groupnameTextfield.setText(currentGroup.getName());
			groupnoteTextfield.setText(currentGroup.getNote());

			// Selected all checkboxes of Contacts that are in this group
			for (int i = 0; i < contactList.size(); i++) {
				// A contact is ticked when its id is in the stored member list of the group being
				// edited.
				if (currentGroup.getIdList().contains(contactList.get(i).getId())) {
					selected[i] = true;
				}
			}

		}

		CustomAdapter adapter = new CustomAdapter(getActivity(), contacts);
		listView.setAdapter(adapter);

		saveEditButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// A name made only of whitespace counts as empty and shows a warning instead of
				// saving.
				if (!groupnameTextfield.getText().toString().trim().equals("")) {
					// generates the list of the members
					List<String> idList = new ArrayList<String>();
					for (int i = 0; i < selected.length; i++) {
						if (selected[i]) {
							idList.add(contactList.get(i).getId());
						}
					}

					// At least two contacts must be ticked; the own identifier is added only after
					// this check, so one ticked contact plus self is rejected.
					if (idList.size() > 1) {
						String myIdentifier = ((MainActivity) getActivity()).getOwnIdentifier();
						// newList keeps the ticked ids without the own identifier; it is later
						// compared with the stored member list to split members into edit, delete
						// and invite recipients.
						List<String> newList = new ArrayList<String>();
						newList.addAll(idList);
						// idList, now including the own identifier, becomes the stored member
						// list.
						idList.add(myIdentifier);

						String ownID = ((MainActivity) getActivity()).getOwnIdentifier();

						// If no objects of group exist, add the group as a new
						// group
						if (currentGroup == null) {
							Group group = new Group(myIdentifier, idList, groupnameTextfield.getText().toString(), groupnoteTextfield.getText().toString());
							dbController.saveGroup(group);
							Date date = new Date();
							List<String> sendList = new ArrayList<String>();
							sendList.addAll(idList);
							// The creator gets no invite; everyone else in the new member list is
							// invited.
							sendList.remove(ownID);
							GroupInviteMessage invMessage = new GroupInviteMessage(ownID, sendList, group.getId(), date, group);
							((MainActivity) getActivity()).send(invMessage);
							// Else edit the entry in the group list and
							// information regarding the disposition of messages
							// that have to be sent
						} else {
							// Keeps the existing group id, so the messages about the edit refer to
							// the same group.
							Group editedGroup = new Group(currentGroup.getId(), myIdentifier, idList, groupnameTextfield.getText().toString(), groupnoteTextfield
							    .getText().toString());
							dbController.editGroup(currentGroup, editedGroup);

							List<String> editList = new ArrayList<String>();
							List<String> deleteList = new ArrayList<String>();
							List<String> inviteList = new ArrayList<String>();

							// Example: stored members [A, B, me] and ticked [B, C] give newList
							// [B, C]; the steps below send an edit to B, a delete to A and an
							// invite to C.
							editList.addAll(currentGroup.getIdList());
							deleteList.addAll(currentGroup.getIdList());
							inviteList.addAll(newList);

							// retainAll keeps only the old members that are still ticked and
							// returns true only when it removed an entry; only then is the edit
							// message sent.
							if (editList.retainAll(newList)) {
								Date date = new Date();
								GroupEditedMessage editMessage = new GroupEditedMessage(ownID, editList, editedGroup.getId(), date, editedGroup);
								((MainActivity) getActivity()).send(editMessage);
							}

							// Old members who are no longer ticked get a delete message; the own
							// identifier is removed so the editor does not notify themselves.
							deleteList.removeAll(newList);
							deleteList.remove(ownID);
							if (!deleteList.isEmpty()) {
								Date date = new Date();
								GroupDeleteMessage deleteMessage = new GroupDeleteMessage(ownID, deleteList, editedGroup.getId(), date, editedGroup);
								((MainActivity) getActivity()).send(deleteMessage);
							}

							// Newly ticked contacts who were not members before get an invite.
							inviteList.removeAll(currentGroup.getIdList());
							if (!inviteList.isEmpty()) {
								Date date = new Date();
								GroupInviteMessage invMessage = new GroupInviteMessage(ownID, inviteList, editedGroup.getId(), date, editedGroup);
								((MainActivity) getActivity()).send(invMessage);
							}
						}
						((MainActivity) getActivity()).switchFragment(GroupListFrameFragment.newInstance());
					} else {
						Toast.makeText(getActivity(), R.string.warning_less_than_two_contacts, Toast.LENGTH_LONG).show();
					}
				} else {
					// Shown when the group name is empty.
					Toast.makeText(getActivity(), R.string.contact_no_name_entered, Toast.LENGTH_LONG).show();
				}
			}
		});

		return view;
	}

	/**
	 * Binds each contact map to a row with name, note and a checkbox, reading and writing the
	 * fragment's selected array by position.
	 */
	class CustomAdapter extends ArrayAdapter<HashMap<String, Object>> {

		ViewHolder viewHolder;

		public CustomAdapter(Context context, ArrayList<HashMap<String, Object>> Strings) {
			super(context, R.layout.checkable_contact_list_row, Strings);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are reused: a fresh view gets a ViewHolder stored as its tag, and a recycled
			// view gets its holder back from the tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = ((MainActivity) getActivity()).getLayoutInflater().inflate(R.layout.checkable_contact_list_row, parent, false);
				viewHolder.name = (TextView) convertView.findViewById(R.id.contactListNameTextView);
				viewHolder.note = (TextView) convertView.findViewById(R.id.contactListNoteTextView);
				viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.contactListCheckBox);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.name.setText(contacts.get(position).get("name").toString());
			viewHolder.note.setText(contacts.get(position).get("note").toString());
			// The checked state is set from selected on every bind, since a recycled row may still
			// show another contact's state.
			viewHolder.checkBox.setChecked(selected[position]);
			// A new listener is attached on each bind and captures the current position, so a
			// click updates the entry for the contact now shown.
			viewHolder.checkBox.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (((CheckBox) v).isChecked()) {
						selected[position] = true;
					} else {
						selected[position] = false;
					}

				}
			});
			return convertView;
		}
	}

	private class ViewHolder {
		TextView name;
		TextView note;
		CheckBox checkBox;
	}

	/**
	 * Back navigation leads to the group list frame.
	 */
	@Override
	public Fragment getReturnTargetFragment() {
		return GroupListFrameFragment.newInstance();
	}
}
