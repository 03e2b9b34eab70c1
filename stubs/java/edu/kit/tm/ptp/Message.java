// Stand-in for the PTP library: delivers messages over loopback TCP, without onion routing.
package edu.kit.tm.ptp;

/**
 * A message sent to or received from another PTP instance.
 */
public class Message {

	/**
	 * The id chosen by the sender.
	 */
	public long id;

	/**
	 * The text of the message.
	 */
	public String content;

	/**
	 * The receiver when sending, the sender when receiving.
	 */
	public Identifier identifier;

	/**
	 * Creates a new message.
	 * 
	 * @param id
	 *            The id chosen by the sender
	 * @param content
	 *            The text of the message
	 * @param identifier
	 *            The receiver when sending, the sender when receiving
	 */
	public Message(long id, String content, Identifier identifier) {
		this.id = id;
		this.content = content;
		this.identifier = identifier;
	}
}
