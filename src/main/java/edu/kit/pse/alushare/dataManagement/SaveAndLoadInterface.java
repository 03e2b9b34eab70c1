package edu.kit.pse.alushare.dataManagement;

import edu.kit.pse.alushare.control.Broadcastlist;
import edu.kit.pse.alushare.control.Contact;
import edu.kit.pse.alushare.control.Group;
import edu.kit.pse.alushare.control.Settings;
import edu.kit.pse.alushare.control.chat.Chat;
import edu.kit.pse.alushare.control.message.Message;

import java.util.List;

/**
 * This is the contract for storing and loading the app's messages, chats, settings, contacts,
 * broadcastlists and groups. Most methods return a boolean that reports success. The edit methods
 * take the stored object and its replacement. ContactDAO.editContact and GroupDAO.editGroup write
 * only when both objects carry the same id, and return false otherwise. loadMessages caps its
 * result at maxMessages, while loadAllMessages returns every message of the chat. The settings
 * methods work on one settings record, which has to exist before they are used (see
 * SettingsDAO.init).
 */
public interface SaveAndLoadInterface {

    /**Returns the messages stored in this chat, up to a maximum of maxMessages.
     * This method is required to load the messages stored in the database.
     *
     * @param chat
     * @param maxMessages
     * @return List
     */
    List<Message> loadMessages(Chat chat, int maxMessages);

    /**
     * This method saves or replaces an Message in the database
     *
     * @param mess
     * @return boolean
     */
    boolean saveMessage(Message mess);

    //chat

    /**Returns the stored chats/conversations.
     *
     * @return List
     */
    List<Chat> loadChats();

    /** Loads and returns all messages from the given chat
     *
     * @param chat
     * @return List
     */
    List<Message> loadAllMessages(Chat chat);

    /** Loads the muted setting from the database
     *
     * @return boolean
     */
    boolean getSettingsMuted();

    /**
     * Get status of all unsent Messages and return list of all Messages with status "unsent"
     *
     * @return List
     */
    List<Message> reTrySendMessages();

    /**
     * This method sets all messages to read by the given chatID
     *
     * @param chatId
     * @return boolean
     */
    boolean setAllMessagesToRead(String chatId);

    /**
     * This method changes an contact by the given oldContact and newContact.
     * The method than replaces the Contact instance 'oldContact' by 'newContact' in the Contactlist
     *
     * @param oldContact
     * @param newContact
     * @return boolean
     */
    boolean editContact(Contact oldContact, Contact newContact);

    /**
     * This method is used to delete a message from the database
     *
     * @param mess
     * @return boolean
     */
    boolean deleteMessage(Message mess);

    /**
     * This method is used to edit an existing Chat
     *
     * @param oldChat
     * @param newChat
     * @return boolean
     */
    boolean editChat(Chat oldChat, Chat newChat);

    /**
     * Save a chat object in the database.
     *
     * @param cha
     * @return boolean
     */
    boolean saveChat(Chat cha);

    /**
     *This method sets the ownID in the database and therefore sets the ID for the app (/user).
     *
     * @param id
     * @return boolean
     */
    boolean setOwnID(String id);

    /** Returns the Settings object currently in use
     *
     * @return Settings
     */
    Settings loadSettings();

    /**
     * This method loads and retrieves the OwnID from database.
     *
     * @return String
     */
    String getOwnID();

    /**
     * saveSettings method is used to edit the settings instance in database
     *
     * @param newSettings
     * @return boolean
     */
    boolean saveSettings(Settings newSettings);

    /**
     * This method sets the status of the switch "Muted" or "Not muted" in the database
     *
     * @param muted
     * @return boolean
     */
    boolean setSettingsMuted(boolean muted);

    /**This method is used to delete a chat stored in the database.
     *
     * @param cha
     * @return boolean
     */
    boolean deleteChat(Chat cha);

    /**This method is used to delete a contact stored in the database.
     *
     * @param contact
     * @return boolean
     */
    boolean deleteContact(Contact contact);

    /**This method is used to delete a broadcastlist stored in database.
     *
     * @param list
     * @return boolean
     */
    boolean deleteBroadcastlist(Broadcastlist list);

    /**This method saves a single broadcastlist into the database
     *
     * @param list
     * @return boolean
     */
    boolean saveBroadcastlist(Broadcastlist list);

    /**This method edits an existing broadcastlist.
     *
     * @param oldList
     * @param newList
     * @return boolean
     */
    boolean editBroadcastlist(Broadcastlist oldList, Broadcastlist newList);

    /**This method saves a contact instance in the database.
     *
     * @param cont
     * @return boolean
     */
    boolean saveContact(Contact cont);

    /**This method loads all broadcastlists from the database.
     *
     * @return List
     */
    List<Broadcastlist> loadBroadcastlists();

    /**This method removes a receiver from a broadcastlist.
     *
     * @param listID
     * @param contID
     * @return boolean
     */
    boolean deleteReceiver(String listID, String contID);

    /**This method loads all contacts from the database
     *
     * @return List
     */
    List<Contact> loadContacts();

    //group

    /**This method deletes a group from the database
     *
     * @param group
     * @return boolean
     */
    boolean deleteGroup(Group group);

    /**This method edits a group
     *
     * @param oldGroup
     * @param newGroup
     * @return boolean
     */
    boolean editGroup(Group oldGroup, Group newGroup);

    /**This method saves a group
     *
     * @param group
     * @return boolean
     */
    boolean saveGroup(Group group);

    /**This method loads all groups from the database
     *
     * @return List
     */
    List<Group> loadGroups();
}
