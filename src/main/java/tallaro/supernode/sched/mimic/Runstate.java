/*
 * Run states shown as one-character markers; QUEUED and RUNNING print alike.
 */
package tallaro.supernode.sched.mimic;

enum Runstate {
	WAITING("."), QUEUED(":"), RUNNING(":"), FINISHED("X");
	String text;
	private Runstate(String text) {
		this.text=text;
	}
	@Override
	public String toString() {
		return this.text;
	}
}
