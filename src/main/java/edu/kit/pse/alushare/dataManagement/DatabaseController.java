package edu.kit.pse.alushare.dataManagement;

import android.content.Context;

import edu.kit.pse.alushare.control.Broadcastlist;
import edu.kit.pse.alushare.control.Contact;
import edu.kit.pse.alushare.control.Group;
import edu.kit.pse.alushare.control.Settings;
import edu.kit.pse.alushare.control.chat.Chat;
import edu.kit.pse.alushare.control.message.Message;

import java.util.List;

/**
 * Implementation of SaveAndLoadInterface used by the GUI and the network.
 * Hands every call on to the DAO of the concerned table.
 */
public class DatabaseController implements SaveAndLoadInterface {

    /**
     * Tag for logging
     */
    public static final String TAG = "DatabaseController";

    private ContactDAO contactDAO;
    private GroupDAO groupDAO;
    private BroadcastDAO broadcastDAO;
    private ChatDAO chatDAO;
    private SettingsDAO settingsDAO;

    /**
     * Constructor of class DatabaseController.
     * Inserts the settings row first if none exists yet, then creates the DAOs.
     * @param context Context used to open the database.
     */
    public DatabaseController(Context context){
        settingsDAO = new SettingsDAO(context);
        settingsDAO.init();

        contactDAO = new ContactDAO(context);
        groupDAO = new GroupDAO(context);
        broadcastDAO = new BroadcastDAO(context);
        chatDAO = new ChatDAO(context, this);
    }

    //message

    /**
     * Method for getting up to maxMessages messages of the given chat.
     * @param chat The chat of which the messages should be returned.
     * @param maxMessages The maximum number of messages to be returned.
     * @return List of at most maxMessages messages of the given chat.
     */
    @Override
    public List<Message> loadMessages(Chat chat, int maxMessages){
        return chatDAO.getMessages(chat.getChatId(), maxMessages);
    }

    /**
     * Method for saving a message and its receiver list.
     * @param mess The message to be saved.
     * @return True if operation was successful, false if the message type is unknown.
     */
    @Override
    public boolean saveMessage(Message mess){
        return chatDAO.addMessage(mess);
    }

    /**
     * Method for deleting a message and its receiver list.
     * @param mess The message to be deleted.
     * @return True if the message existed and was deleted, false if not.
     */
    @Override
    public boolean deleteMessage(Message mess){
        return chatDAO.deleteMessage(mess);
    }

    /**
     * Method for getting all messages of the given chat.
     * @param chat The chat of which the messages should be returned.
     * @return List of all messages of the given chat.
     */
    @Override
    public List<Message> loadAllMessages(Chat chat){
        return chatDAO.getMessages(chat.getChatId());
    }

    /**
     * Collects all messages that still have entries in the receiver list.
     * @return The messages still to be sent, null if the receiver list is empty.
     */
    @Override
    public List<Message> reTrySendMessages(){
        return chatDAO.reTrySendMessages();
    }

    /**
     * Marks all messages of the chat with the given id as read.
     * @param chatId The id of the chat.
     * @return Always true.
     */
    @Override
    public boolean setAllMessagesToRead(String chatId){
        return chatDAO.setAllMessagesToRead(chatId);
    }

    /**
     * Method for deleting a receiver from the receiver list of a sent message.
     * @param listID The id of the message.
     * @param contID The id of the receiver.
     * @return True if exactly one receiver was deleted, false if not.
     */
    @Override
    public boolean deleteReceiver(String listID, String contID){
        return chatDAO.deleteReceiver(listID, contID);
    }

    //chat

    /**
     * Method to get all chats saved in the database.
     * @return List of all chats.
     */
    @Override
    public List<Chat> loadChats(){
        return chatDAO.getChats();
    }

    /**
     * Method for getting the chat specified by a chat id.
     * @param id The id of the chat.
     * @return The chat if it exists, null if not.
     */
    public Chat getChat(String id){
        return chatDAO.getChat(id);
    }

    /**
     * Add method for a chat.
     * @param cha The chat to be saved.
     * @return True if the chat didn't exist and was added, false if the chat already exists.
     */
    @Override
    public boolean saveChat(Chat cha){
        return chatDAO.addChat(cha);
    }

    /**
     * Edit method for chats.
     * @param oldChat The original chat.
     * @param newChat The edited chat.
     * @return True if operation was successful, false if not.
     */
    @Override
    public boolean editChat(Chat oldChat, Chat newChat){
        return chatDAO.editChat(oldChat, newChat);
    }

    /**
     * Method for deleting a chat and its messages.
     * @param cha The chat to be deleted.
     * @return True if the chat existed and was deleted, false if not.
     */
    @Override
    public boolean deleteChat(Chat cha){
        return chatDAO.deleteChat(cha.getChatId());
    }

    //settings

    /**
     * Returns the muted setting of the whole app.
     * @return True if muted, false if not.
     */
    @Override
    public boolean getSettingsMuted(){
        return settingsDAO.getMuted();
    }

