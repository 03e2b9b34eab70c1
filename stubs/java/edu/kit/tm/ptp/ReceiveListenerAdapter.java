// Stand-in for the PTP library: delivers messages over loopback TCP, without onion routing.
package edu.kit.tm.ptp;

/**
 * A receive listener that ignores all messages.
 */
public class ReceiveListenerAdapter implements ReceiveListener {

	@Override
	public void receivedMessage(Message message) {
	}
}
