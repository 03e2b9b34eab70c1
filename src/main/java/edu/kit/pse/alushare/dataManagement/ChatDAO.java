package edu.kit.pse.alushare.dataManagement;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import edu.kit.pse.alushare.control.Contact;
import edu.kit.pse.alushare.control.Group;
import edu.kit.pse.alushare.control.chat.Chat;
import edu.kit.pse.alushare.control.chat.GroupChat;
import edu.kit.pse.alushare.control.chat.SingleChat;
import edu.kit.pse.alushare.control.message.FileMessage;
import edu.kit.pse.alushare.control.message.GroupDeleteMessage;
import edu.kit.pse.alushare.control.message.GroupEditedMessage;
import edu.kit.pse.alushare.control.message.GroupInviteMessage;
import edu.kit.pse.alushare.control.message.GroupLeaveMessage;
import edu.kit.pse.alushare.control.message.Message;
import edu.kit.pse.alushare.control.message.TextMessage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Data access for the tables chat (id, muted, type),
 * messagelist (id, sender_id, target_sender_id, type, content, read_flag, date)
 * and receiverlist (id, receiverlist_id, receiver_id).
 */
public class ChatDAO {
    private SQLiteDatabase database;
    public final String single = "SingleChat";
    public final String group = "GroupChat";
    private GroupDAO groupDAO;
    private ContactDAO contactDAO;
    private String[] CHAT_COLUMNS = {"id", "muted", "type"};
    private String[] MESSAGELIST_COLUMNS = {"id", "sender_id", "target_sender_id", "type", "content", "read_flag", "date"};
    private String[] RECEIVERLIST_COLUMNS = {"id", "receiverlist_id", "receiver_id"};
    private Context context;

    /**
     * Tag for logging
     */
    public static final String TAG = "ChatDAO";

    /**
     * DatabaseController for communication via DAO classes.
     */
    private DatabaseController dbController;

    /**
     * Constructor of class ChatDAO.
     * @param context Context used to open the database.
     * @param dbController Instance of DatabaseController.
     */
    public ChatDAO (Context context, DatabaseController dbController){
        this.dbController = dbController;
        this.context = context;

        groupDAO = new GroupDAO(context);
        contactDAO = new ContactDAO(context);
    }

    /**
     * Edit method for chats.
     * Replaces all content of the old chat with the content of the new chat. Therefore it can also
     * change the chat type from single to group or the other way around.
     * @param oldChat  The original chat.
     * @param newChat The edited chat.
     * @return True if operation was successful, false if not.
     */
    public boolean editChat(Chat oldChat, Chat newChat){
        Cursor cursor;

        if(getChat(oldChat.getChatId()) != null){
            if(oldChat.getChatId().equals(newChat.getChatId())) {
                this.open();
                String id = String.valueOf(newChat.getChatId());

                //search for given chat
                cursor = database.query("chat", CHAT_COLUMNS, "id=?",
                        new String[]{id}, null, null, null);
                if (cursor.moveToFirst()) {

                    //edit muted of given chat
                    this.setMuted(id, newChat.isMuted());

                    //edit type of given chat
                    if(newChat instanceof SingleChat){
                        this.setType(id, single);
                    }else{
                        this.setType(id, group);
                    }

                    //list of messages of the old chat
                    List<Message> oldMessageList = oldChat.getMessages();

                    //list of messages of the new chat
                    List<Message> newMessageList = newChat.getMessages();

                    //delete old message list
                    for (Message message : oldMessageList){
                        dbController.deleteMessage(message);
                    }

                    //add new message list
                    for (Message message : newMessageList){
                        addMessage(message);
                    }
                    cursor.close();
                    this.close();

                    return true;
                }
                cursor.close();
                this.close();
            }
        }
        return false;
    }


    /**
     * Sets the muted flag of an existing chat.
     * @param id The id of the chat.
     * @param muted Whether the chat is muted.
     * @return True if exactly one row was updated, false if not.
     */
    private boolean setMuted(String id, boolean muted){
        this.open();
        int mute = 0;
        if (muted){
            mute = 1;
        }

        ContentValues values = new ContentValues();
        values.put("muted", mute);
        int updateRows = database.update("chat", values, "id=?",
                new String[]{id});
        this.close();
        if(updateRows == 1)
            return true;
        return false;
    }

