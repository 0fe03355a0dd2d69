/*
 * Finds a supernode over JXTA and builds a connection URL for it. connect starts a verification
 * thread and a service discovery, then blocks on responseMonitor until pipeAdv is set. Discovery
 * events queue pipe advertisements in pendingAdvs, and run drains that queue, opens a JxtaSocket
 * to each peer, exchanges protocol versions and reads host, port and path. With SybilGuard active
 * the peer's node must also pass SgService.verify. The first accepted candidate sets supernodeUrl
 * and pipeAdv, wakes connect and ends the thread.
 */
package tallaro.supernode;

import aeolus.edge.NotYetInitializedException;
import aeolus.edge.ServiceDiscovery;
import aeolus.edge.ServiceDiscoveryEventHandler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;

import net.jxta.peergroup.PeerGroup;
import net.jxta.protocol.ModuleSpecAdvertisement;
import net.jxta.protocol.PipeAdvertisement;
import net.jxta.socket.JxtaSocket;

import tallaro.user.ConsumerPeer;
import tallaro.util.JxtaProtocolLayer;
import tallaro.worker.ComputingService;

import sybilGuard.Node;
import sybilGuard.SgService;

/**
 * Class for discovering JXTA-based PUB-Web supernodes.
 */
public class JxtaSupernodeConnector 
	implements ServiceDiscoveryEventHandler, Runnable, SupernodeConnector
{
    /**
     * connect waits on this until pipeAdv is set, and run notifies it once a candidate is
     * accepted.
     */
    private final Object responseMonitor = new Object();

    /**
     * Guards pendingAdvs, which the discovery handler fills and the verification thread drains.
     */
    private final Object listMonitor = new Object();
    
    private boolean debug;

    private boolean sgActive;

    private PeerGroup netPeerGroup;
    
    private ServiceDiscovery discovery = null;
    private SgService sybilGuard = null;
    
    private String login, password;
    
    private Thread verificationThread;

    private LinkedList<PipeAdvertisement> pendingAdvs =
        new LinkedList<PipeAdvertisement>();
    
    // advertisement for connecting to a PUB-Web supernode
    private volatile PipeAdvertisement pipeAdv = null;

    // URL for connecting to a PUB-Web supernode
    private URL supernodeUrl = null;


    /**
     * Each flag is true only for a case-insensitive "true" property value; an unset login or
     * password stays null and then appears as "null" in the built URL.
     */
    public JxtaSupernodeConnector()
    {
        // the peer group of the JXTA peer this program started: a worker's or a consumer's
        netPeerGroup = ComputingService.getNetPeerGroup() != null
            ? ComputingService.getNetPeerGroup() : ConsumerPeer.getNetPeerGroup();
        debug = "true".equalsIgnoreCase( System.getProperty( "tallaro.debug" ) );
        login = System.getProperty( "tallaro.username" );
        password = System.getProperty( "tallaro.password" );
        sgActive = "true".equalsIgnoreCase( System.getProperty( "tallaro.sybilguard.active" ) );
    }
    
    
    /**
     * Blocks until a supernode is accepted. With SybilGuard active it first polls SgService every
     * two seconds until it is initialized, so the verification thread never calls verify on a null
     * service.
     */
    public void connect()
    {
        if( sgActive ) {
            while( sybilGuard == null ) {
                try {
                    sybilGuard = SgService.getInstance();
                } catch( NotYetInitializedException e ) {
                    try { Thread.sleep( 2000 ); } catch( InterruptedException ie ) {}
                }
            }
        }

        // start verification thread
        verificationThread = new Thread( this );
        verificationThread.start();
        
        // start discovery and return when receiving a response
        discovery = new ServiceDiscovery( netPeerGroup, this, "TallaRoS", 15000, 10 );
        discovery.start( true );
        
        synchronized( responseMonitor ) {
            // Loops because wait can return spuriously or on an interrupt, which is ignored.
            while( pipeAdv == null ) {
                try { responseMonitor.wait(); } catch( InterruptedException e ) {}
            }
        }

        // Reached only once pipeAdv is set, so supernodeUrl has already been assigned.
        discovery.stop();
    }
    
    
    /**
     * Event handler for discovering PUB-Web supernodes.
     *
     * @param advertisement discovery response advertisement
     */
    public void handleServiceDiscoveryEvent( ModuleSpecAdvertisement advertisement ){
        // ignore advertisement if: 
        // -- we've already received a response
        // -- the peer is running a different client version
        if( pipeAdv == null && advertisement.getVersion().equals( "2" ) ) {
            // pipeAdv is volatile, so the check above needs no lock; advertisements arriving after
            // a supernode is chosen are dropped, and only version "2" ones are queued.
            synchronized( listMonitor ) {
                pendingAdvs.addLast( advertisement.getPipeAdvertisement() );
                listMonitor.notify();
            }
        }
    }

    /** 
     * Verification thread
     */
    public void run() {
        // The timed wait rechecks the queue every 10 seconds, so advertisements queued while the
        // thread was busy verifying are still picked up even though their notify was missed.
        while( true ) {
            LinkedList<PipeAdvertisement> toVerify;
            
            synchronized( listMonitor ) {
                try { listMonitor.wait( 10000 ); } catch( InterruptedException e ) {}
                
                if( pendingAdvs.isEmpty() ) continue;

                // Copies and clears the queue under the lock so the socket work below runs without
                // holding listMonitor.
                toVerify = new LinkedList<PipeAdvertisement>( pendingAdvs );
                pendingAdvs.clear();
            }

            for( Iterator<PipeAdvertisement> it = toVerify.iterator(); it.hasNext(); ) {
                PipeAdvertisement advertisement = it.next();

                try {
                    boolean verified = false;
                    Node sgNode = null;
                    String hostName = null;
                    int port = 0;
                    String path = null;

                    // Connects with a 10 second timeout; a failure throws IOException and this
                    // candidate is skipped.
                    Socket socket =
                        new JxtaSocket( netPeerGroup, advertisement, 10000 );
                    OutputStream outStream = socket.getOutputStream();
                    InputStream inStream = socket.getInputStream();
                    DataOutputStream out = new DataOutputStream( outStream );
                    DataInputStream in = new DataInputStream( inStream );

                    // Handshake: send our protocol version, read a reply type; on ACK_OK read the
                    // peer's version and, if it matches, its SybilGuard node, host name, port and
                    // path in that order.
                    out.writeInt( JxtaProtocolLayer.VERSION );
                    outStream.flush();

                    int type = in.readInt();

                    if( type == JxtaProtocolLayer.ACK_OK ) {
                        // only accept supernodes answering with version 2
                        if( in.readInt() == JxtaProtocolLayer.VERSION ) {
                            verified = true;
                            sgNode = JxtaProtocolLayer.recvSgNode( in );
                            hostName = in.readUTF();
                            port = in.readInt();
                            path = in.readUTF();
                        }
                    } else if( type != JxtaProtocolLayer.ACK_NOT_READY ) {
                        it.remove();
                    }

                    outStream.close();
                    inStream.close();
                    socket.close();
                
                    // At this point verified means only that the handshake matched; the branches
                    // below may clear it again.
                    if( verified ) { // run verification algorithm and construct URL
                        if( sgActive ) { // run SybilGuard algorithm
                            try {
                                // A null node from recvSgNode rejects the candidate while
                                // SybilGuard is active.
                                if( sgNode == null ) {
                                    verified = false;
                                    if( debug ) {
                                            System.err.println( "skipping supernode "
                                                                + advertisement.getID()
                                                                + " which has SybilGuard deactivated" );
                                    }
                                    it.remove();
                                }
                        		else if( sybilGuard.verify( sgNode ) ) {
                                    if( debug ) {
                                            System.out.println( "trusted supernode found: "
                                                                + advertisement.getID() );
                                    }
            
                                    supernodeUrl =
                                        new URL( "pp://" + login
                                                 + ":" + password
                                                 + "@" + hostName
                                                 + ":" + port
                                                 + "/" + path );
                        		} else {
                                    verified = false;
                                    if( debug ) {
                                            System.err.println( "skipping untrusted supernode "
                                                                + advertisement.getID() );
                                    }
                                    it.remove();
                        		}
                            } catch( Exception e ) {
                                // An exception from verify or from building the URL rejects only
                                // this candidate, and the loop moves on.
                                verified = false;
                            }
                        } else { // don't run SybilGuard algorithm
                            if( debug ) {
                                System.out.println( "supernode found: "
                                                    + advertisement.getID() );
                            }
        
                            // A MalformedURLException thrown here is an IOException and is handled
                            // by the catch below.
                            supernodeUrl =
                                new URL( "pp://" + login
                                         + ":" + password
                                         + "@" + hostName
                                         + ":" + port
                                         + "/" + path );
                        }
                    }

                    // supernodeUrl is written before this block, so releasing the monitor makes it
                    // visible to connect once it wakes; returning ends the thread and leaves any
                    // remaining candidates unchecked.
                    if( verified ) {
                        synchronized( responseMonitor ) {
                            pipeAdv = advertisement;
                            responseMonitor.notify();
                        }
                        return;
                    }
                } catch( IOException e ) {
                    if( debug ) {
                        System.err.println( "error connecting to PUB-Web supernode "
                                            + advertisement.getID() + ":" );
                        e.printStackTrace();
                    }
                    
                    // The current element may already have been removed above, in which case a
                    // second remove throws IllegalStateException, which is ignored.
                    try { it.remove(); } catch( IllegalStateException ise ) {}
                }
            }
        }
    }

    /**
     * Returns the URL associated with the supernode.
     *
     * @return supernode URL
     */
    public URL getSupernodeUrl() {
        // Null until a supernode has been accepted, so read it after connect returns.
        return supernodeUrl;
    }
}
