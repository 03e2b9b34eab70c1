package edu.kit.pse.alushare.dataManagement;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import edu.kit.pse.alushare.control.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * ContactDAO
 * Used to save and load Contacts to/from the internal contactlist.
 */
public class ContactDAO {

	public static final String TAG = "ContactDAO";

	/*SQLLite*/
	private SQLiteDatabase database;
	/**
	 * Column order fixes the cursor indices used below: 0 id, 1 name, 2 note, 3 ignored.
	 * DatabaseHelper.ID and CONTACT_ID are both "id", so index 0 is the contact's key.
	 */
	private String[] CONTACTLIST_COLUMNS = {DatabaseHelper.ID, DatabaseHelper.CONTACT_NAME, DatabaseHelper.CONTACT_NOTE, DatabaseHelper.CONTACT_IGNORED};
	private Context context;

    //Constructor
    public ContactDAO(Context context){
        this.context = context;
    }

    /**
     * The method compares the saved contact with the new contact by the oldContactID and the newContactID.
     * If both IDs are equal and the contact exists, the method updates all fields, else nothing happens and false is returned.
     * @param oldContact Contact
     * @param newContact Contact
     * @return boolean
     */
    public boolean editContact(Contact oldContact, Contact newContact){

        //Check if ID is already in DB
        boolean idExists =  (getContact(newContact.getId())!= null);

        //If id exists
        if (idExists) {
            //ID is already in DB -> Check if it's the same contact
            if (oldContact.getId().equals(newContact.getId())) {

                open();

                ContentValues values = new ContentValues();
                values.put(DatabaseHelper.CONTACT_NAME, newContact.getName());
                values.put(DatabaseHelper.CONTACT_NOTE, newContact.getNote());

                // The ignored flag is stored as an INTEGER, 1 for true and 0 for false. getContact
                // and getAllContacts read only 1 back as true.
                int ignoredValues = 0;
                if(newContact.isIgnored()==true){
                    ignoredValues =1;
                }else{
                    ignoredValues=0;
                }

                values.put(DatabaseHelper.CONTACT_IGNORED, ignoredValues);

                // CONTACT_ID is the primary key, so at most one row can change. True is returned
                // only when exactly one row was updated.
                int rows = database.update(DatabaseHelper.TABLE_CONTACTLIST, values, DatabaseHelper.CONTACT_ID + "=?", new String[]{newContact.getId()});

                close();

                return rows == 1;
            }
            else{ return false; }
        }
        else{
            //doesn't exist => nothing happens
            return false;
        }
    }

    /**The method loads a single contact instance from the database, that is identified by the param contact_id.
     * @param contact_id
     * @return Contact
     */
	public Contact getContact(String contact_id) {

		Contact tempContact;
		open();
		Cursor cursor = database.query(DatabaseHelper.TABLE_CONTACTLIST, CONTACTLIST_COLUMNS, DatabaseHelper.CONTACT_ID + "=?", new String[]{contact_id}, null, null, null);

		// moveToFirst returns false on an empty result, so an unknown id gives null instead of a
		// Contact.
		if (cursor.moveToFirst()) {       //if details are found
			boolean ignoredValues = false;
			if (cursor.getInt(3) == 1) {
				ignoredValues = true;
			}

			// The id comes from the argument, not from cursor column 0. Both are equal because the
			// query matched on it.
			tempContact = new Contact(contact_id, cursor.getString(1), cursor.getString(2), ignoredValues);

			cursor.close();
			close();
            return tempContact;

		} else {	//if details are not found
			cursor.close();
			close();
			return null;
		}

	}

    /**This method deletes a certain contact with its passed contact_id from the internal database.
     * @param contact_id
     * @return boolean
     */
	public boolean deleteContact(String contact_id) {
        boolean isDeleted = false;
		open();
		int affectedRow = database.delete(DatabaseHelper.TABLE_CONTACTLIST, DatabaseHelper.CONTACT_ID + "=?", new String[]{contact_id});

		// affectedRow is 0 when no contact had this id, and false is returned.
		if (affectedRow == 1) {
			close();
            isDeleted = true;
		} else {
			close();
		}
		return isDeleted;
	}

    /**Adds a new contact to the list.
     * @param contact
     * @return boolean
     */
	public boolean addContact(Contact contact) {

		open();
		// getAllContacts opens and closes the database by itself. If the id is already stored,
		// true is returned and nothing is written.
		List <Contact> lcontact = getAllContacts();

        for(Contact c : lcontact){
            if (contact.getId().equals(c.getId())) {
            	return true;
            }
		}
        
		ContentValues values = new ContentValues();
		values.put(DatabaseHelper.CONTACT_ID, contact.getId()); // contact ID
		values.put(DatabaseHelper.CONTACT_NAME, contact.getName()); // contact Name
        values.put(DatabaseHelper.CONTACT_NOTE, contact.getNote()); // contact Note

        int ignoredValues = 0;
        if(contact.isIgnored()){
            ignoredValues=1;
        }else{
            ignoredValues=0;
        }

        values.put(DatabaseHelper.CONTACT_IGNORED, ignoredValues); // contact Ignored

        // CONTACT_ID is a TEXT primary key, so inserting an existing id fails.
        // SQLiteDatabase.insert reports such a failure as -1 instead of throwing.
        database.insert(DatabaseHelper.TABLE_CONTACTLIST, null, values);
        close();
        return true;
	}

    /**Get all contacts stored in the contactlist.
     * @return List
     */
	public List<Contact> getAllContacts() {

		List<Contact> contacts = new ArrayList<Contact>();

		open();

		Cursor cursor = database.query(DatabaseHelper.TABLE_CONTACTLIST, CONTACTLIST_COLUMNS, null, null, null, null, null);
        
		// An empty table gives an empty list, never null.
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {   //while end of the table is not reached
				boolean boolIgnored = false;

				if (cursor.getInt(3) == 1) {
					boolIgnored = true;
				}

				Contact contact = new Contact(cursor.getString(0), cursor.getString(1), cursor.getString(2), boolIgnored);
				contacts.add(contact);

				cursor.moveToNext();
			}
			cursor.close();
			close();
            return contacts;

		} else {
			cursor.close();
			close();
            return contacts;
		}
	}

    /**Opens the database.
     */
	public synchronized void open() throws SQLException {
		database = DatabaseHelper.open(context, database);
	}

    /** Closes the database.
     */
	public synchronized void close() {
		database.close();
	}
}
