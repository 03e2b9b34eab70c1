/*
 * A message carrying a text string. Its three constructors mirror the ones in Message, and each
 * one sets the text through setText. The bundle holds the whole message, text included, under
 * MESSAGE.
 */
package edu.kit.pse.alushare.control.message;

import android.os.Bundle;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Nachricht mit Text
 */
public class TextMessage extends Message implements Serializable {

	/**
	 * The UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Content of the message
	 */
	private String text;

	public TextMessage(String id, String senderID, List<String> needsToBeSendTo, String targetChatId, Date date,
			String text, boolean read) {
		super(id, senderID, needsToBeSendTo, targetChatId, date, read);
		// Keeps the id and read state as given, so a rebuilt message keeps its identity.
		setText(text);
	}

	public TextMessage(String senderID, List<String> needsToBeSendTo, String targetChatId, Date date, String text) {
		super(senderID, needsToBeSendTo, targetChatId, date);
		setText(text);
	}

	/**
	 * The recipient list stays null here, and the read state stays false.
	 */
	public TextMessage(String senderID, String targetChatId, Date date, String text) {
		super(senderID, targetChatId, date);
		setText(text);
	}

	/**
	 * Returns whatever was passed in, which may be null.
	 */
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public Bundle putIntoBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("TYPE", "TextMessage");
		// Java serialization stores the text field along with the Message fields.
		bundle.putSerializable("MESSAGE", this);
		return bundle;
	}

}
