package edu.kit.pse.alushare.dataManagement;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import edu.kit.pse.alushare.control.Contact;
import edu.kit.pse.alushare.control.Group;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * public class GroupDAO
 * This class is used to add, delete or edit a group.
 */

public class GroupDAO {

    /*SQLLite*/
    private SQLiteDatabase database;

    public static final String TAG = "ContactDAO";

    /**
     * Column order fixes the indices that cursorToGroup reads: 0 id, 1 name, 2 note, 3 admin. ID
     * equals GROUP_ID ("id").
     */
    private String[] GROUP_COLUMNS = {DatabaseHelper.ID,DatabaseHelper.GROUP_NAME, DatabaseHelper.GROUP_NOTE, DatabaseHelper.GROUP_ADMIN};

    /**
     * Indices are 0 row key, 1 group id, 2 member id. cursorToGroup reads index 2.
     */
    private String[] GROUP_MEMBERLIST_COLUMNS = {DatabaseHelper.ID, DatabaseHelper.GROUP_MEMBERLIST_ID, DatabaseHelper.GROUP_MEMBER_ID};

    /**
     * The order is the same as in ContactDAO: 0 id, 1 name, 2 note, 3 ignored.
     */
    private String[] CONTACTLIST_COLUMNS = {DatabaseHelper.ID, DatabaseHelper.CONTACT_NAME, DatabaseHelper.CONTACT_NOTE, DatabaseHelper.CONTACT_IGNORED};

    private Context context;

    public GroupDAO(Context context){
        this.context = context;
    }

    //public methods

    /**
     * This method compares the saved group with the new group by the oldGroupID and the newGroupID.
     * If both IDs are equal, the method updates all fields, else nothing happens and false is returned.
     * @param oldGroup Group
     * @param newGroup Group
     * @return boolean
     */

    public boolean editGroup(Group oldGroup, Group newGroup){
        //if id's matches

        if (oldGroup.getId().equals(newGroup.getId())){

            open();

            //set the fields to the parameters of the newGroup
            String tempId = String.valueOf(newGroup.getId());
            // The group must exist before anything is written. An unknown id returns false and
            // leaves the tables unchanged.
            Cursor cursor = database.query(DatabaseHelper.TABLE_GROUP, GROUP_COLUMNS, DatabaseHelper.GROUP_ID + "=?", new String[]{tempId}, null, null, null);

            if(cursor.moveToFirst()) {
                // Each setter opens and closes the database on its own.
                setName(tempId, newGroup.getName());
                setNote(tempId, newGroup.getNote());
                setAdmin(tempId, newGroup.getAdminId());

                //define idList for the new group and drop the old list in memberlistDB
                List<String> IdList = newGroup.getIdList();

                // Members are replaced, not merged. All memberlist rows of this group are deleted
                // first, so members missing from newGroup are dropped.
                database.delete(DatabaseHelper.TABLE_GROUP_MEMBERLIST, DatabaseHelper.GROUP_MEMBERLIST_ID + "=?", new String[]{tempId});

                //add all memberID's to the new groupList in the DB
                for (String ContactID : IdList) {
                    // addMember skips ids that are already members, so an id repeated in the new
                    // list is stored once.
                    addMember(tempId, ContactID);
                }

                cursor.close();
                close();
                return true;
            }
            else{
                cursor.close();
                close();
                return false; //group_id is wrong
            }
        } else { return false; } // ids don't match
    }

    /**
     * This method adds the chosen group to the GroupList (Internal Storage).
     * @param group Group
     * @return boolean
     */
    public boolean addGroup(Group group) {

        String dataInDB, dataToAdd;
        //check whether the same group is in DB or not
        List<Group> list = getAllGroups();

        for (Group g : list) {
            // Two groups count as the same when id, admin, name and note concatenate to the same
            // text. For example, "g1" + "a" + "n" + "x" gives "g1anx". Members are not compared.
            dataInDB = ""+g.getId()+g.getAdminId()+g.getName()+g.getNote();
            dataToAdd = ""+group.getId()+group.getAdminId()+group.getName()+group.getNote();

            if (dataToAdd.equals(dataInDB))
                return false;
        }
        open();
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.GROUP_ID, group.getId()); // group ID
        values.put(DatabaseHelper.GROUP_NAME, group.getName()); // group Name
        values.put(DatabaseHelper.GROUP_NOTE, group.getNote()); // group Note
        values.put(DatabaseHelper.GROUP_ADMIN, group.getAdminId()); // group adminID

        //insert the new group; a taken id stores nothing
        if (database.insert(DatabaseHelper.TABLE_GROUP, null, values) == -1) {
            close();
            return false;
        }

