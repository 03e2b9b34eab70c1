package edu.kit.pse.alushare.control.message;

import android.os.Bundle;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Abstract-class for all Messages
 */
public abstract class Message implements Serializable {

	/**
	 * The UID
	 */
	private static final long serialVersionUID = 7L;

	private String id;
	private String senderID;
	private String targetChatId;
	private List<String> needsToBeSendTo;
	private Date date;
	private boolean read;

	// Konstruktor für empfangene Nachricht
	public Message(String id, String senderID, List<String> needsToBeSendTo, String targetChatId, Date date,
			boolean read) {
		// Takes id and read state from the caller instead of generating them.
		this.id = id;
		this.senderID = senderID;
		this.needsToBeSendTo = needsToBeSendTo;
		this.targetChatId = targetChatId;
		this.date = date;
		this.read = read;
		this.id = id;
	}

	/**
	 * Konstruktor ohne ID
	 * 
	 * @param senderID
	 * @param needsToBeSendTo
	 * @param targetChatId
	 * @param date
	 */
	public Message(String senderID, List<String> needsToBeSendTo, String targetChatId, Date date) {
		// Gets a fresh random id, and read starts as false.
		this.id = randomId();
		this.senderID = senderID;
		this.needsToBeSendTo = needsToBeSendTo;
		this.targetChatId = targetChatId;
		this.date = date;
		read = false;
	}

	/**
	 * Konstruktor für Chatnachricht
	 * 
	 * @param senderID
	 * @param targetChatID
	 * @param date
	 */
	public Message(String senderID, String targetChatID, Date date) {
		// needsToBeSendTo stays null here, so callers of getNeedsToBeSendTo must handle null. read
		// keeps its default of false.
		this.id = randomId();
		this.senderID = senderID;
		this.targetChatId = targetChatID;
		this.date = date;
	}

	/**
	 * Gets the sender ID
	 * 
	 * @return The sender ID
	 */
	public String getSenderID() {
		return senderID;
	}

	/**
	 * Gets the receiver IDs
	 * 
	 * @return The receiver IDs
	 */
	public List<String> getNeedsToBeSendTo() {
		return needsToBeSendTo;
	}

	/**
	 * Gets the Target Chat ID
	 * 
	 * @return The Target Chat ID
	 */
	public String getTargetChatId() {
		return targetChatId;
	}

	/**
	 * Gets the date of sending
	 * 
	 * @return The date of sending
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * Checks whether the message is read or not
	 * 
	 * @return true if the message is read, false otherwise
	 */
	public boolean isRead() {
		return read;
	}

	/**
	 * Marks message as read
	 */
	public void markAsRead() {
		this.read = true;
	}

	/**
	 * Generates a random id
	 * 
	 * @return The random id
	 */
	protected String randomId() {
		// Covers the full long range, so ids may be negative; for example, -42 becomes "-42".
		// Uniqueness is never checked.
		Random randomno = new Random();
		long value = randomno.nextLong();
		return String.valueOf(value);
	}

	/**
	 * Gets the id
	 * 
	 * @return The id
	 */
	public String getId() {
		return this.id;
	}

	public void setNeedsToBeSendTo(List<String> needsToBeSendTo) {
		this.needsToBeSendTo = needsToBeSendTo;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public void setTargetChatId(String targetChatId) {
		this.targetChatId = targetChatId;
	}

	/**
	 * Subclasses store a TYPE string and the message object itself under MESSAGE.
	 */
	public abstract Bundle putIntoBundle();
}
