package tallaro.supernode.sched.dhht;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A LowerEnvelope describes "who" is responsible "where" on the [0,1) interval.
 * Consequently it saves the hash function results of the peers as well as their weights.
 * It is responsible for adding, removing and updating peers and offers a way to
 * read the mappings between peers and intervals.
 * 
 * Internally it saves a TreeMap of all intersections between the envelope's lines,
 * sorted by their intersection's position on the [0,1) interval. In addition it saves
 * all intersections between lines that aren't (anymore) part of the lower envelope
 * (e.g. prior intersections, intersections above the curve, or intersections outside/to
 * the right of the end points that are currently responsible for the interval before
 * the hash-point).   
 */
public class LowerEnvelope implements Serializable, Cloneable{
	/**
	 * One line intersection of the lower envelope.
	 * Consists of the position of the intersection on the 
	 * [0,1) interval as well as a reference to the 
	 * two {@link Peer}s of which 
	 * the participating lines are responsible for
	 * all positions right of the intersection until the
	 * next intersection (or the zero point if it's the last
	 * intersection).
	 */
	public static class Tuple implements Comparable<Tuple>, Serializable{
		/**
		 * second is null only at first's own hash position. Otherwise first takes over right of
		 * position from second.
		 */
		public double position;
		public Peer first = null;
		public Peer second = null;
		
		public Tuple(double position, Peer first, Peer second){
			this.position = position;
			this.first = first;
			this.second = second;
		}
		
		/**
		 * Peerless probe used as a TreeSet range bound; it sorts before every real tuple at the
		 * same position, so inclusive bounds catch them all.
		 */
		public Tuple(double position){
			this.position = position;
		}
		
		@Override
		public int hashCode() {
			// Equal positions give equal hashes, which keeps this consistent with equals.
			return (int)(position * 1000000);
		}
		
		@Override
		public boolean equals(Object other) {
			if(other == null || !(other instanceof Tuple))
				return false;
			Tuple otherT = (Tuple) other;
			if(this.position != otherT.position)
				return false;
			// guard against tuples with missing peers
			if(this.first == null && otherT.first != null)
				return false;
			if(this.second == null && otherT.second != null)
				return false;
			return this.first.equals(otherT.first) && this.second.equals(otherT.second);
		}

		@Override
		public int compareTo(Tuple other) {
			if(this.position < other.position)
				return -1;
			if(this.position > other.position)
				return 1;
			// tuples without peers sort first
			if(this.first == null && other.first == null){
				if(this.second == null && other.second == null)
					return 0;
				if(this.second == null)
					return -1;
				if(other.second == null)
					return 1;
				return this.second.compareTo(other.second);
			}
			if(this.first == null)
				return -1;
			if(other.first == null)
				return 1;
			return this.first.compareTo(other.first);
		}
	}
	
	/**
	 * Keyed by position; each entry's first is responsible up to the next key, and the last entry
	 * wraps to the first.
	 */
	private TreeMap<Double, Tuple> points = new TreeMap<Double, Tuple>();
	// All points on the [0,1) interval not currently in use
	private TreeSet<Tuple> unusedPoints = new TreeSet<Tuple>();
	
	/**
	 * Every unused tuple sits in the sets of both its peers, so removing a peer drops its unused
	 * tuples in one step.
	 */
	private Hashtable<Peer, HashSet<Tuple>> peers2unusedPoints = new Hashtable<Peer, HashSet<Tuple>>();
	private Hashtable<String, Peer> peers = new Hashtable<String, Peer>();
	
	private static final long serialVersionUID = 4678945657430298430L;

