package tallaro.util;

import java.util.UUID;

/**
 * Creates the globally unique ids under which peers run their PadRMI servers.
 */
public class GuidGenerator {

	public enum PeerType { SUPERNODE, CONSUMER, WORKER, PROCESS_SERVER }

	/** A new id that names the kind of peer, e.g. "WORKER-0f3c...". */
	public static String getGuid(PeerType type) {
		return type + "-" + UUID.randomUUID().toString().replace("-", "");
	}
}
