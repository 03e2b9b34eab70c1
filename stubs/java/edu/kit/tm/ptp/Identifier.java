// Stand-in for the PTP library: delivers messages over loopback TCP, without onion routing.
package edu.kit.tm.ptp;

/**
 * The address of a PTP instance, of the form <tt>&lt;16 base32 characters&gt;.onion</tt>.
 */
public class Identifier {

	/**
	 * The address.
	 */
	private final String identifier;

	/**
	 * Creates a new identifier.
	 * 
	 * @param identifier
	 *            The address
	 */
	public Identifier(String identifier) {
		this.identifier = identifier;
	}

	@Override
	public String toString() {
		return identifier;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Identifier
				&& identifier.equals(((Identifier) other).identifier);
	}

	@Override
	public int hashCode() {
		return identifier.hashCode();
	}
}
