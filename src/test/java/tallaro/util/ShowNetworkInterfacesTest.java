/*
 * Runs ShowNetworkInterfaces in a child JVM and expects a normal run whose listing includes
 * loopback interface lo with address 127.0.0.1.
 */
package tallaro.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import tallaro.Peers;

public class ShowNetworkInterfacesTest {

	@Test
	public void listsTheLoopbackInterface() throws Exception {
		String out = Peers.run(30, "tallaro.util.ShowNetworkInterfaces");
		assertTrue(out, out.startsWith("0\n"));
		assertTrue(out, out.contains("Network Interface 'lo'") && out.contains("\t127.0.0.1\n"));
	}
}
