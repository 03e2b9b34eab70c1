package edu.kit.pse.alushare.dataManagement;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import edu.kit.pse.alushare.control.Broadcastlist;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the tables broadcastlist (id, name, note) and
 * broadcast_memberlist (id, broadcast_memberlist_id, broadcast_member_id).
 */
public class BroadcastDAO {
    private SQLiteDatabase database;
    private String[] BROADCASTLIST_COLUMNS = {"id", "name", "note"};
    private String[] BROADCAST_MEMBERLIST_COLUMNS = {"id", "broadcast_memberlist_id", "broadcast_member_id"};
    private Context context;
    private ContactDAO contactDAO;

    /**
     * Tag for logging
     */
    public static final String TAG = "BroadcastDAO";


    /**
     * Constructor of class BroadcastDAO.
     * @param context Context used to open the database.
     */
    public BroadcastDAO(Context context){
        this.context = context;

        contactDAO = new ContactDAO(context);
    }

    /**
     * Edit method for broadcast lists.
     * Replaces name, note and all Contacts with the ones of newBroadcastlist.
     * OldBroadcastlist and newBroadcastlist have to have the same id to be compared.
     * @param oldBroadcastlist The original broadcast list.
     * @param newBroadtcastlist The edited broadcast list.
     * @return True if operation was successful, false if not.
     */
    public boolean editBroadcastlist(Broadcastlist oldBroadcastlist, Broadcastlist newBroadtcastlist){
        Cursor cursor;
        List<String> oldContactList;
        List<String> newContactList;

        if(oldBroadcastlist.getId().equals(newBroadtcastlist.getId())) {
            this.open();

            String id = String.valueOf(newBroadtcastlist.getId());

            //search for given broadcastlist
            cursor = database.query("broadcastlist", BROADCASTLIST_COLUMNS, "id=?",
                    new String[]{id}, null, null, null);
            if (cursor.moveToFirst()) {

                //edit name of given broadcastlist
                this.setName(id, newBroadtcastlist.getName());

                //edit note of given broadcastlist
                this.setNote(id, newBroadtcastlist.getNote());

                //list of contacts from old broadcast list
                oldContactList = this.getAllMember(id);

                //list of contacts from new broadcast list
                newContactList = newBroadtcastlist.getIdList();

                //delete old contact list
                for (String contact : oldContactList) {
                    this.deleteMember(id, contact);
                }

                //add new contact list
                for (String str: newContactList) {

                    this.addMember(id, str);
                }

                cursor.close();
                this.close();

                return true;
            }
            cursor.close();
            this.close();
        }
        return false;
    }

    /**
     * Method to add a new broadcast list.
     * If there is no equal broadcast list, inserts the passed broadcast list and its members into the database.
     * @param list The broadcast list to be added into the database.
     * @return True if operation was successful, false if not.
     */
    public boolean addBroadcastlist (Broadcastlist list){
        ContentValues values;
        this.open();
        List<Broadcastlist> listList = this.getAllBroadcastlists();

        //Boolean List to indicate if list is found.
        List<String> found = new ArrayList<String>();
        int count = 0;

        for(Broadcastlist br: listList){
            //Set list-list item on false to indicate nothing is found.
            found.add("false");

            if(br.getId().equals(list.getId())) {

            // If equal list entry is found, compare contact list
            List<String> checkList = list.getIdList();
            List<String> savedList = br.getIdList();
            if (checkList.size() == savedList.size()) {
                found.set(count, "true");
                for (int i = 0; i < checkList.size(); i++) {
                    if (!savedList.contains(checkList.get(i))) {
                        found.set(count, "false");
                    }
                }
            }

                count++;
            }
        }

        if(!found.contains("true")) {

            // Start writing process
            values = new ContentValues();
            values.put("name", list.getName());
            values.put("note", list.getNote());
            values.put("id", list.getId());

            if (database.insert("broadcastlist", null, values) == -1) {
                // The id is taken by a list with other members: nothing is stored.
                close();
                return false;
            }

            List<String> idList = list.getIdList();
            for (String s : idList) {
                values = new ContentValues();
                values.put("broadcast_memberlist_id", String.valueOf(list.getId()));
                values.put("broadcast_member_id", s);
                database.insert("broadcast_memberlist", null, values);

            }
            close();
            return true;
        }
        close();
        return false;
    }

    /**
     * Method for deleting broadcast list with the specified id.
     * If existing, deletes the broadcast list and its members.
     * @param broadcastlist_id The id of the broadcast list to be deleted.
     * @return True if operation was successful, false if not.
     */
    public boolean deleteBroadcastlist(String broadcastlist_id){
        this.open();
        int deletedRows = database.delete("broadcastlist", "id=?",
                new String[]{broadcastlist_id});

        if(deletedRows == 1){
            database.delete("broadcast_memberlist", "broadcast_memberlist_id=?",
                    new String[]{broadcastlist_id});
            this.close();
            return true;
        }
        this.close();
        return false;
    }