	@Override
	public Object clone() {
		// Peers and Tuple objects are shared with the clone; only the maps and sets are new. The
		// per-peer sets are rebuilt from unusedPoints.
		LowerEnvelope newLE = new LowerEnvelope();
		for(Map.Entry<String, Peer> entry : peers.entrySet()){
			newLE.peers.put(entry.getKey(), entry.getValue());
			newLE.peers2unusedPoints.put(entry.getValue(), new HashSet<Tuple>());
		}
		for(Map.Entry<Double, Tuple> entry : points.entrySet())
			newLE.points.put(entry.getKey(), entry.getValue());
		for(Tuple t : unusedPoints){
			newLE.unusedPoints.add(t);
			newLE.peers2unusedPoints.get(t.first).add(t);
			newLE.peers2unusedPoints.get(t.second).add(t);
		}
		return newLE;
	}
	
	/**
	 * Adds a peer to the LowerEnvelope and therefore
	 * takes away intervals from existing peers (if its
	 * line lies below other peers' lines).
	 * 
	 * @param peer Peer to add
	 */
	public void addPeer(Peer peer){
		// Add peer after error check
		if(peers.get(peer.getGuid()) != null)
			throw new RuntimeException("duplicate unique peer id");
		if(peer.getWeight() < 0)
			throw new RuntimeException("peer must not have negative weight");
		peers.put(peer.getGuid(), peer);
		peers2unusedPoints.put(peer, new HashSet<Tuple>());
		
		// a peer with 0 weight gets no interval
		if(peer.getWeight() == 0)
			return;
		
		// Special case: first Peer is added
		// Set it responsible for whole interval
		if(points.isEmpty()){
			// A single start entry covers the whole interval because lookups wrap to the last
			// entry.
			points.put(peer.getHashPosition(), new Tuple(peer.getHashPosition(), peer, null));
			return;
		}
		
		// Special case: "hash collision" with another peer's hash position
		Tuple tempPoint = points.get(peer.getHashPosition());
		// On an equal hash position the heavier peer wins, and on equal weight the existing peer
		// stays.
		if(tempPoint != null && tempPoint.first.getHashPosition() == peer.getHashPosition()){
			if(peer.getWeight() > tempPoint.first.getWeight()){
				removePeer(tempPoint.first);
				// After removal we can continue as if "the peer had no intersections"
			}
			else{
				// Ignore the new peer
				peers.remove(peer.getGuid());
				peers2unusedPoints.remove(peer);
				return;
			}
		}

		// If an intersection already lies on the new peer's hash position,
		// move it to the unused points
		tempPoint = points.remove(peer.getHashPosition());
		if(tempPoint != null){
			if(tempPoint.second == null){
				// The position is already another peer's hash position
				throw new RuntimeException("unhandled hash collision");
			}
			else{
				unusedPoints.add(tempPoint);
				peers2unusedPoints.get(tempPoint.first).add(tempPoint);
				peers2unusedPoints.get(tempPoint.second).add(tempPoint);
			}
		}
		// the new peer is responsible right of its hash position
		points.put(peer.getHashPosition(), new Tuple(peer.getHashPosition(), peer, null));
		
		// Get all intersections of the new curve with existing curves
		for(Peer p : peers.values()){
			// Zero-weight peers have no line (slope MAX_VALUE) and never intersect.
			if(p.equals(peer) || p.getWeight() == 0)
				continue;
			
			double intersection = getIntersection(peer, p);
			Tuple t;
			if(intersection >= 0){
				// The line with the smaller slope is on top to the right of the intersection
				if(peer.getSlope() < p.getSlope())
					t = new Tuple(intersection, peer, p);
				else
					t = new Tuple(intersection, p, peer);
				
				// Add the element to the tree only if the other peer is responsible
				// for it, otherwise add it to the unused points

				// Without an entry to the left, the last entry wraps around
				Map.Entry<Double, Tuple> entry = points.floorEntry(t.position);
				if(entry == null)
					entry = points.lastEntry();
				
				// If the entry found is the new peer's own hash position,
				// take the entry before that
				if(entry.getValue().first.equals(peer) && entry.getValue().second == null){
					entry = points.lowerEntry(entry.getKey());
					if(entry == null)
						entry = points.lastEntry();
				}
				// The other peer is responsible here, so the intersection
				// is a switch in responsibilities
				if(entry.getValue().first.equals(p)){
					// Kept only if the other peer is responsible just left of the crossing, so it
					// marks a real handover.
					points.put(t.position, t);
				}
				// The intersection doesn't trigger a hand over,
				// but is kept for later use
				else{
					unusedPoints.add(t);
					peers2unusedPoints.get(t.first).add(t);
					peers2unusedPoints.get(t.second).add(t);	
				}
			}
		}
		
		// Walk once around the interval, starting right of the new peer's hash position
		// (tail map first, then head map), and remove every interval end that lies above
		// the new peer's line as long as the new peer's line was on top before it
		boolean newPeerOnTop = true;
		// set while the tail map is iterated
		boolean firstPass = true;
		// Both maps exclude the new hash position. The first pass always moves to the head map
		// once, even when the tail map is empty.
		Iterator<Map.Entry<Double, Tuple>> it = points.tailMap(peer.getHashPosition(), false).entrySet().iterator();
		while(it.hasNext() || firstPass){
			if(!it.hasNext()){
				it = points.headMap(peer.getHashPosition(), false).entrySet().iterator();
				if(!it.hasNext())
					return;
				firstPass = false;
			}
			Map.Entry<Double, Tuple> pointE = it.next();
			Tuple point = pointE.getValue();
			Double position = pointE.getKey();
			
			// newPeerOnTop is true while the new peer is responsible just left of this entry. An
			// entry is dropped when the new line lies below the line that would take over.
			if(newPeerOnTop && (point.second == null || !point.second.equals(peer))
					&& peer.getHeightAt(position) < point.first.getHeightAt(position)){
				// A line's height at its own hash position is 0 and the new line is never negative
				// there, so a hash-position entry can never be dropped.
				if(point.second == null)
					throw new RuntimeException("height can't be less than 0 (the height of another line at its insertion point)");
				it.remove();
				unusedPoints.add(point);
				peers2unusedPoints.get(point.first).add(point);
				peers2unusedPoints.get(point.second).add(point);
				continue;
			}
			// After a kept entry, the new peer is responsible further on only if that entry hands
			// over to it.
			newPeerOnTop = point.first.equals(peer);
		}
	}
	
