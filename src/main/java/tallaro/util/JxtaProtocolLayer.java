package tallaro.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.jxta.document.AdvertisementFactory;
import net.jxta.document.MimeMediaType;
import net.jxta.document.StructuredDocumentFactory;
import net.jxta.document.XMLDocument;
import net.jxta.protocol.PipeAdvertisement;

import sybilGuard.Node;

/**
 * Implements a protocol layer for TALLARO.
 * <p>
 *
 * Knows all the message formats, contains the respective sendX(...) and recvX(...) methods for all
 * messages exchanged among TALLARO peers. The primary reason for this implementation is readability
 * of the worker and job manager code.
 * <p />
 *
 * TODO think about introducing a recvX() method for every protocol message type and harmonizing the
 * handling of protocol data. Where do the TALLARO versions come in?
 */
public class JxtaProtocolLayer {

    /** TALLARO version */
    public static final int VERSION = 2;

    /*
     * define status codes for acknowledgement messages
     */
    /** acknowledgement success code */
    public static final int ACK_OK = 1;
    /** acknowledgement error code: incompatible TALLARO versions */
    public static final int ACK_INCOMPATIBLE_VERSION = 2;
    /** acknowledgement error code: peer not ready */
    public static final int ACK_NOT_READY = 3;

    private static final int SG_ACTIVE = 1, SG_INACTIVE = 2;


    /**
     * Sends a Sybil Guard node over the wire (JxtaSocket).
     * 
     * @param out
     *            Acces to the data sending interface of a JxtaSocket
     * @param sgNode
     *            Sybil guard node to be sent
     * @throws IOException
     */
    public static void sendSgNode(DataOutputStream out, Node sgNode) throws IOException {
        // create a byte array
        ByteArrayOutputStream bytes2send = new ByteArrayOutputStream();

        if (sgNode == null) {
            // activation flag
            bytes2send.write(SG_INACTIVE);
        }
        else {
            // activation flag
            bytes2send.write(SG_ACTIVE);

            // send the peers' pipe advertisement
            sgNode.getPipeAdv().getDocument(MimeMediaType.XMLUTF8).sendToStream(bytes2send);
        }

        bytes2send.close();

        // create the message and send it
        byte[] bytes = bytes2send.toByteArray();
        out.writeInt(bytes.length); // send byte array length
        out.write(bytes, 0, bytes.length); // send byte array
    }

    /**
     * Receives a Sybil Guard node from the wire (JxtaSocket).
     * 
     * @param in
     *            Acces to the data input interface of a JxtaSocket
     * @return sgNode The received Sybil guard node
     * @throws IOException
     */
    public static Node recvSgNode(DataInputStream in) throws IOException {
        /*
         * read the byte array
         */
        int lenByteArray = in.readInt();
        byte[] bytes = new byte[lenByteArray];
        in.readFully(bytes);
        ByteArrayInputStream bytes2read = new ByteArrayInputStream(bytes);

        XMLDocument document = null;
        // if the first byte of the input stream is 1, deserialize an xml document and
        // construct a pipe advertisement
        if (bytes2read.read() == SG_ACTIVE) {
            document = (XMLDocument) StructuredDocumentFactory.newStructuredDocument(
                    MimeMediaType.XMLUTF8, bytes2read);
        }

        bytes2read.close();

        if (document != null) {
            return new Node((PipeAdvertisement) AdvertisementFactory.newAdvertisement(document));
        }
        else {
            // no neighbours log in to the network yet
            return null;
        }
    }
}
