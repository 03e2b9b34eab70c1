package edu.kit.pse.alushare.control;

import edu.kit.pse.alushare.control.chat.SingleChat;

import java.io.Serializable;

/**
 * Kontakt Klasse
 */
public class Contact implements Serializable, Comparable<Contact> {
	private String id;
	private String name;
	private String note;
	private boolean ignored;
	// The chat holds the database access and is no data of the contact: not serialized.
	private transient SingleChat singleChat;

	/**
	 * Konstruktor
	 * 
	 * @param id
	 *            die ID des Kontakts
	 * @param name
	 *            der Name des Kontaktes
	 * @param note
	 *            Notiz über den Kontakt
	 * @param ignored
	 *            wird er ignoriert true/false
	 */
	public Contact(String id, String name, String note, boolean ignored) {
		this.id = id;
		this.name = name;
		this.note = note;
		this.ignored = ignored;
	}
	
	/**
	 * Links the contact to its chat. The four-argument constructor leaves singleChat null until
	 * setSingleChat is called.
	 */
	public Contact(String id, String name, String note, boolean ignored, SingleChat singleChat) {
		this.id = id;
		this.name = name;
		this.note = note;
		this.ignored = ignored;
		this.singleChat = singleChat;
	}

	/**
	 * Gets the id of a contact
	 * 
	 * @return The id of the contact
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the id of a contact
	 * 
	 * @param id
	 *            The new id of a contact
	 */
	public void setId(String id) {
		// SingleChat uses this id as both its chat id and its only target, so changing it
		// redirects that chat.
		this.id = id;
	}

	/**
	 * Gets the name of a contact
	 * 
	 * @return The name of a contact
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name of a contact
	 * 
	 * @param name
	 *            The new name of a contact
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Gets the note for the contact
	 * 
	 * @return The note for the contact
	 */
	public String getNote() {
		return note;
	}

	/**
	 * Sets a new note for the contact
	 * 
	 * @param note
	 *            The new note of the contact
	 */
	public void setNote(String note) {
		this.note = note;
	}

	/**
	 * Checks whether the contact is ignored
	 * 
	 * @return true is ignored, false otherwise
	 */
	public boolean isIgnored() {
		return ignored;
	}

	/**
	 * Sets ignored state
	 * 
	 * @param ignored
	 *            The new state
	 */
	public void setIgnored(boolean ignored) {
		this.ignored = ignored;
	}
	
	public SingleChat getSingleChat() {
		return singleChat;
	}

	public void setSingleChat(SingleChat singleChat) {
		this.singleChat = singleChat;
	}

	/**
	 * Compares two contacts by their name
	 * 
	 * @param another The other Contact
	 * @return 0 if they are equal.
	 * 
	 */
	@Override
	public int compareTo(Contact another) {
		// Case-sensitive ordering by name. A null name on either side throws NullPointerException,
		// and equal names give 0 even for different contacts.
		int compResult = getName().compareTo(another.getName());
		return compResult;
	}
}
