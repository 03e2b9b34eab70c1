package edu.kit.pse.alushare.control.message;

import android.os.Bundle;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Nachricht in der eine Datei enthalten ist
 */
public class FileMessage extends Message implements Serializable {

	/**
	 * The UID
	 */
	private static final long serialVersionUID = 2L;

	/**
	 * Serialized along with the message when it goes into a Bundle. fileName has no setter.
	 */
	private File file;
	
	private String fileName;

	private String filePath;

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	/**
	 * Konstruktor mit Id
	 * 
	 * @param id
	 * @param senderID
	 * @param needsToBeSendTo
	 * @param targetChatId
	 * @param date
	 * @param file
	 * @param fileName
	 * @param filePath
	 * @param read
	 */
	public FileMessage(String id, String senderID, List<String> needsToBeSendTo, String targetChatId, Date date,
			File file, String fileName, String filePath, boolean read) {
		super(id, senderID, needsToBeSendTo, targetChatId, date, read);
		this.file = file;
		this.filePath = filePath;
		this.fileName = fileName;
	}

	/**
	 * Konstruktor
	 * 
	 * @param senderID
	 * @param needsToBeSendTo
	 * @param targetChatId
	 * @param date
	 * @param file
	 * @param fileName
	 * @param filePath
	 */
	public FileMessage(String senderID, List<String> needsToBeSendTo, String targetChatId, Date date, File file,
			String fileName, String filePath) {
		super(senderID, needsToBeSendTo, targetChatId, date);
		this.file = file;
		this.filePath = filePath;
		this.fileName = fileName;
	}

	/**
	 * Konstruktor für Chatnachricht
	 * 
	 * @param senderID
	 * @param targetChatID
	 * @param date
	 * @param file
	 * @param fileName
	 * @param filePath
	 */
	public FileMessage(String senderID, String targetChatID, Date date, File file, String fileName, String filePath) {
		super(senderID, targetChatID, date);
		this.file = file;
		this.filePath = filePath;
		this.fileName = fileName;
	}

	/**
	 * Gets the file path of the file
	 * 
	 * @return The file path of the file
	 */
	public String getFilePath() {
		return filePath;
	}

	/**
	 * Sets the file path of the file
	 * 
	 * @param filePath
	 *            The new file path of the file
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	
	public String getText(){
		// Name and extension, each followed by a NUL character. For example, fileName "photo" with
		// filePath "/x/photo.jpg" gives "photo\0jpg\0". A path without an extension leaves the
		// middle field empty.
		String text = this.fileName + "\0" + FilenameUtils.getExtension(filePath) + "\0";
		return text;
	}

	/**
	 * Packt die Nachricht in ein Bundle
	 */
	@Override
	public Bundle putIntoBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("TYPE", "FileMessage");
		// The whole message, including file, name and path, is stored under MESSAGE. TYPE tells
		// the receiver which class to expect.
		bundle.putSerializable("MESSAGE", this);
		return bundle;
	}
}
