package tallaro.supernode.sched.dhht;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Something with a position on the [0,1) hash interval: a peer hashed by its guid or a process
 * placed at random.
 */
public abstract class HashObject implements Serializable {

	private static final long serialVersionUID = 1L;

	/** position on the [0,1) interval */
	protected double hashPosition;

	public double getHashPosition() {
		return hashPosition;
	}

	/**
	 * Sets the position from the SHA-1 digest of the string, so equal strings get equal positions
	 * on every peer.
	 */
	public void hashByString(String s) {
		hashPosition = toUnitInterval(s.getBytes(StandardCharsets.UTF_8));
	}

	/** Sets a random position. */
	public void hashRandom() {
		hashPosition = Math.random();
	}

	/**
	 * Maps the SHA-1 digest of the bytes into [0,1): its first 53 bits divided by 2^53.
	 */
	public static double toUnitInterval(byte[]... parts) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			for (byte[] part : parts)
				md.update(part);
			byte[] digest = md.digest();
			long bits = 0;
			for (int i = 0; i < 8; i++)
				bits = (bits << 8) | (digest[i] & 0xff);
			return (bits >>> 11) / (double) (1L << 53);
		} catch (NoSuchAlgorithmException e) {
			// every Java platform has SHA-1
			throw new RuntimeException(e);
		}
	}
}
