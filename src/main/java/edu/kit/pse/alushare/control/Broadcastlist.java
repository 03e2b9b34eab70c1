package edu.kit.pse.alushare.control;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Brodcastlist Klasse
 */
public class Broadcastlist implements Serializable, Comparable<Broadcastlist> {
	/**
	 * Set only by a constructor. There is no setter, so a list keeps its id for its whole
	 * lifetime.
	 */
	private String id;
	private String name;
	private String note;
	private List<String> idList = new ArrayList<String>();

	/**
	 * Konstruktor mit eigener ID
	 * 
	 * @param id
	 *            die Listen ID
	 * @param idList
	 *            die IDs der Kontakte in der Liste
	 * @param name
	 *            der Name der Liste
	 * @param note
	 *            Notiz zur Liste
	 */
	public Broadcastlist(String id, List<String> idList, String name, String note) {
		this.id = id;
		// Stores the caller's list itself, so later changes on either side are shared. If an
		// unmodifiable list is passed, addMember throws.
		this.idList = idList;
		this.name = name;
		this.note = note;
	}

	/**
	 * Konstruktor mit elelgierten Id
	 * 
	 */
	public Broadcastlist(List<String> idList, String name, String note) {
		// The generated id is a 40-character string drawn from the alphabet in randomId.
		this.id = randomId();
		this.idList = idList;
		this.name = name;
		this.note = note;
	}

	/**
	 * Adds a member to the broadcast list
	 * 
	 * @param id
	 *            The id of the new member
	 * @return true if the member is successfully added, false otherwise
	 */
	public boolean addMember(String id) {
		boolean done = false;
		// Duplicates are rejected by String equality. If idList is null, this throws
		// NullPointerException.
		if (!idList.contains(id)) {
			idList.add(id);
			done = true;
		}
		return done;
	}

	/**
	 * Gets the broadcast list name
	 * 
	 * @return The broadcast list name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the broadcast list name
	 * 
	 * @param name
	 *            The new name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Gets the broadcast list note
	 * 
	 * @return The broadcast list note
	 */
	public String getNote() {
		return note;
	}

	/**
	 * Sets the broadcast list note
	 * 
	 * @param note
	 *            The new broadcast list note
	 */
	public void setNote(String note) {
		this.note = note;
	}

	/**
	 * Gets the ids of the contacts in the broadcast list
	 * 
	 * @return List of ids
	 */
	public List<String> getIdList() {
		return idList;
	}

	/**
	 * Gets the broadcast list id
	 * 
	 * @return The broadcast list id
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets a new list of ids
	 * 
	 * @param idList
	 *            The new list
	 */
	public void setIdList(List<String> idList) {
		this.idList = idList;
	}

	/**
	 * Erzeugt eine zufällige ID für die Liste
	 * 
	 * @return id
	 */
	private String randomId() {
		// Builds the id from digits and lowercase letters. Nothing checks it against the ids of
		// other lists.
		final String alphabet = "0123456789qwertzuioplkjhgfdsayxcvbnm";
		final int N = alphabet.length();
		final int length = 40;
		char[] text = new char[length];
		int random;
		Random r;
		for (int i = 0; i < length; i++) {
			r = new Random();
			random = r.nextInt(N);
			text[i] = alphabet.charAt(random);
		}
		return new String(text);
	}

	/**
	 * Compares two broadcast lists by their name
	 * 
	 * @return 0 if they are equal.
	 * 
	 */
	@Override
	public int compareTo(Broadcastlist another) {
		// Orders by name in case-sensitive String order, so "Zed" sorts before "anna". A null name
		// on either side throws NullPointerException.
		int compResult = getName().compareTo(another.getName());
		return compResult;
	}
}
