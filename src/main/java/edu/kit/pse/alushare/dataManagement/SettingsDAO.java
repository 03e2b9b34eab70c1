package edu.kit.pse.alushare.dataManagement;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import edu.kit.pse.alushare.control.Settings;

/**
 * public class SettingsDAO
 * Is used to edit, load and save the settings.
 */
public class SettingsDAO {

    public static final String TAG = "SettingsDAO";

    /*SQLLite*/
    private SQLiteDatabase database;
    private Context context;

    /**
     * Only init uses these columns, to test whether the settings row exists. The other methods
     * query "*", so the indices follow table order: 0 id, 1 own_id, 2 background, 3 muted.
     */
    private String[] SETTINGS_COLUMNS = {DatabaseHelper.ID, DatabaseHelper.SETTINGS_OWN_ID, DatabaseHelper.SETTINGS_BACKGROUND};

    private Settings settigns;

    //Constructor
    public SettingsDAO(Context context){
        this.context = context;
    }

    //public methods

    public Settings getSettings() {
        // Three separate queries are run, and each one opens and closes the database.
        settigns = new Settings(getOwnID(), getBackground(), getMuted());
        return settigns;
    }

    /**
     * this method returns the current muted setting for whole app, either when switch on or off
     * @return boolean
     */
    public boolean getMuted() {

        //get the first settings row
        open();
        int returnedBool;

        // init must have inserted the settings row. On an empty table the cursor has no row, and
        // getInt fails.
        Cursor cursor = database.query(DatabaseHelper.TABLE_SETTINGS, new String[]{"*"}, null, null, null, null, null, null);
        cursor.moveToFirst();

        returnedBool = cursor.getInt(3);
        boolean bool;
        // 0 means not muted; any other stored value counts as muted.
        if (returnedBool == 0) {
            bool = false;
        } else {
            bool = true;
        }

        cursor.close();
        close();

        return bool;
    }

    /**
     * this method sets the muted value by boolean
     * @param bool boolean
     * @return boolean
     */
    public boolean setMuted(boolean bool) {           // sets the muted status with boolean "bool"

        int value;
        ContentValues values = new ContentValues();     //create new ContentValue instance - used to store in SQLDatabase

        if(bool==true){
            value = 1;
        } else { // if false
            value = 0;
        }

        // Every setter targets the row with id 1. The AUTOINCREMENT key gives the first row init
        // inserts the id 1. True is returned even when no row was updated.
        values.put(DatabaseHelper.SETTINGS_MUTED, value);

        open();

        //update settings
        database.update(DatabaseHelper.TABLE_SETTINGS, values, DatabaseHelper.SETTINGS_ID + "=?", new String[]{String.valueOf(1)});

        close();

        return true;
    }

    /**
     * this method returns the current own id
     * @return String
     */
    public String getOwnID() {

        //get the first settings row

        open();
        Cursor cursor = database.query(DatabaseHelper.TABLE_SETTINGS, new String[]{"*"}, null, null, null, null, null, null);

        cursor.moveToFirst();

        String id_own = cursor.getString(1);
        cursor.close();
        close();
        return id_own;
    }


    /**
     * this method sets a new ownID in the SettingsDB
     * @param value String
     * @return boolean
     */
    public boolean setOwnID(String value) {

        ContentValues values = new ContentValues();

        values.put(DatabaseHelper.SETTINGS_OWN_ID, value);

        open();

        //update settings
        database.update(DatabaseHelper.TABLE_SETTINGS, values, DatabaseHelper.SETTINGS_ID + "=?", new String[]{String.valueOf(1)});

        close();

        return true;
    }

    /**
     * Changes the content of the existing settings with the given settings.
     * @param settings Settings
     * @return boolean
     */
    public boolean editSettings(Settings settings)
    {
        //get all the new or changed details
        ContentValues values = new ContentValues();

        values.put(DatabaseHelper.SETTINGS_OWN_ID, settings.getOwnID());
        values.put(DatabaseHelper.SETTINGS_BACKGROUND, settings.getBackground());
        // A boolean is stored by SQLite as 1 or 0, which getMuted reads back correctly.
        values.put(DatabaseHelper.SETTINGS_MUTED, settings.isMuted());

        open();
        int rows = database.update(DatabaseHelper.TABLE_SETTINGS, values, DatabaseHelper.SETTINGS_ID + "=?", new String[]{String.valueOf(1)});
        close();
        // This is true only when the settings row with id 1 exists.
        return rows == 1;
    }

    /**
     * Get background name from the database.
     * @return String
     */
    public String getBackground() {

        open();
        //get the first settings row

        Cursor cursor = database.query(DatabaseHelper.TABLE_SETTINGS, new String[]{"*"}, null, null, null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }



        // Index 2 is the background column of the first settings row.
        String background = cursor.getString(2);
        cursor.close();

        close();

        return background;
    }

    /**
     *  Set background name in the database.
     * @param value
     * @return boolean
     */
    public boolean setBackground(String value){
        ContentValues values = new ContentValues();

        open();

        values.put(DatabaseHelper.SETTINGS_BACKGROUND, value);

        database.update(DatabaseHelper.TABLE_SETTINGS, values, DatabaseHelper.SETTINGS_ID + "= ?", new String[]{String.valueOf(1)});

        close();

        return true;
    }

    /**Opens the database.
     */
    public synchronized void open() throws SQLException {
        database = DatabaseHelper.open(context, database);
    }

    /**Closes the database.
     */
    public synchronized void close() {
        database.close();

    }

    /**Inserts the default settings row if none exists yet.
     * This method has to be called first before any other action of this database is allowed because the
     * other methods read that row.
     */
    public void init() {

        open();
        Cursor cursor;
        cursor = database.query(DatabaseHelper.TABLE_SETTINGS, SETTINGS_COLUMNS, null, null, null, null, null);

        // A row is inserted only when the table is empty, so calling init again keeps existing
        // settings.
        if (!cursor.moveToFirst()) {
            ContentValues values = new ContentValues();

            // The default own id is the four-letter text "null", not SQL NULL. A Java null check
            // on getOwnID will not detect it.
            values.put(DatabaseHelper.SETTINGS_OWN_ID, "null");
            values.put(DatabaseHelper.SETTINGS_BACKGROUND, "");
            // The text "0" is converted to integer 0 by the column's INTEGER affinity, so getMuted
            // reads false.
            values.put(DatabaseHelper.SETTINGS_MUTED,"0");
            open();
            database.insert(DatabaseHelper.TABLE_SETTINGS, null, values);
            close();
        }
        cursor.close();
        close();
    }
}
