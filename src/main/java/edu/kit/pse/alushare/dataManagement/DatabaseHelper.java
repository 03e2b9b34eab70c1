package edu.kit.pse.alushare.dataManagement;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * DatabaseHelper
 * Is used to define all Table, Columns, Constants etc.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	//Table names
	public static final String TABLE_BROADCASTLIST = "broadcastlist";
	public static final String TABLE_RECEIVERLIST = "receiverlist";
	public static final String TABLE_SETTINGS = "settings";
	public static final String TABLE_CHAT = "chat";
	public static final String TABLE_MESSAGELIST = "messagelist";
	public static final String TABLE_BROADCAST_MEMBERLIST = "broadcast_memberlist";
	/**
	 * A bare "group" would clash with the SQL keyword and would have to be quoted in every
	 * statement.
	 */
	public static final String TABLE_GROUP = "table_group";
	public static final String TABLE_GROUP_MEMBERLIST = "table_group_memberlist";
	public static final String TABLE_CONTACTLIST = "contactlist";

	//Common column names
	public static final String ID = "id";
	/**
	 * ID, SETTINGS_ID, CHAT_ID, GROUP_ID, CONTACT_ID and the other *_ID key names all equal "id",
	 * so any of them selects the key column.
	 */
	public static final String RECEIVERLIST_ID = "receiverlist_id";

	//SettngsList table - column names
	public static final String SETTINGS_ID = "id";
	public static final String SETTINGS_OWN_ID = "own_id";
	public static final String SETTINGS_BACKGROUND = "background";
	public static final String SETTINGS_MUTED = "muted";
	
	//Broadcastlist table - column names
	public static final String BROADCASTLIST_ID = "id";
	public static final String BROADCASTLIST_NAME = "name";
	public static final String BROADCASTLIST_NOTE = "note";


	//Broadcast_Memberlist table - column names
	public static final String BROADCAST_MEMBERLIST_ID = "broadcast_memberlist_id";
	public static final String BROADCAST_MEMBER_ID = "broadcast_member_id";

	//Receiverlist table - column names
	public static final String RECEIVER_ID = "receiver_id";
	
	//Chat table - column names
	public static final String CHAT_ID = "id";
	public static final String CHAT_MUTED = "muted";
	public static final String CHAT_TYPE = "type";
	
	//Messagelist table - column names
	public static final String MESSAGELIST_ID = "id";
	public static final String MESSAGE_SENDER_ID = "sender_id";
	/**
	 * This constant maps to the column "target_sender_id". Queries must use the constant, not a
	 * name guessed from its identifier.
	 */
	public static final String MESSAGE_TARGET_CHAT_ID = "target_sender_id";
	public static final String MESSAGE_TYPE = "type";
	public static final String MESSAGE_CONTENT = "content";
	public static final String MESSAGE_READ_FLAG = "read_flag";
	public static final String MESSAGE_DATE = "date";
	
	//Group - column names
	public static final String GROUP_ID = "id";
	public static final String GROUP_NAME = "name";
	public static final String GROUP_NOTE = "note";
	public static final String GROUP_ADMIN = "admin";
	
	//Group_Memberlist table - column names
	public static final String GROUP_MEMBERLIST_ID = "group_memberlist_id";
	/**
	 * Each group memberlist row links one group to one member. GROUP_MEMBERLIST_ID holds the
	 * group's id, so a group with 3 members has 3 rows.
	 */
	public static final String GROUP_MEMBER_ID = "group_member_id";

	//Contact table - column names
	public static final String CONTACT_ID = "id";
	/**
	 * A contact row has the order id, name, note, ignored. The DAOs read it by these positions.
	 */
	public static final String CONTACT_NAME = "name";
	public static final String CONTACT_NOTE = "note";
	public static final String CONTACT_IGNORED = "ignored";

	//Table Create statement
	//Broadcastlist table create statement
	public static final String CREATE_TABLE_BROADCASTLIST = "CREATE TABLE "
			+ TABLE_BROADCASTLIST + "(" + ID + " TEXT PRIMARY KEY, "
											+ BROADCASTLIST_NAME + " TEXT, " + BROADCASTLIST_NOTE + " TEXT )";
	
	//Broadcast_Memberlist table create statement
	public static final String CREATE_TABLE_BROADCAST_MEMBERLIST = "CREATE TABLE "
			+ TABLE_BROADCAST_MEMBERLIST + "(" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
											    + BROADCAST_MEMBERLIST_ID + " TEXT, " + BROADCAST_MEMBER_ID + " TEXT )";
	
	//settings table create statement
	public static final String CREATE_TABLE_SETTINGS = "CREATE TABLE " 
			+ TABLE_SETTINGS + "(" + SETTINGS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
									 + SETTINGS_OWN_ID + " TEXT, " + SETTINGS_BACKGROUND + " TEXT, " + SETTINGS_MUTED + " INTEGER )";

	//Chat table create statement
	public static final String CREATE_TABLE_CHAT = "CREATE TABLE "
			+ TABLE_CHAT + "(" + CHAT_ID + " TEXT PRIMARY KEY, "
									 + CHAT_MUTED + " INTEGER, " + CHAT_TYPE + " TEXT )";
	
	//Messagelist table create statement
	public static final String CREATE_TABLE_MESSAGELIST = "CREATE TABLE "
			+ TABLE_MESSAGELIST + "(" + MESSAGELIST_ID + " TEXT PRIMARY KEY, " + MESSAGE_SENDER_ID + " TEXT, "
									  + MESSAGE_TARGET_CHAT_ID + " TEXT, " + MESSAGE_TYPE + " TEXT, "
									  + MESSAGE_CONTENT + " TEXT, " + MESSAGE_READ_FLAG + " INTEGER, " + MESSAGE_DATE + " INTEGER )";
	
	//Receiverlist table create statement
	public static final String CREATE_TABLE_RECEIVERLIST = "CREATE TABLE "
			+ TABLE_RECEIVERLIST + "(" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ RECEIVERLIST_ID + " TEXT, " + RECEIVER_ID + " TEXT )";
	
	//Group table create statement
	public static final String CREATE_TABLE_GROUP = "CREATE TABLE "
			+ TABLE_GROUP + "(" + GROUP_ID + " TEXT PRIMARY KEY, " + GROUP_NAME + " TEXT, "
									  + GROUP_NOTE + " TEXT, " + GROUP_ADMIN + " TEXT )";
	
	//Group_Memberlist table create statement
	public static final String CREATE_TABLE_GROUP_MEMBERLIST = "CREATE TABLE "
			+ TABLE_GROUP_MEMBERLIST + "(" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ GROUP_MEMBERLIST_ID + " TEXT, " + GROUP_MEMBER_ID + " TEXT )";

	//Contactlist table create statement
	public static final String CREATE_TABLE_CONTACTLIST = "CREATE TABLE "
			+ TABLE_CONTACTLIST + "(" + CONTACT_ID + " TEXT PRIMARY KEY, " + CONTACT_NAME + " TEXT, "
									  + CONTACT_NOTE + " TEXT, " + CONTACT_IGNORED + " INTEGER )";

	//DatabaseName and version
	private static final int DATABASE_VERSION = 1;
	/**
	 * This is the database file name. Changing it opens a new, empty database and leaves the old
	 * data unreachable.
	 */
	private static final String DATABASE_NAME = "AluShareDatabaseManager";

	public DatabaseHelper(Context cont) {
		// Raising DATABASE_VERSION above 1 makes the framework call onUpgrade, which deletes all
		// stored data.
		super(cont, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * onCreate runs only when the database file does not exist yet, on the first
	 * getWritableDatabase call.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// creating required tables
		db.execSQL(CREATE_TABLE_BROADCASTLIST);
		db.execSQL(CREATE_TABLE_BROADCAST_MEMBERLIST);
		// The settings table starts empty. SettingsDAO.init inserts the single row that the other
		// SettingsDAO methods read.
		db.execSQL(CREATE_TABLE_SETTINGS);
		db.execSQL(CREATE_TABLE_CHAT);
		db.execSQL(CREATE_TABLE_MESSAGELIST);
		db.execSQL(CREATE_TABLE_RECEIVERLIST);
		db.execSQL(CREATE_TABLE_GROUP);
		db.execSQL(CREATE_TABLE_GROUP_MEMBERLIST);
		db.execSQL(CREATE_TABLE_CONTACTLIST);
	}

	/**
	 * Every table is dropped and recreated, whatever oldVersion and newVersion are, so all
	 * contacts, groups, chats, messages and settings are lost.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// on upgrade drop older tables
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_BROADCASTLIST);
		// IF EXISTS keeps a drop from failing when a table was never created.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_BROADCAST_MEMBERLIST);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SETTINGS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGELIST);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECEIVERLIST);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUP);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUP_MEMBERLIST);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTLIST);
		// create new tables
		onCreate(db);
	}


	/**
	 * Opens the database for a DAO. A call of the DAO nested in another of its calls, or running
	 * on another thread, shares the database that is still open and adds a reference; each close
	 * of the DAO releases one, and the last release closes it. Otherwise a new helper opens it;
	 * the first getWritableDatabase on a device runs onCreate.
	 * @param context Context used to open the database.
	 * @param database The database of the DAO's last open, or null.
	 * @return The database the DAO uses until its close.
	 */
	static SQLiteDatabase open(Context context, SQLiteDatabase database) {
		if (database != null && database.isOpen()) {
			database.acquireReference();
			return database;
		}
		return new DatabaseHelper(context).getWritableDatabase();
	}
}
