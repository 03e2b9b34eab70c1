// Stand-in for the PTP library: delivers messages over loopback TCP, without onion routing.
package edu.kit.tm.ptp;

/**
 * Is told whether a sent message has reached its receiver.
 */
public interface SendListener {

	/**
	 * Why a message could not be delivered.
	 */
	enum FailState {
		/**
		 * No PTP instance is reachable under the identifier.
		 */
		UNKNOWN_IDENTIFIER,
		/**
		 * The receiver refused the connection or broke it off.
		 */
		NOT_REACHABLE,
		/**
		 * The time for sending ran out.
		 */
		TIMEOUT
	}

	/**
	 * Called when the receiver has got the message.
	 * 
	 * @param message
	 *            The message as it was sent
	 */
	void sendSuccess(Message message);

	/**
	 * Called when the message could not be delivered.
	 * 
	 * @param message
	 *            The message as it was sent
	 * @param state
	 *            Why it could not be delivered
	 */
	void sendFail(Message message, FailState state);
}
