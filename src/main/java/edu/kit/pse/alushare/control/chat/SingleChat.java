/*
 * Binds a chat to one Contact, whose id serves both as the chat id and as the only target of its
 * messages.
 */
package edu.kit.pse.alushare.control.chat;

import edu.kit.pse.alushare.control.Contact;
import edu.kit.pse.alushare.control.message.Message;
import edu.kit.pse.alushare.dataManagement.SaveAndLoadInterface;

import java.util.LinkedList;
import java.util.List;

/**
 * SingleChat
 */
public class SingleChat extends Chat {

	private Contact contact;

	public SingleChat(List<Message> messages, SaveAndLoadInterface saveandload, Contact contact) {
		super(messages, saveandload);
		this.contact = contact;
	}

	@Override
	public List<String> getTargetIDs() {
		// A new list on each call, so callers may change it without touching the contact; it
		// always holds exactly one entry.
		List<String> targetIDs = new LinkedList<String>();
		targetIDs.add(contact.getId());
		return targetIDs;
	}

	public Contact getContact() {
		return contact;
	}

	@Override
	public String getChatId() {
		return contact.getId();
	}
}
