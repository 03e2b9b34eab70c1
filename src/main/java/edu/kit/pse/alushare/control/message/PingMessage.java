/*
 * A message with no content beyond the Message fields. putIntoBundle tags it "PingMessage" under
 * TYPE and stores the message itself under MESSAGE.
 */
package edu.kit.pse.alushare.control.message;

import android.os.Bundle;

import java.util.Date;
import java.util.List;

/**
 * Systemnachricht die nur zum Kontakt Ping vorhanden ist
 */
public class PingMessage extends Message {

	/**
	 * The UID
	 */
	private static final long serialVersionUID = 8L;

	public PingMessage(String senderID, List<String> needsToBeSendTo, String targetChatId, Date date) {
		super(senderID, needsToBeSendTo, targetChatId, date);
	}

	/**
	 * Leaves the recipient list null and the read state at its default of false.
	 */
	public PingMessage(String senderID, String targetChatID, Date date) {
		super(senderID, targetChatID, date);
	}

	/**
	 * Rebuilds a message with a given id and read state instead of drawing a new random id.
	 */
	public PingMessage(String id, String senderID, List<String> needsToBeSendTo, String targetChatId, Date date,
			boolean read) {
		super(id, senderID, needsToBeSendTo, targetChatId, date, read);
	}

	@Override
	public Bundle putIntoBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("TYPE", "PingMessage");
		bundle.putSerializable("MESSAGE", this);
		return bundle;
	}

}
