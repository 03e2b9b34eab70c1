package edu.kit.pse.alushare.control;

/**
 * Settings für Benutzer
 */
public class Settings {
	private String ownID;
	private String background;
	/**
	 * A user-wide setting, kept apart from the per-chat muted flag in Chat.
	 */
	private boolean muted;

	/**
	 * Konstruktor
	 * 
	 * @param ownID
	 *            die ID des Benutzers
	 * @param background
	 *            ein Hintergrund
	 * @param muted
	 *            der Ton ist stummgeschaltet
	 */
	public Settings(String ownID, String background, boolean muted) {
		this.ownID = ownID;
		this.muted = muted;
		this.background = background;
	}
	
	/**
	 * Konstruktor ohne die Benutzer ID
	 * 
	 * @param background
	 *            ein Hintergrund
	 * @param muted
	 *            der Ton ist stummgeschaltet
	 */
	public Settings(String background, boolean muted) {
		// ownID is the four-letter text "null", not a null reference. Code testing for an unset ID
		// has to compare against that text.
		this.ownID = "null";
		this.muted = muted;
		this.background = background;
	}

	/**
	 * Gets the chat background
	 * 
	 * @return The chat background
	 */
	public String getBackground() {
		return background;
	}

	/**
	 * Sets the chat background
	 * 
	 * @param background
	 *            The new chat background
	 */
	public void setBackground(String background) {
		this.background = background;
	}

	/**
	 * Gets the own alushare-id
	 * 
	 * @return The own alushare-id
	 */
	public String getOwnID() {
		return ownID;
	}

	/**
	 * Sets the own alushare-id
	 * 
	 * @param ownID
	 *            The new own alushare-id
	 */
	public void setOwnID(String ownID) {
		this.ownID = ownID;
	}

	/**
	 * Checks if the sound is muted
	 * 
	 * @return true if the sound is muted, false otherwise
	 */
	public boolean isMuted() {
		return muted;
	}

	/**
	 * Sets the mute state
	 * 
	 * @param muted
	 *            The new state
	 */
	public void setMuted(boolean muted) {
		this.muted = muted;
	}
}