    /**
     * Sets the muted setting of the whole app.
     * @param muted Whether the app is muted.
     * @return Always true.
     */
    @Override
    public boolean setSettingsMuted(boolean muted){
        return settingsDAO.setMuted(muted);
    }

    /**
     * Sets the own id.
     * @param id The new own id.
     * @return Always true.
     */
    @Override
    public boolean setOwnID(String id){
        return settingsDAO.setOwnID(id);
    }

    /**
     * Returns the own id.
     * @return The own id, the text "null" if none was set.
     */
    @Override
    public String getOwnID(){
        return settingsDAO.getOwnID();
    }

    /**
     * Returns the stored settings.
     * @return Settings
     */
    @Override
    public Settings loadSettings(){
        return settingsDAO.getSettings();
    }

    /**
     * Replaces the stored settings with the given settings.
     * @param newSettings The new settings.
     * @return True if the settings row was updated, false if not.
     */
    @Override
    public boolean saveSettings(Settings newSettings){
        return settingsDAO.editSettings(newSettings);
    }

    //contact

    /**
     * Adds a contact.
     * @param cont The contact to be saved.
     * @return boolean
     */
    @Override
    public boolean saveContact(Contact cont){
        return contactDAO.addContact(cont);
    }

    /**
     * Loads the contact with the given id.
     * @param id The id of the contact.
     * @return The contact, null if no contact has this id.
     */
    public Contact getContact(String id){
        return contactDAO.getContact(id);
    }

    /**
     * Returns all contacts.
     * @return List
     */
    @Override
    public List<Contact> loadContacts(){
        return contactDAO.getAllContacts();
    }

    /**
     * Replaces oldContact by newContact if both have the same id.
     * @param oldContact The stored contact.
     * @param newContact The edited contact.
     * @return True if the contact was updated, false if not.
     */
    @Override
    public boolean editContact(Contact oldContact, Contact newContact){
        return contactDAO.editContact(oldContact, newContact);
    }

    /**
     * Deletes the contact and its chat.
     * @param contact The contact to be deleted.
     * @return True if the contact existed and was deleted, false if not.
     */
    @Override
    public boolean deleteContact(Contact contact){
        boolean deleted = contactDAO.deleteContact(contact.getId());
        // A chat without its contact could not be loaded any more.
        chatDAO.deleteChat(contact.getId());
        return deleted;
    }

    //broadcastlist

    /**
     * Adds a broadcast list and its members.
     * @param list The broadcast list to be saved.
     * @return True if operation was successful, false if not.
     */
    @Override
    public boolean saveBroadcastlist(Broadcastlist list){
        return broadcastDAO.addBroadcastlist(list);
    }

    /**
     * Returns all broadcast lists.
     * @return List
     */
    @Override
    public List<Broadcastlist> loadBroadcastlists(){
        return broadcastDAO.getAllBroadcastlists();
    }

    /**
     * Replaces oldList by newList if both have the same id.
     * @param oldList The stored broadcast list.
     * @param newList The edited broadcast list.
     * @return True if operation was successful, false if not.
     */
    @Override
    public boolean editBroadcastlist(Broadcastlist oldList, Broadcastlist newList){
        return broadcastDAO.editBroadcastlist(oldList, newList);
    }

    /**
     * Deletes a broadcast list and its members.
     * @param list The broadcast list to be deleted.
     * @return True if operation was successful, false if not.
     */
    @Override
    public boolean deleteBroadcastlist(Broadcastlist list){
        return broadcastDAO.deleteBroadcastlist(list.getId());
    }

    //group

    /**
     * Adds a group and its members.
     * @param group The group to be saved.
     * @return boolean
     */
    @Override
    public boolean saveGroup(Group group){
        return groupDAO.addGroup(group);
    }

    /**
     * Loads the group with the given id.
     * @param id The id of the group.
     * @return The group, null if no group has this id.
     */
    public Group getGroup(String id){
        return groupDAO.getGroup(id);
    }

    /**
     * Returns all groups.
     * @return List
     */
    @Override
    public List<Group> loadGroups(){
        return groupDAO.getAllGroups();
    }

    /**
     * Replaces oldGroup by newGroup if both have the same id.
     * @param oldGroup The stored group.
     * @param newGroup The edited group.
     * @return True if the group was updated, false if not.
     */
    @Override
    public boolean editGroup(Group oldGroup, Group newGroup){
        return groupDAO.editGroup(oldGroup, newGroup);
    }

    /**
     * Deletes the group, its memberlist and its chat. The member contacts stay.
     * @param group The group to be deleted.
     * @return Always true.
     */
    @Override
    public boolean deleteGroup(Group group){
        boolean deleted = groupDAO.deleteGroup(group.getId());
        // A chat without its group could not be loaded any more.
        chatDAO.deleteChat(group.getId());
        return deleted;
    }
}
