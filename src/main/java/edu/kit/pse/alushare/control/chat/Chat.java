/*
 * Holds a chat's message list and a muted flag as the base for single and group chats. Subclasses
 * decide which ids a chat's messages go to and which id names the chat.
 */
package edu.kit.pse.alushare.control.chat;

import edu.kit.pse.alushare.control.message.Message;
import edu.kit.pse.alushare.dataManagement.SaveAndLoadInterface;

import java.util.List;

/**
 * Super-class for {@link SingleChat} and {@link GroupChat}
 */
public abstract class Chat {

	private List<Message> messages;
	private SaveAndLoadInterface saveAndLoad;
	/**
	 * Starts as false because the constructor does not set it; only setMuted changes it.
	 */
	private boolean muted;

	public Chat(List<Message> messages, SaveAndLoadInterface saveandload) {
		this.messages = messages;
		this.saveAndLoad = saveandload;
	}

	public List<Message> getMessages() {
		return messages;
	}

	public boolean isMuted() {
		return muted;
	}

	public void setMuted(boolean muted) {
		this.muted = muted;
	}

	public abstract List<String> getTargetIDs();
	
	public abstract String getChatId();

}