    /**
     * Sets the type of an existing chat.
     * @param id The id of the chat.
     * @param type The new chat type.
     * @return True if exactly one row was updated, false if not.
     */
    private boolean setType(String id, String type){
        this.open();

        ContentValues values = new ContentValues();
        values.put("type", type);
        int updateRows = database.update("chat", values, "id=?",
                new String[]{id});
        this.close();
        if(updateRows == 1)
            return true;
        return false;
    }

    /**
     * Method to get all chats saved in the database.
     * @return An array list of type Chat containing all chats.
     */
    public List<Chat> getChats(){
        List<Chat> list = new ArrayList<>();

        this.open();
        Cursor cursor = database.query("chat", CHAT_COLUMNS,
                null, null, null, null, null);

        if(cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                Chat chat = cursorToChat(cursor);
                list.add(chat);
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
     * Add method for a chat to the database.
     * If the chat doesn't exist, adds the chat.
     * @param chat  The chat to be added.
     * @return True if the chat didn't exist and was added, false if the chat already exists.
     */
    public boolean addChat(Chat chat){
        this.open();

        if(this.getChat(chat.getChatId()) == null){
            ContentValues values = new ContentValues();
            String muted = "0";
            if(chat.isMuted()){
                muted = "1";
            }
            values.put("muted", muted);
            if(chat instanceof SingleChat)
                values.put("type", single);
            else if(chat instanceof GroupChat)
                values.put("type", group);
            values.put("id", chat.getChatId());
            database.insert("chat", null, values);
            this.close();
            return true;
        }
        this.close();
        return false;
    }

    /**
     * Method for deleting a chat specified by a chat id in the database.
     * @param id The id of the chat to be deleted.
     * @return True if the chat existed and was deleted successfully, false if the chat could not be deleted or does not exist.
     */
    public boolean deleteChat(String id){
        this.open();

        int deletedRows = database.delete("chat", "id=?",
                new String[]{id});
        if(deletedRows == 1){
            List<String> idList = new ArrayList<String>();
            Cursor cursor = database.query("messagelist", MESSAGELIST_COLUMNS,
                    "target_sender_id=?", new String[]{id}, null, null, null);
            if(cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    idList.add(cursor.getString(0));
                    cursor.moveToNext();
                }
                cursor.close();
                database.delete("messagelist", "target_sender_id=?",
                        new String[]{id});
                for (String str : idList) {
                    this.deleteAllReceiver(str);
                }
                this.close();
                return true;
            }
            cursor.close();
            this.close();
            return true;
        }

        this.close();
        return false;
    }

    /**
     * Method for getting the chat specified by a chat id from the database.
     * If the chat exist, gets all messages of this chat and returns the chat.
     * @param id The id of the chat to be searched for.
     * @return The chat if it existed, null if not.
     */
    public Chat getChat(String id){
        this.open();
        Chat chat;

        Cursor cursor = database.query("chat", CHAT_COLUMNS, "id=?",
                new String[]{id}, null, null, null);
        if(cursor.moveToFirst()) {
            chat = cursorToChat(cursor);
            cursor.close();
            this.close();
            return chat;
        }
        cursor.close();
        this.close();
        chat = null;

        return chat;
    }

    public boolean setAllMessagesToRead(String id){
        this.open();
        ContentValues value = new ContentValues();
        value.put("read_flag", 1);

        database.update("messagelist", value, "target_sender_id=? AND read_flag=?",
                new String[]{id, "0"});


        this.close();
        return true;
    }

    /**
     * Method for adding a message to the database.
     * Adds the message to the database and saves the needsToBeSendTo-Information into the database, too.
     * @param message The message to be added.
     * @return True if operation was successful, false if the message type is unknown.
     */
    public boolean addMessage(Message message){
        this.open();

        ContentValues values = new ContentValues();
        values.put("id", message.getId());
        values.put("sender_id", message.getSenderID());
        values.put("target_sender_id", message.getTargetChatId());

        if(message instanceof TextMessage) {
            values.put("type", "textmessage");
            values.put("content", ((TextMessage) message).getText());
        }else if(message instanceof FileMessage) {
            values.put("type", "filemessage");
            values.put("content", ((FileMessage) message).getFilePath());
        }else if(message instanceof GroupEditedMessage){
            values.put("type", "groupeditedmessage");
            values.put("content", ((GroupEditedMessage) message).getText());
        }else if(message instanceof GroupInviteMessage){
            values.put("type", "groupinvitemessage");
            values.put("content", ((GroupInviteMessage) message).getText());
        }else if(message instanceof GroupDeleteMessage){
            values.put("type", "groupdeletemessage");
            values.put("content", ((GroupDeleteMessage) message).getText());
        }else if(message instanceof GroupLeaveMessage){
            values.put("type", "groupleavemessage");
            values.put("content", ((GroupLeaveMessage) message).getText());
        }else{
            this.close();
            return false;
        }

        String read = "0";
        if(message.isRead())
            read = "1";
        values.put("read_flag", read);
        values.put("date", message.getDate().getTime());
        database.insert("messagelist", null, values);


        values = new ContentValues();
        values.put("receiverlist_id", message.getId());
        if(message.getNeedsToBeSendTo() != null){
            List<String> list = message.getNeedsToBeSendTo();
            for (String id : list) {
                values.put("receiver_id", id);
                database.insert("receiverlist", null, values);
            }
        }

        this.close();
        return true;
    }

    /**
     * Method for deleting a given message from the database.
     * If a message with the id of the given message is found, deletes the message and its receiver list.
     * @param message The message to be deleted.
     * @return True if the message existed and was deleted, false if the message does not exist.
     */
    public boolean deleteMessage(Message message){
        this.open();
        int deletedRows = database.delete("messagelist", "id=?",
                new String[]{message.getId()});

        if(deletedRows == 1){
            this.deleteAllReceiver(message.getId());
            this.close();
            return true;
        }
        this.close();

        return false;
    }

    /**
     * Method for getting all messages to the given chat specified by the id from the database.
     * @param id The id of the chat of which the messages should be returned.
     * @return List of all messages to the given chat.
     */
    public List<Message> getMessages(String id){
        List<Message> list = new ArrayList<Message>();
        this.open();

        Cursor cursor = database.query("messagelist", MESSAGELIST_COLUMNS, "target_sender_id=?",
                new String[]{id}, null, null, null);
        if(cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                Message message = cursorToMessage(cursor);
                list.add(message);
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
     * Method for getting only a specified number of messages to the given chat specified by the id
     * from the database.
     * @param id The id of the chat of which the messages should be returned.
     * @param number The number of messages to be returned.
     * @return List of up to the specified number of messages to the given chat.
     */
    public List<Message> getMessages(String id, int number){
        this.open();
        List<Message> known  = getMessages(id);
        List<Message> returnList = new ArrayList<Message>();

        for(int c=0; c<number && c<known.size(); c++){
            returnList.add(known.get(c));
        }

        this.close();
        return returnList;
    }

    /**
     * Collects all messages that still have entries in the receiver list.
     * @return The messages still to be sent, null if the receiver list is empty.
     */
    public List<Message> reTrySendMessages (){
        this.open();
        List<Message> returnList = new ArrayList<Message>();
        List<String> idList = new ArrayList<String>();
        Cursor cursor = database.query("receiverlist", new String[] {"*"}, null, null, null, null, null, null);

        if(cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                if(!idList.contains(cursor.getString(1))) {
                    idList.add(cursor.getString(1));
                }
                cursor.moveToNext();
            }
            for (String id: idList) {
                Cursor cursor2 = database.query("messagelist", MESSAGELIST_COLUMNS, "id=?",
                        new String[]{id}, null, null, null);
                if(cursor2.moveToFirst()){
                    Message message = cursorToMessage(cursor2);
                    returnList.add(message);
                    cursor2.moveToNext();
                }
                cursor2.close();
            }
            cursor.close();
            this.close();
            return returnList;
        }
        cursor.close();
        this.close();
        return null;
    }

    /**
     * Method for getting a list of all receivers specified by id of a sent message.
     * If there is no message with the given id, the list is empty.
     * @param id  The id of the message for which the receivers should be returned.
     * @return List of all receivers specified by id of a sent message.
     */
    public List<String> getReceiver(String id){
        this.open();
        List<String> receiverIds;
        Cursor cursor = database.query("receiverlist", RECEIVERLIST_COLUMNS,"receiverlist_id=?",
                new String[]{id}, null, null, null);
        receiverIds = new ArrayList<>();
        if(cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                receiverIds.add(cursor.getString(2));
                cursor.moveToNext();
            }
        }
        cursor.close();
        this.close();
        return receiverIds;
    }

    /**
     * Private method for deleting a whole receiverlist specified by the message id from the database.
     * @param id The id of the message for which the receiverlist should be deleted.
     * @return Always true.
     */
    private boolean deleteAllReceiver(String id){
        this.open();

        database.delete("receiverlist", "receiverlist_id=?",
                new String[] {id});

        this.close();
        return true;
    }

    /**
     * Method for deleting a specified receiver from the receiver list of a sent message.
     * Searches for the receiver from the message specified by the message id and deletes this receiver.
     * @param message_id  The id of the message of which the receiver should be deleted from the receiver list.
     * @param receiver_id  The id of the receiver which is to be deleted.
     * @return True if exactly one receiver was deleted, false if not.
     */
    public boolean deleteReceiver(String message_id, String receiver_id){
        this.open();
        int deletedRows = database.delete("receiverlist", "receiverlist_id=? and receiver_id=?",
                new String[]{message_id, receiver_id});
        if(deletedRows == 1){
            this.close();
            return true;
        }
        this.close();
        return false;
    }

    /**
     * Converts a cursor in a chat and returns this chat.
     * @param cursor  The cursor to be converted.
     * @return The chat specified by the given cursor.
     */
    private Chat cursorToChat(Cursor cursor){
        Chat chat;

        if(cursor.getString(2).equals(single)){
            //SingleChat representing Contact
            Contact contact = contactDAO.getContact(cursor.getString(0));
            chat = new SingleChat(getMessages(cursor.getString(0)), dbController, contact);
        }else{
            //GroupChat representing Group
            Group group = groupDAO.getGroup(cursor.getString(0));
            chat = new GroupChat(getMessages(cursor.getString(0)), dbController, group, group.getId());
        }
        return chat;
    }

    /**
     * Method for converting a cursor in a message and returning this message.
     * @param cursor  The cursor to be converted.
     * @return The message specified by the given cursor.
     */
    private Message cursorToMessage(Cursor cursor){
        boolean read = false;
        Message message = null;
        if(cursor.getString(5).equals("1")){
            read = true;
        }

        String type = cursor.getString(3);
        if("textmessage".equals(type)) {
            message = new TextMessage(cursor.getString(0), cursor.getString(1), getReceiver(cursor.getString
                    (0)), cursor.getString(2), new Date(Long.parseLong(cursor.getString(6))),
                    cursor.getString(4), read);
        }else if("filemessage".equals(type)){
            File file = new File(cursor.getString(4));
            message = new FileMessage(cursor.getString(0), cursor.getString(1),
                    getReceiver(cursor.getString(0)), cursor.getString(2),
                    new Date(Long.parseLong(cursor.getString(6))), file, file.getName(),
                    file.getPath(), read);
        }else if("groupeditedmessage".equals(type)){
            Group gr = this.decodeGroup(cursor.getString(4));
            message = new GroupEditedMessage(cursor.getString(0), cursor.getString(1), getReceiver(cursor.getString(0)),
                    cursor.getString(2), new Date(Long.parseLong(cursor.getString(6))), gr, read);
        }else if("groupinvitemessage".equals(type)){
            Group gr = this.decodeGroup(cursor.getString(4));
            message = new GroupInviteMessage(cursor.getString(0), cursor.getString(1), getReceiver(cursor.getString(0)),
                    cursor.getString(2), new Date(Long.parseLong(cursor.getString(6))), gr, read);
        }else if("groupdeletemessage".equals(type)){
            Group gr = this.decodeGroup(cursor.getString(4));
            message = new GroupDeleteMessage(cursor.getString(0), cursor.getString(1), getReceiver(cursor.getString(0)),
                    cursor.getString(2), new Date(Long.parseLong(cursor.getString(6))), gr, read);
        }else if("groupleavemessage".equals(type)){
            Group gr = this.decodeGroup(cursor.getString(4));
            message = new GroupLeaveMessage(cursor.getString(0), cursor.getString(1), getReceiver(cursor.getString(0)),
                    cursor.getString(2), new Date(Long.parseLong(cursor.getString(6))),gr, read);
        }

        return message;
    }

    /**
     * Decodes a Group of a given string.
     * @param encodedGroup String which should be decoded.
     * @return The decoded Group, null if decoding failed.
     */
    private Group decodeGroup(String encodedGroup){
        Group grp = null;
        byte[] data;
        Object o;
        try {
            data = Base64.decode(encodedGroup, Base64.DEFAULT);
            ObjectInputStream ois = new ObjectInputStream(
                    new ByteArrayInputStream(data));
            o = ois.readObject();
            ois.close();
            grp = (Group) o;
        } catch (IOException e) {

        } catch (ClassNotFoundException e) {

        }
        return grp;
    }

    /**
     * Opens the database.
     * @throws SQLException
     */
    public synchronized void open() throws SQLException {
        database = DatabaseHelper.open(context, database);

    }

    /**
     * Closes the database.
     */
    public synchronized void close() {
        database.close();
    }
}
