// Stand-in for the PTP library: delivers messages over loopback TCP, without onion routing.
package edu.kit.tm.ptp;

/**
 * Is told about messages received from other PTP instances.
 */
public interface ReceiveListener {

	/**
	 * Called for each received message.
	 * 
	 * @param message
	 *            The message, its identifier is the sender's
	 */
	void receivedMessage(Message message);
}
