package tallaro.supernode.sched.mimic;

/**
 * the Migration class keeps track of pending job migrations.
 *
 */
class Migration {
	final Peer src;
	final Peer dst;
	public Migration(Peer src, Peer dst) {
		this.src = src; this.dst = dst;
	}

	// a migration is identified by its two ends
	@Override
	public boolean equals(Object o) {
		if(!(o instanceof Migration)) return false;
		Migration that = (Migration) o;
		// The ends are compared by identity, matching identityHashCode, so equal migrations hash
		// alike.
		return this.src == that.src && this.dst == that.dst;
	}

	@Override
	public int hashCode() {
		return 31*System.identityHashCode(src) + System.identityHashCode(dst);
	}
}
