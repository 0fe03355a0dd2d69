package tallaro.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Show all interfaces of a peer.
 * <p>
 * 
 * The java.net.NetworkInterface class provides an interface for obtaining names of available
 * devices and their IP addresses.
 * <p>
 * 
 * This class can be executed on a running TALLARO peer and the listed addresses used for binding the
 * JXTA service explicitly on the desired addresses. Combinations of local interfaces and NAT
 * instances are also facilitated.
 */
public class ShowNetworkInterfaces {

    public static void main(String[] args) throws SocketException {
        Enumeration en = NetworkInterface.getNetworkInterfaces();
        while (en.hasMoreElements()) {
            NetworkInterface ni = (NetworkInterface) en.nextElement();
            System.out.println("Network Interface '" + ni.getName() + "', assigned IPs:");
            Enumeration enumIpAddr = ni.getInetAddresses();
            while (enumIpAddr.hasMoreElements()) {
                InetAddress address = (InetAddress) enumIpAddr.nextElement();
                String ip = address.getHostAddress();
                System.out.println("\t" + ip);
            }
        }
    }
}
