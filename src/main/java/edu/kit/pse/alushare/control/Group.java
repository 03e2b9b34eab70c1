package edu.kit.pse.alushare.control;

import edu.kit.pse.alushare.control.chat.GroupChat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Gruppe Klasse
 */
public class Group implements Serializable, Comparable<Group> {
	// The value the class had while groupChat was serialized, so groups encoded by peers with
	// that build still decode.
	private static final long serialVersionUID = 8090741826756510780L;
	private String id;
	/**
	 * Nothing here requires adminId to appear in idList.
	 */
	private String adminId;
	private String name;
	private String note;
	private List<String> idList = new ArrayList<String>();
	// The chat holds the database access and is no data of the group: not serialized.
	private transient GroupChat groupChat;

	/**
	 * Konstruktor
	 * 
	 * @param id
	 *            die ID der Gruppe
	 * @param adminId
	 *            die ID des Admins
	 * @param idList
	 *            eine Liste mit den IDs aller Mitglieder
	 * @param name
	 *            der Name der Gruppe
	 * @param note
	 *            eine Notiz zur Gruppe
	 */
	public Group(String id, String adminId, List<String> idList, String name, String note) {
		this.id = id;
		this.adminId = adminId;
		// Keeps the caller's list rather than a copy, so members added here also show up in that
		// list.
		this.idList = idList;
		this.name = name;
		this.note = note;
	}

	/**
	 * Konstruktor ohne elegierte Id
	 * 
	 * 
	 * @param adminId
	 *            die ID des Admins
	 * @param idList
	 *            eine Liste mit den IDs aller Mitglieder
	 * @param name
	 *            der Name der Gruppe
	 * @param note
	 *            eine Notiz zur Gruppe
	 */
	public Group(String adminId, List<String> idList, String name, String note) {
		this.adminId = adminId;
		this.idList = idList;
		this.name = name;
		this.note = note;
		// The generated id is 40 characters from the alphabet in randomId.
		this.id = randomId();
	}

	/**
	 * Adds a member to the group
	 * 
	 * @param id
	 *            The ID of the new member
	 * @return true if the member is successfully added, false otherwise
	 */
	public boolean addMember(String id) {
		boolean done = false;
		// Duplicates are rejected by String equality, and the method returns false for them. If
		// idList is null, this throws.
		if (!idList.contains(id)) {
			idList.add(id);
			done = true;
		}
		return done;
	}

	/**
	 * Gets the group ID
	 * 
	 * @return The group ID
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the group ID
	 * 
	 * @param id
	 *            The new group ID
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Gets the group name
	 * 
	 * @return The group name
	 */
	public String getName() {
		return name;
	}

	/**
	 * sets the group name
	 * 
	 * @param name
	 *            The new group name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Gets the group note
	 * 
	 * @return The group note
	 */
	public String getNote() {
		return note;
	}

	/**
	 * Sets the group note
	 * 
	 * @param note
	 *            The new group note
	 */
	public void setNote(String note) {
		this.note = note;
	}

	/**
	 * Gets the admin ID
	 * 
	 * @return The admin ID
	 */
	public String getAdminId() {
		return adminId;
	}

	/**
	 * Gets the IDs of the contacts in the group
	 * 
	 * @return List of IDs
	 */
	public List<String> getIdList() {
		// Returns the live list. GroupChat.getTargetIDs hands out the same list, so edits there
		// change the members.
		return idList;
	}

	/**
	 * Sets a new list of IDs
	 * 
	 * @param idList
	 *            The new list
	 */
	public void setIdList(List<String> idList) {
		this.idList = idList;
	}
	
	public GroupChat getGroupChat() {
		return groupChat;
	}

	/**
	 * Neither constructor sets this, so it stays null until this setter is called.
	 */
	public void setGroupChat(GroupChat groupChat) {
		this.groupChat = groupChat;
	}

	/**
	 * Erzeugt eine zufällige ID für die Gruppe
	 * 
	 * @return id
	 */
	private String randomId() {

		// Builds the id from digits and lowercase letters. Nothing checks it against the ids of
		// existing groups.
		final String alphabet = "0123456789qwertzuioplkjhgfdsayxcvbnm";
		final int N = alphabet.length();
		final int length = 40;

		char[] text = new char[length];
		int random;
		Random r;
		// Random
		// Werte in ein Array schreiben
		for (int i = 0; i < length; i++) {
			r = new Random();
			random = r.nextInt(N);
			text[i] = alphabet.charAt(random);
		}
		return new String(text);
	}

	/**
	 * Compares two groups by their group name
	 * 
	 * @param another The other Group
	 * @return 0 if they are equal.
	 * 
	 */
	@Override
	public int compareTo(Group another) {
		// Case-sensitive ordering by name. A null name on either side throws NullPointerException.
		int compResult = getName().compareTo(another.getName());
		return compResult;
	}

	public void setAdminId(String adminId) {
		this.adminId = adminId;
	}
}