    /**
     * Method for getting all broadcast lists from the database.
     * @return A list of all broadcast lists.
     */
    public List<Broadcastlist> getAllBroadcastlists(){
        List<Broadcastlist> list = new ArrayList<Broadcastlist>();
        this.open();
        Cursor cursor = database.query("broadcastlist", BROADCASTLIST_COLUMNS,
                null, null, null, null, null);
        if(cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                Broadcastlist broadcastlist = cursorToBroadcastlist(cursor);
                list.add(broadcastlist);
                cursor.moveToNext();
            }
            cursor.close();
            this.close();
            return list;
        }
        cursor.close();
        this.close();
        return list;
    }

    /**
     * Sets the name of an existing list.
     * @param broadcastlist_id The id of the broadcast list.
     * @param name The new name.
     * @return True if exactly one row was updated, false if not.
     */
    private boolean setName(String broadcastlist_id, String name){
        this.open();
        ContentValues values = new ContentValues();
        values.put("name", name);
        int updateRows = database.update("broadcastlist", values, "id=?",
                new String[]{broadcastlist_id});
        this.close();
        if(updateRows == 1)
            return true;
        return false;
    }

    private boolean setNote(String broadcastlist_id, String note){
        this.open();
        ContentValues values = new ContentValues();
        values.put("note", note);
        int updateRows = database.update("broadcastlist", values, "id=?",
                new String[]{broadcastlist_id});
        this.close();
        if(updateRows == 1)
            return true;
        return false;
    }

    private boolean addMember(String broadcastlist_id, String contact_id){
        this.open();
        //prüft ob die beiden werte schon vorhanden sind
        Cursor cursor = database.query("broadcastlist", BROADCASTLIST_COLUMNS, "id=?",
                new String[]{broadcastlist_id}, null, null, null);
        if(cursor.moveToFirst()){
            Broadcastlist broadcastList = cursorToBroadcastlist(cursor);
            List<String> list = broadcastList.getIdList();
            for(String str: list){
                if(str.equals(contact_id)){
                    cursor.close();
                    this.close();
                    return true;
                }
            }
            //Anfang zum einfügen
            cursor.close();

            ContentValues values = new ContentValues();
            values.put("broadcast_memberlist_id", broadcastlist_id);
            values.put("broadcast_member_id", contact_id);

            database.insert("broadcast_memberlist", null, values);
            //ende einfüge
            this.close();
            return true;

        }else{
            cursor.close();
            this.close();
            return false;
        }
    }

    private boolean deleteMember(String broadcastlist_id, String contact_id){
        this.open();
        int deletedRows = database.delete("broadcast_memberlist", "broadcast_memberlist_id=? and broadcast_member_id=?",
                new String[]{broadcastlist_id, contact_id});
        if(deletedRows == 1){
            this.close();
            return true;
        }
        this.close();
        return false;
    }

    private List<String> getAllMember(String broadcastlist_id){
        this.open();

        Cursor cursor = database.query("broadcastlist", BROADCASTLIST_COLUMNS, "id=?",
                new String[]{broadcastlist_id}, null, null, null);
        cursor.moveToFirst();
        Broadcastlist broadcastlist = this.cursorToBroadcastlist(cursor);
        List<String> list = broadcastlist.getIdList();

        cursor.close();
        this.close();

        return list;
    }

    /**
     * Methode zum öffnen der Datenbank.
     * @throws SQLException
     */
    private synchronized void open() throws SQLException {
        database = DatabaseHelper.open(context, database);

    }

    /**
     * Methode zum schließen der Datenbank.
     */
    private synchronized void close() {
        database.close();

    }

    /**
     * Wandelt einen Cursor in eine Broadcastlist um.
     * @param cursor Der zu wandelnde Cursor.
     * @return Erzeugte Broadcastlist aus dem Cursor.
     */
    private Broadcastlist cursorToBroadcastlist(Cursor cursor){
        List<String> idList =  new ArrayList<String>();
        Cursor cursor2 = database.query("broadcast_memberlist", BROADCAST_MEMBERLIST_COLUMNS, "broadcast_memberlist_id=?",
                new String[]{String.valueOf(cursor.getString(0))}, null, null, null);
        cursor2.moveToFirst();
        while(!cursor2.isAfterLast()){
            idList.add(cursor2.getString(2));
            cursor2.moveToNext();
        }

        Broadcastlist broadcastlist = new Broadcastlist(cursor.getString(0), idList,
                cursor.getString(1), cursor.getString(2));
        cursor2.close();

        return broadcastlist;
    }

}
