/*
 * The common base for group messages. It adds the Group a change concerns to the Message fields
 * and offers the same three constructor forms as Message: one that rebuilds a message with a known
 * id and read state, and two that draw a new random id. Subclasses encode the group in getText.
 */
package edu.kit.pse.alushare.control.message;

import edu.kit.pse.alushare.control.Group;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Abstract-class for all Group Messages
 */
public abstract class GroupSystemMessage extends Message implements Serializable {

	/**
	 * The UID
	 */
	private static final long serialVersionUID = 3L;

	/**
	 * Protected so subclasses can encode it in getText; it is not transient, so it is serialized
	 * with the message.
	 */
	protected Group group;

	public GroupSystemMessage(String id, String senderID, List<String> needsToBeSendTo, String targetChatId,
			Date date, Group group, boolean read) {
		super(id, senderID, needsToBeSendTo, targetChatId, date, read);
		this.group = group;
	}

	/**
	 * Gets a random id and read state false from Message.
	 */
	public GroupSystemMessage(String senderID, List<String> needsToBeSendTo, String targetChatId, Date date,
			Group group) {
		super(senderID, needsToBeSendTo, targetChatId, date);
		this.group = group;
	}

	/**
	 * Leaves the recipient list null until setNeedsToBeSendTo is called.
	 */
	public GroupSystemMessage(String senderID, String targetChatId, Date date, Group group) {
		super(senderID, targetChatId, date);
		this.group = group;
	}

	/**
	 * Gets the group
	 * 
	 * @return The group
	 */
	public Group getGroup() {
		return group;
	}

	/**
	 * Sets the group
	 * 
	 * @param group
	 *            The new group
	 */
	public void setGroup(Group group) {
		this.group = group;
	}

	public abstract String getText();
	
	
}
