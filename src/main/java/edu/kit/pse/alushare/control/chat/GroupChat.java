/*
 * Binds a chat to a Group: its targets are the group's member ids, and its chat id is passed in on
 * its own rather than taken from the group.
 */
package edu.kit.pse.alushare.control.chat;

import edu.kit.pse.alushare.control.Group;
import edu.kit.pse.alushare.control.message.Message;
import edu.kit.pse.alushare.dataManagement.SaveAndLoadInterface;

import java.util.List;

/**
 * GroupChat
 */
public class GroupChat extends Chat {

	private Group group;
	private String chatId;

	public GroupChat(List<Message> messages, SaveAndLoadInterface saveandload, Group group, String chatId) {
		super(messages, saveandload);
		this.group = group;
		this.chatId = chatId;
	}

	public Group getGroup() {
		return group;
	}

	@Override
	public List<String> getTargetIDs() {
		// Returns the group's own list, not a copy, so adding to it adds a member to the group.
		return group.getIdList();
	}

	@Override
	public String getChatId() {
		return chatId;
	}
}
