/*
 * Shows every stored broadcast list, sorted by name ignoring case, with names and notes cut to a
 * length chosen from the screen width. Tapping a row, or choosing "open" in its long-press menu,
 * opens a dialog for a message. That message is sent to each member separately and saved once per
 * member. The context menu also switches to the form for editing or deletes the list.
 * currentBroadcastlist, set by a click or by building the menu, is the state the dialog and menu
 * handler share. updateList reloads everything from the database on activity creation, start,
 * resume and after every context action.
 */
package edu.kit.pse.alushare.gui;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import edu.kit.pse.alushare.R;
import edu.kit.pse.alushare.control.Broadcastlist;
import edu.kit.pse.alushare.control.message.TextMessage;
import edu.kit.pse.alushare.dataManagement.DatabaseController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * fragment which contains a list of all broadcastlists
 **/
public class BroadcastlistListFragment extends ListFragment {
    private Broadcastlist currentBroadcastlist;
    /**
     * Positions match the adapter rows, so clicks and menus index this list directly.
     */
    private List<Broadcastlist> broadcastList = new ArrayList<Broadcastlist>();
    /**
     * Display pairs {name, note} in the same order as broadcastList; the adapter shows this same
     * list object.
     */
    private List<String[]> linkedBroadcastList = new LinkedList<String[]>();
    private DatabaseController dbController;

    /**
     * creates new instance of this fragment
     *
     * @return instance of this fragment
     **/
    public static BroadcastlistListFragment newInstance() {
        BroadcastlistListFragment fragment = new BroadcastlistListFragment();
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Without this registration a long press would not call onCreateContextMenu.
        registerForContextMenu(getListView());
        super.onActivityCreated(savedInstanceState);
        // dbController must be set before updateList, which onStart and onResume also call.
        dbController = ((MainActivity) getActivity()).dbController;
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides any soft keyboard still shown for this window.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        updateList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().getActionBar().setTitle(R.string.broadcastlists);
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The background is picked only here at view creation; updateList does not change it after
        // a deletion.
        if (((MainActivity) getActivity()).dbController.loadBroadcastlists().isEmpty()) {
            view.setBackground(getResources().getDrawable(R.drawable.no_broadcastlists_yet));
        } else {
            view.setBackground(getResources().getDrawable(R.drawable.background_onion));
        }

        return view;
    }

    @Override
    public void onStart() {
        updateList();
        super.onStart();
    }

    @Override
    public void onResume() {
        updateList();
        super.onResume();
    }

    private void updateList() {
        broadcastList.clear();
        // The reference is replaced by a fresh result; the clear above empties the previous list
        // object.
        broadcastList = dbController.loadBroadcastlists();

        Collections.sort(broadcastList, new Comparator<Broadcastlist>() {
            @Override
            public int compare(Broadcastlist c1, Broadcastlist c2) {
                int compareValue = c1.getName().toLowerCase().compareTo(c2.getName().toLowerCase());
                return compareValue;
            }
        });

        //shorten long names and notes to a length fitting the screen width
        int maxLength = getScreenWidth();
        linkedBroadcastList.clear();

        for (int i = 0; i < broadcastList.size(); i++) {

            String name = broadcastList.get(i).getName();
            String note = broadcastList.get(i).getNote();

            // With maxLength 20, a 25-character name becomes its first 20 characters plus "...",
            // 23 in all; a name of exactly 20 is unchanged.
            if (name.length() > maxLength) {
                name = name.substring(0, maxLength);
                name = name + "...";
            }

            if (note.length() > maxLength) {
                note = note.substring(0, maxLength);
                note = note + "...";
            }

            linkedBroadcastList.add(new String[]{name, note});
        }

        //shows name and note of each broadcastlist in two lines
        ArrayAdapter<String[]> adapter = new ArrayAdapter<String[]>(getActivity(),
                android.R.layout.simple_list_item_2, android.R.id.text1, linkedBroadcastList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                String[] entry = linkedBroadcastList.get(position);
                TextView name = (TextView) view.findViewById(android.R.id.text1);
                TextView note = (TextView) view.findViewById(android.R.id.text2);
                name.setText(entry[0]);
                note.setText(entry[1]);
                return view;
            }
        };

        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The row position indexes broadcastList directly because both share one order.
        currentBroadcastlist = broadcastList.get(position);
        openDialog();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int itemID = info.position;
        // Remembers the long-pressed list for onContextItemSelected; the items carry no ids, so
        // the choice is matched by title.
        currentBroadcastlist = broadcastList.get(itemID);