	/**
	 * Removes a Peer from the mapping.
	 * @param peer Peer to remove
	 */
	public void removePeer(Peer peer){
		// remove peer from data structures
		peers.remove(peer.getGuid());
		
		// no peers left, so nothing is mapped anymore
		if(peers.isEmpty()){
			points.clear();
			unusedPoints.clear();
			peers2unusedPoints.clear();
			return;
		}
		
		// a peer with 0 weight has no intervals
		if(peer.getWeight() == 0)
			return;
		
		// drop all unused intersections involving this peer, from the other peer's set too
		for(Tuple t : peers2unusedPoints.get(peer))
			peers2unusedPoints.get(t.first.equals(peer) ? t.second : t.first).remove(t);
		unusedPoints.removeAll(peers2unusedPoints.remove(peer));
		// intersections that become part of the envelope again
		LinkedList<Tuple> newPoints = new LinkedList<Tuple>();
		// set while walking through an interval of the removed peer
		boolean responsible = false;
		// set if the interval of the removed peer starts at the last entry
		boolean nodeLeftOfPeerIsOneUnit = false;
		// start of the interval being handed over
		double position = -1;
		// line that takes over from the start of the interval
		Peer previousPeer = null;
		Iterator<Map.Entry<Double, Tuple>> it = points.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<Double, Tuple> point = it.next(); 
			Double hashPosition = point.getKey();
			Tuple peerT = point.getValue();
			
			if(responsible){
				// further points of our peer inside the interval are just removed
				if(peerT.first.equals(peer)){
					it.remove();
					continue;
				}
				// Inside a removed interval the next entry must either hand over away from the
				// removed peer or be another peer's hash position.
				if(peerT.second != null && !peerT.second.equals(peer))
					throw new RuntimeException("corresponding interval end not found");
				// end of interval
				responsible = false;
				double positionNew = hashPosition;
				Peer ourPreviousPeer = null;
				// A handover away from the removed peer is dropped, and the recovered chain must
				// end at the line it handed to. A hash position (second null) stays and sets no
				// end check.
				if(peerT.second != null){
					ourPreviousPeer = peerT.first;
					it.remove();
				}
				
				// get relevant intersections from the unused points,
				// wrapping around the end of the interval if needed
				Iterator<Tuple> relevantPoints;
				boolean inWrapAround;
				// Unused crossings between start and end, both inclusive; when start > end the
				// range wraps past 1 into the head of the set.
				if(position <= positionNew){
					relevantPoints = unusedPoints.tailSet(new Tuple(position), true)
						.headSet(new Tuple(positionNew), true).iterator();
					inWrapAround = false;
				}
				else{
					relevantPoints  =  unusedPoints.tailSet(new Tuple(position), true)
						.iterator();
					inWrapAround = true;
				}
				while(relevantPoints.hasNext() || inWrapAround){
					if(!relevantPoints.hasNext()){
						relevantPoints = unusedPoints.headSet(new Tuple(positionNew), true).iterator();
						if(!relevantPoints.hasNext())
							break;
						inWrapAround = false;
					}
					Tuple testedPointT = relevantPoints.next();
					// Greedy chain: an unused crossing whose left-hand line is the currently
					// responsible line joins the envelope, and its right-hand line takes over from
					// there.
					if(testedPointT.second.equals(previousPeer)){
						newPoints.add(testedPointT);
						previousPeer = testedPointT.first;
						relevantPoints.remove();
						peers2unusedPoints.get(testedPointT.first).remove(testedPointT);
						peers2unusedPoints.get(testedPointT.second).remove(testedPointT);
					}
				}
				// the path of intersections has to end at the line on top after the interval
				if(ourPreviousPeer != null && !previousPeer.equals(ourPreviousPeer))
					throw new RuntimeException("intersections path ends with wrong line");
				continue;
			}
			// start of an interval of our peer
			if(peerT.first.equals(peer)){
				responsible = true;
				position = hashPosition;
				previousPeer = peerT.second;
				// previousPeer is null at our own hash position,
				// then the line on top before it takes over
				if(previousPeer == null){
					// At its own hash position the line responsible just left of it reclaims the
					// interval. If that entry wraps to the last one and also belongs to the peer,
					// the interval really starts there, so position and previousPeer move to it.
					Map.Entry<Double, Tuple> nodeLeft = points.lowerEntry(position);
					if(nodeLeft == null){
						Map.Entry<Double, Tuple> lastEntry = points.lastEntry();
						previousPeer = lastEntry.getValue().first;
						if(previousPeer.equals(peer)){
							nodeLeftOfPeerIsOneUnit = true;
							position = lastEntry.getKey();
							previousPeer = lastEntry.getValue().second;
						}
					}
					else
						previousPeer = nodeLeft.getValue().first;
				}
				it.remove();
			}
		}
		// the last interval wraps around to the first entry
		if(responsible && !nodeLeftOfPeerIsOneUnit){
			Map.Entry<Double, Tuple> point = points.firstEntry();
			Tuple peerT = point.getValue();
			if(peerT.second != null && !peerT.second.equals(peer))
				throw new RuntimeException("corresponding interval end not found");
			double positionNew = point.getKey();
			Peer ourPreviousPeer = null;
			if(peerT.second != null){
				ourPreviousPeer = peerT.first;
				points.pollFirstEntry();
			}
			
			boolean inWrapAround = true;
			Iterator<Tuple> relevantPoints = unusedPoints.tailSet(new Tuple(position), true).iterator();
			while(relevantPoints.hasNext() || inWrapAround){
				if(!relevantPoints.hasNext()){
					relevantPoints = unusedPoints.headSet(new Tuple(positionNew), true).iterator();
					if(!relevantPoints.hasNext())
						break;
					inWrapAround = false;
				}
				Tuple testedPointT = relevantPoints.next();
				if(testedPointT.second.equals(previousPeer)){
					newPoints.add(testedPointT);
					previousPeer = testedPointT.first;
					relevantPoints.remove();
					peers2unusedPoints.get(testedPointT.first).remove(testedPointT);
					peers2unusedPoints.get(testedPointT.second).remove(testedPointT);
				}
			}

			if(ourPreviousPeer != null && !previousPeer.equals(ourPreviousPeer))
				throw new RuntimeException("intersections path ends with wrong line");
		}
		
