/*
 * Lets the user create a broadcast list or edit one by ticking contacts in a checkable list.
 * onCreateView loads all contacts and sorts them by name, ignoring case. It then builds a parallel
 * list of name/note maps for CustomAdapter and a boolean array `selected`, all three indexed by
 * the same row position. In edit mode, contacts already in the list start ticked. Saving needs a
 * non-blank name and at least two ticked contacts. An edited list is deleted and stored again as a
 * new object, and the app then switches to the broadcast list frame.
 */
package edu.kit.pse.alushare.gui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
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
import edu.kit.pse.alushare.control.Broadcastlist;
import edu.kit.pse.alushare.control.Contact;
import edu.kit.pse.alushare.dataManagement.DatabaseController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * fragment with which broadcastlists can be edited or created
 **/
public class BroadcastlistFormFragment extends Fragment implements ReturnTargetFragmentInterface {
    /**
     * The list being edited, or null when creating a new one; it decides whether saving first
     * deletes an old list.
     */
    private Broadcastlist currentBroadcastlist;
    /**
     * One map per contact, in the same order as contactList, with "name" and "note" keys read by
     * CustomAdapter.getView.
     */
    private ArrayList<HashMap<String, Object>> contacts;
    /**
     * Tick state per row, sized to the contact count in onCreateView. Index i here, in contacts
     * and in contactList must all name the same contact.
     */
    private boolean[] selected = null;
    private DatabaseController dbController;
    private List<Contact> contactList;

    /**
     * creates a new instance of this fragment
     *
     * @param currentBroadcastlist
     *            broadcastlist which is to be edited. null if a new broadcastlist
     *            is to be created
     * @return instance of this fragment
     **/
    public static BroadcastlistFormFragment newInstance(Broadcastlist currentBroadcastlist) {
        BroadcastlistFormFragment fragment = new BroadcastlistFormFragment();

        Bundle args = new Bundle();
        // The key must match the one read in onCreateView; storing null puts the form in create
        // mode.
        args.putSerializable("currentBroadcastlist", currentBroadcastlist);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getActionBar().setTitle(R.string.create_a_broadcastlist);

        View view = inflater.inflate(R.layout.fragment_broadcastlistform, container, false);
        dbController = ((MainActivity) getActivity()).dbController;
        currentBroadcastlist = (Broadcastlist) getArguments().getSerializable("currentBroadcastlist");
        contactList = dbController.loadContacts();
        contacts = new ArrayList<HashMap<String, Object>>();

        // The sort must run before contacts and selected are filled so that their indices line up.
        // Lower-casing keeps "Bob" between "alice" and "carol"; a plain compareTo would put
        // upper-case "Bob" before "alice".
        Collections.sort(contactList, new Comparator<Contact>() {
            @Override
            public int compare(Contact c1, Contact c2) {
                int compareValue = c1.getName().toLowerCase().compareTo(c2.getName().toLowerCase());
                return compareValue;
            }
        });

        //prepare List with data from contactList
        int noOfContacts = contactList.size();
        for (int i = 0; i < noOfContacts; i++) {
            HashMap<String, Object> hashMap = new HashMap<String, Object>();
            hashMap.put("name", contactList.get(i).getName());
            hashMap.put("note", contactList.get(i).getNote());
            contacts.add(hashMap);
        }

        EditText nameET = (EditText) view.findViewById(R.id.broadcastlistNameField);
        EditText noteET = (EditText) view.findViewById(R.id.broadcastlistNoteField);
        nameET.setFocusableInTouchMode(true);
        // Focuses the name field and asks the input method to show the keyboard for it.
        nameET.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(nameET, 0);

        // A fresh array is all false, so in create mode no contact starts ticked.
        selected = new boolean[noOfContacts];

        if (currentBroadcastlist != null) {
            nameET.setText(currentBroadcastlist.getName());
            noteET.setText(currentBroadcastlist.getNote());

            // Ticks each loaded contact whose id is in the edited list; ids with no matching
            // loaded contact get no row.
            for (int i = 0; i < noOfContacts; i++) {
                if (currentBroadcastlist.getIdList().contains(contactList.get(i).getId())) {
                    selected[i] = true;
                }
            }
        }

        ListView listView = (ListView) view.findViewById(R.id.checkableContactList);
        CustomAdapter adapter = new CustomAdapter(getActivity(), contacts);
        listView.setAdapter(adapter);

        ImageButton saveBtn = (ImageButton) view.findViewById(R.id.broadcastlistform_save_edit_button);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fetches the fields through the activity at click time, which finds this
                // fragment's views while it is attached.
                EditText nameET = (EditText) getActivity().findViewById(R.id.broadcastlistNameField);
                EditText noteET = (EditText) getActivity().findViewById(R.id.broadcastlistNoteField);

                // Trimming rejects a name of only spaces, but the untrimmed text is what gets
                // saved.
                if (!nameET.getText().toString().trim().equals("")) {
                    List<String> idList = new ArrayList<String>();

                    // Ids are collected in sorted contact order, one per ticked row.
                    for (int i = 0; i < selected.length; i++) {
                        if (selected[i] == true) {
                            idList.add(contactList.get(i).getId());
                        }
                    }

                    // Fewer than two members is rejected: one tick shows the warning, two or more
                    // save.
                    if (idList.size() > 1) {
                        // The old list is removed only after validation passes, then replaced by a
                        // new object with the current members, name and note.
                        if (currentBroadcastlist != null) {
                            dbController.deleteBroadcastlist(currentBroadcastlist);
                        }

                        Broadcastlist broadcastlist = new Broadcastlist(idList, nameET.getText().toString(), noteET.getText().toString());
                        dbController.saveBroadcastlist(broadcastlist);
                        ((MainActivity) getActivity()).switchFragment(BroadcastlistListFrameFragment.newInstance());
                    } else {
                        Toast.makeText(getActivity(), R.string.warning_less_than_two_contacts, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.contact_no_name_entered, Toast.LENGTH_LONG).show();
                }
            }
        });

        return view;
    }

    /**
     * Checks wether the respective contact is selected or not
     **/
    class CustomAdapter extends ArrayAdapter<HashMap<String, Object>> {
        /**
         * Overwritten on every getView call; it holds the holder of the row currently being bound.
         */
        ViewHolder viewHolder;

        public CustomAdapter(Context context, ArrayList<HashMap<String, Object>> contactMaps) {
            super(context, R.layout.checkable_contact_list_row, contactMaps);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row inflates the layout and caches its child views in the tag; a recycled row
            // reuses the cached holder.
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
            // Recycled rows keep their old checkbox, so its state must be restored from selected,
            // or a tick would move to another contact after scrolling.
            viewHolder.checkBox.setChecked(selected[position]);
            // The listener is replaced on every bind so that a recycled checkbox writes to the
            // position it now shows.
            viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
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

    /**
     * Caches a row's three child views so rebinding avoids repeated findViewById calls.
     */
    private class ViewHolder {
        TextView name;
        TextView note;
        CheckBox checkBox;
    }

    /**
     * Points back to a new broadcast list frame, the same screen a successful save switches to.
     */
    @Override
    public Fragment getReturnTargetFragment() {
        return BroadcastlistListFrameFragment.newInstance();
    }
}