        menu.setHeaderTitle(currentBroadcastlist.getName());
        menu.add(R.string.openContext);
        menu.add(R.string.editContextBroadcast);
        menu.add(R.string.deleteContextBroadcast);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Titles are compared with the same string resources added in onCreateContextMenu.
        String itemTitle = (String) item.getTitle();

        if (currentBroadcastlist != null) {

            if (itemTitle.equals(getString(R.string.openContext))) {
                openDialog();
            }

            if (itemTitle.equals(getString(R.string.editContextBroadcast)) && currentBroadcastlist != null) {
                ((MainActivity) getActivity()).switchFragment(BroadcastlistFormFragment.newInstance(currentBroadcastlist));
            }

            if (itemTitle.equals(getString(R.string.deleteContextBroadcast))) {
                dbController.deleteBroadcastlist(currentBroadcastlist);
            }
        }

        // Refreshing after any action makes a deleted list disappear at once.
        updateList();
        return super.onContextItemSelected(item);
    }

    //determines the maximum item text length from the screen width
    private int getScreenWidth() {
        int width ;
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        width = outMetrics.widthPixels;
        float density = outMetrics.density;
        // Converts pixels to dp: 1080 px at density 3.0 is 360 dp, which gives maxLength 30.
        float dpWidth = width / density;

        int maxLength = 20;

        // The checks run in order, so the larger threshold wins: up to 320 dp gives 20, over 320
        // up to 550 gives 30, over 550 gives 150.
        if (dpWidth > 320) {
            maxLength = 30;
        }

        if (dpWidth > 550) {
            maxLength = 150;
        }

        return maxLength;
    }

    /**
     * opens a dialog where the user can enter the message which will be broadcasted
     **/
    private void openDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        final EditText editText = new EditText(getActivity());

        alert.setMessage(R.string.enterMessage);
        alert.setTitle(currentBroadcastlist.getName());
        alert.setView(editText);

        //set up buttons
        alert.setPositiveButton

                (R.string.chatSendButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String message = editText.getText().toString();

                // An empty message sends nothing; the dialog still closes, as AlertDialog buttons
                // dismiss it.
                if (!TextUtils.isEmpty(message)) {
                    // One timestamp and one sender id are shared by every copy of this broadcast.
                    Date date = new Date();
                    String ownId = ((MainActivity) getActivity()).getOwnIdentifier();

                    // Each member gets its own message with a one-entry recipient list rather than
                    // one message to all.
                    for (int i = 0; i < currentBroadcastlist.getIdList().size(); i++) {

                        List<String> list = new ArrayList<String>();
                        list.clear();
                        list.add(currentBroadcastlist.getIdList().get(i));

                        TextMessage sentMessage = new TextMessage(ownId, list, ownId, date, message);
                        ((MainActivity) getActivity()).send(sentMessage);

                        // Reuses the sent message's id so the stored copy carries the id of what
                        // was sent, with the single member in the fourth argument.
                        TextMessage saveMessage = new TextMessage(sentMessage.getId(), ownId, list, list.get(0), date, message, false);
                        dbController.saveMessage(saveMessage);
                    }
                }
            }
        });

        alert.setNegativeButton

                (R.string.button_cancel, new
                                 DialogInterface.OnClickListener() {
                                     // Cancel adds no action; the dialog just closes.
                                     public void onClick(DialogInterface dialog, int whichButton) {
                                     }
                                 }
                );

        alert.show();
    }

}