		// add the recovered intersections to the envelope
		for(Tuple newP : newPoints)
			points.put(newP.position, newP);
	}

	/**
	 * Updates a peer's weight by removing it and adding it again,
	 * which creates all its intersections anew.
	 * 
	 * @param peer Peer to update
	 * @param weight New weight
	 */
	public void updatePeer(Peer peer, double weight){
		// removing and adding is simpler than updating
		// all interdependencies between the peers
		removePeer(peer);
		// adjust peers own data
		peer.setWeight(weight);		
		// reinsert it
		addPeer(peer);
	}
	
	/**
	 * Needs at least one entry in points; with no positive-weight peer, lastEntry is null.
	 */
	public Peer getPeerForHash(double hash){
		Map.Entry<Double, Tuple> entry = points.floorEntry(hash);
		// Without an entry to the left, the last entry wraps around
		if(entry == null)
			entry = points.lastEntry();
		return entry.getValue().first;
	}
	
	/**
	 * Determines the intersection of two peers/lines
	 * @param first Peer A
	 * @param second Peer B
	 * @return the intersections position on the [0;1) interval, or -1 if there is none
	 */
	private static double getIntersection(Peer first, Peer second){
		double intersection = 0;
		// Parallel lines don't intersect
		if(first.getSlope() == second.getSlope())
			return -1;
		// To make equations easier, first needs to have
		// the hash position with the smallest value
		Peer tempPeer = null;
		if(first.getHashPosition() > second.getHashPosition()){
			tempPeer = first;
			first = second;
			second = tempPeer;
		}
		// Second line has steeper slope, thus the 
		// intersection's position is dependent on the
		// upper hash point
		if(second.getSlope() > first.getSlope()){
			// Solves (x-h1)*s1 = (x-h2)*s2. Example: h1=0.2, s1=1, h2=0.5, s2=3 gives
			// x=(0.2-1.5)/(1-3)=0.65, both heights 0.45. A result of 1 or more is shifted back by
			// 1 and kept only if it still lies left of h1.
			intersection = 
					(first.getHashPosition() * first.getSlope()
							- second.getHashPosition() * second.getSlope())
					/(first.getSlope() - second.getSlope());
			if(intersection < 1)
				return intersection;
			else if(intersection - 1 < first.getHashPosition())
				return intersection - 1;
			else
				return -1;
		}
		// First line has steeper slope, thus the
		// intersection's position depends on the
		// lower hash point
		else{
			// First line is steeper, so the crossing lies where the second line has wrapped, with
			// height (x+1-h2)*s2. Example: h1=0.2, s1=3, h2=0.9, s2=1 gives x=(0.6+0.1)/2=0.35,
			// both heights 0.45; a result at or past h2 means no crossing.
			intersection = 
					(first.getHashPosition() * first.getSlope() - 
							(second.getHashPosition() - 1) * second.getSlope())
					/(first.getSlope() - second.getSlope());
			if(intersection < second.getHashPosition())
				return intersection;
			else
				return -1;
		}
	}
	
	/**
	 * Returns the live map, not a copy, so callers can break the invariants.
	 */
	public TreeMap<Double, Tuple> getPoints() {
		return points;
	}

	public Hashtable<String, Peer> getPeers() {
		return peers;
	}
	
	public String toString(){
		String ret = "";
		for(Map.Entry<Double, Tuple> entry : points.entrySet()){
			ret += entry.getKey() + ": " + entry.getValue().first.getGuid() + "\n";
		}
		return ret;
	}
}
