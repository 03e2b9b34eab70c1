/*
 * A message announcing that a group is deleted, carrying the affected Group. putIntoBundle tags
 * the bundle with "GroupDeleteMessage" under TYPE and stores the whole message under MESSAGE.
 * getText writes only the group with Java serialization and returns the bytes as Base64 text.
 */
package edu.kit.pse.alushare.control.message;

import android.os.Bundle;
import android.util.Base64;

import edu.kit.pse.alushare.control.Group;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class GroupDeleteMessage extends GroupSystemMessage implements Serializable {

	/**
	 * The UID
	 */
	private static final long serialVersionUID = 4L;

	public GroupDeleteMessage(String id, String senderID, List<String> needsToBeSendTo, String targetChatId,
			Date date, Group group, boolean read) {
		super(id, senderID, needsToBeSendTo, targetChatId, date, group, read);
	}

	public GroupDeleteMessage(String senderID, List<String> needsToBeSendTo, String targetChatId,
			Date date, Group group) {
		super(senderID, needsToBeSendTo, targetChatId, date, group);
	}

	public GroupDeleteMessage(String senderID, String targetChatId, Date date, Group group) {
		super(senderID, targetChatId, date, group);
	}

	@Override
	public Bundle putIntoBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("TYPE", "GroupDeleteMessage");
		bundle.putSerializable("MESSAGE", this);
		return bundle;
	}

	@Override
	public String getText() {
		// Stays empty if writing fails, so an empty text means the group could not be encoded.
		String message = "";
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			// The group's chat field is transient, so only its id, admin id, name, note and member
			// ids are written.
			oos.writeObject(group);
			// Closing flushes the object stream, so the byte array is complete only after this
			// call.
			oos.close();
			// Base64.DEFAULT wraps lines and ends with a newline, so the text can span several
			// lines.
			message = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
		} catch (IOException e) {
		}
		return message;
	}
}