        //save the new member in the group in memberlist
        Cursor groupCursor = database.query(DatabaseHelper.TABLE_GROUP, GROUP_COLUMNS, null, null, null, null, null);
        groupCursor.moveToLast();
        String groupId = groupCursor.getString(0);
        Log.i("delteGroupa","added id: "+groupId);

        // Each member id gets its own memberlist row, linked to the group through
        // GROUP_MEMBERLIST_ID.
        List<String> idMember = group.getIdList();
        for (String id : idMember) {
            ContentValues memberValues = new ContentValues(); //memberValues to instanciate
            memberValues.put(DatabaseHelper.GROUP_MEMBERLIST_ID, groupId);
            memberValues.put(DatabaseHelper.GROUP_MEMBER_ID, id);

            database.insert(DatabaseHelper.TABLE_GROUP_MEMBERLIST, null, memberValues); // insert Memberlist
        }

        groupCursor.close();
        close();
        return true;
    }

    /**
     * This method deletes the chosen group with the specified group_id, given as parameter.
     * Only the chosen group is deleted, but no contacts that are members of the group.
     * @param group_id String
     * @return boolean
     */
    public boolean deleteGroup(String group_id) {

        //if id's matches a group in the DB, it will be deleted

        open();

        //Delete group and the memberlist of the corresponding group
        database.delete(DatabaseHelper.TABLE_GROUP, DatabaseHelper.GROUP_ID + "=?", new String[]{group_id});
        // Only the group row and its memberlist rows are removed; the contacts stay. True is
        // returned whether or not a group matched.
        database.delete(DatabaseHelper.TABLE_GROUP_MEMBERLIST, DatabaseHelper.GROUP_MEMBERLIST_ID + "=?", new String[]{group_id});

        close();
        return true;
    }

    /**
     * This method returns a list of all groups saved in the apps database.
     * @return List
     */
    public List<Group> getAllGroups()
    {
        // An empty table gives an empty list, never null.
        List<Group> groups = new ArrayList<Group>();

        open();

        Cursor cursor = database.query(DatabaseHelper.TABLE_GROUP, GROUP_COLUMNS, null, null, null, null, null);

        if(cursor.moveToFirst())
        {
            while (!cursor.isAfterLast())
            {
                // cursorToGroup runs one more query per group for its members, so loading n groups
                // costs n + 1 queries.
                Group group = cursorToGroup(cursor);
                groups.add(group);

                cursor.moveToNext();
            }
            cursor.close();
            close();
        }
        else
        {
            cursor.close();
            close();
        }

        return groups;
    }

    /**
     * Loads and returns the group with the given id from the database
     * @param group_id String
     * @return Group
     */
    public Group getGroup(String group_id) {
        open();

        Cursor cursor = database.query(DatabaseHelper.TABLE_GROUP, GROUP_COLUMNS, DatabaseHelper.GROUP_ID + "=?", new String[]{group_id}, null, null, null);

        Group tempGroup;

        // null is returned when no group has this id.
        if (cursor.moveToFirst())       //if details are found
        {
            tempGroup = cursorToGroup(cursor);

            cursor.close();
            close();
            return tempGroup;
        } else      //if details are not found
        {
            cursor.close();
            close();
            return null;
        }
    }

    //private methods for editGroup

    /**
     * Sets the admin id of the specified group in the database.
     * @param group_id String
     * @param admin String
     * @return boolean
     */
    private boolean setAdmin(String group_id, String admin){

        open();

        ContentValues values = new ContentValues();

        values.put(DatabaseHelper.GROUP_ADMIN, admin);

        int affectedRows = database.update(DatabaseHelper.TABLE_GROUP, values, DatabaseHelper.GROUP_ID + "=?", new String[]{group_id});

        close();
        // GROUP_ID is the primary key, so affectedRows is 0 or 1. False means no group with this
        // id.
        return (affectedRows == 1);
    }

    /**
     * Sets the name of the specified group in the database.
     * @param group_id String
     * @param name String
     * @return boolean
     */
    private boolean setName(String group_id, String name){

        open();

        ContentValues values = new ContentValues();

        values.put(DatabaseHelper.GROUP_NAME, name);

        int affectedRows = database.update(DatabaseHelper.TABLE_GROUP, values, DatabaseHelper.GROUP_ID + "=?", new String[]{group_id});

        close();

        return (affectedRows == 1);
    }

    /**
     * Sets the note of the specified group in the database.
     * @param group_id String
     * @param note String
     * @return boolean
     */
    private boolean setNote(String group_id, String note){

        open();

        ContentValues values = new ContentValues();

        values.put(DatabaseHelper.GROUP_NOTE, note);

        int affectedRows = database.update(DatabaseHelper.TABLE_GROUP, values, DatabaseHelper.GROUP_ID + "=?", new String[]{group_id});

        close();

        return (affectedRows == 1);
    }

    /**
     * Gets a list of all groups members from the database.
     * @param group_id String
     * @return List
     */
    public List<Contact> getAllMember(String group_id){

        open();

        Cursor cursor = database.query(DatabaseHelper.TABLE_GROUP, GROUP_COLUMNS, DatabaseHelper.GROUP_ID + "=?", new String[]{group_id}, null, null, null);

        if (!cursor.moveToFirst()) { // unknown group: no members
            cursor.close();
            close();
            return new ArrayList<Contact>();
        }
        Group tempGroup= cursorToGroup(cursor);

        List<String> memberList = tempGroup.getIdList();
        List<Contact> contacts = new ArrayList<Contact>();

        for (String id : memberList) {
            // Each member id is looked up with its own query in the contact list.
            Cursor cursorContact = database.query(DatabaseHelper.TABLE_CONTACTLIST, CONTACTLIST_COLUMNS, DatabaseHelper.CONTACT_ID + "=?", new String[]{id}, null, null, null);
            if (!cursorContact.moveToFirst()) { // a member who is no contact is left out
                cursorContact.close();
                continue;
            }

            //boolean from integer formed by string
            boolean value=false;
            // The ignored flag is read as text and parsed. Here any non-zero value counts as
            // ignored, not only 1.
            int temp = Integer.parseInt(cursorContact.getString(3));

            if(temp==0){ value=false; }
            else { value=true; }

            Contact contact = new Contact(cursorContact.getString(0),cursorContact.getString(1),cursorContact.getString(2), value);
            cursorContact.close();
            contacts.add(contact);
        }
        cursor.close();
        close();

        return contacts; //return the list of members
    }

    /**
     * This method adds an contact to the internal group storage.
     * @param group_id String
     * @param contact_id String
     * @return boolean
     */
    private boolean addMember(String group_id, String contact_id){

        open();

        //get the specific group by the ID
        Cursor cursor = database.query(DatabaseHelper.TABLE_GROUP, GROUP_COLUMNS, DatabaseHelper.GROUP_ID + "=?", new String[]{group_id}, null, null, null);

        // An unknown group id returns false without inserting anything.
        if(cursor.moveToFirst())
        {
            Group group = cursorToGroup(cursor);

            List<String> contactList = group.getIdList();

            // The current members come from the memberlist rows that cursorToGroup loaded.
            boolean containsContact = false;

            //checks if the given contact already is a member
            for (String c : contactList) {
                if (c.equals(contact_id)) {
                    containsContact = true;
                }
            }

            if(containsContact)
            {
                cursor.close();
                close();
                return false;
            }
            else
            {
                // Only the group cursor is closed here; the database stays open for the insert.
                cursor.close();
                ContentValues values = new ContentValues();
                values.put(DatabaseHelper.GROUP_MEMBERLIST_ID, group_id);
                values.put(DatabaseHelper.GROUP_MEMBER_ID, contact_id);

                database.insert(DatabaseHelper.TABLE_GROUP_MEMBERLIST, null, values);
                close();
                return true;
            }
        }
        else
        {
            cursor.close();
            close();
            return false; //group_id is wrong
        }
    }

    //Connecting to the database

    /**Opens the database.
     */
    public synchronized void open() throws SQLException
    {
        database = DatabaseHelper.open(context, database);
    }

    /**Closes the database.
     */
    public synchronized void close()
    {
        database.close();
    }

    /**
     * Builds a group from the current row of the given cursor, loading its member ids from the memberlist table.
     * @param cursor Cursor
     * @return Group
     */
    public Group cursorToGroup(Cursor cursor)
    {
        // The given cursor must sit on a group row and the database must be open. Members are
        // loaded with a second query on the memberlist table.
        List<String> memberIdList = new ArrayList<>();
        //get all the users in the relationship
        Cursor cursorMember = database.query(DatabaseHelper.TABLE_GROUP_MEMBERLIST, GROUP_MEMBERLIST_COLUMNS,
                DatabaseHelper.GROUP_MEMBERLIST_ID + "=?",
                new String[]{cursor.getString(0)}, null, null, null);

        // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and the group gets an empty member list.
        cursorMember.moveToFirst();
        while (!cursorMember.isAfterLast())
        {
            memberIdList.add(cursorMember.getString(2));
            cursorMember.moveToNext();
        }
        // Arguments follow the Group constructor order: id (0), admin (3), members, name (1), note
        // (2).
        Group group = new Group(cursor.getString(0), cursor.getString(3), memberIdList, cursor.getString(1), cursor.getString(2));

        cursorMember.close();

        return group;
    }

}
