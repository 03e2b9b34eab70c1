// Stand-in for the PTP library: delivers messages over loopback TCP, without onion routing.
package edu.kit.tm.ptp;

/**
 * A send listener that ignores all results.
 */
public class SendListenerAdapter implements SendListener {

	@Override
	public void sendSuccess(Message message) {
	}

	@Override
	public void sendFail(Message message, FailState state) {
	}
}
