/*
 * Base graph node identified by its level and its number within that level: ordering, equality and
 * hashing all use just these two values, and a string id built from them is cached until the
 * number changes. The neighbour operations here do nothing and getNeighbours returns one shared
 * empty set, so isLinkedTo answers false unless a subclass overrides them.
 */
package quasalix.wf.node.graph;

import quasalix.common.annotations.VisibleForTesting;
import quasalix.common.collections.CollectionUtils;
import quasalix.common.util.Objects;
import quasalix.common.util.SafeAscendingComparator;

import checkers.nullness.quals.AssertNonNullIfTrue;
import checkers.nullness.quals.NonNull;
import checkers.nullness.quals.Nullable;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;

import org.apache.log4j.Logger;

/**
 * Defines a node in the graph that maintains ordered (ascending) references to neighbouring nodes 
 */
public abstract class Node implements Comparable<Node>, Serializable {	
	/**
	 * Default
	 */
	private static final long serialVersionUID = -4150897910856041287L;
	
	protected static final Logger LOG = Logger.getLogger(Node.class);

	/**
	 * Single empty sorted set shared by every instance as the default neighbour set.
	 */
	private static final SortedSet<Node> NONE = CollectionUtils.emptySortedSet();
	
	/*-------------------------------------------*/

	/**
	 * Sorts by level, then ascending number
	 */
	@VisibleForTesting 
	public static final Comparator<Node> compareNodesByLevelThenID = new SafeAscendingComparator<Node>() {
		/**
		 * Default
		 */
		private static final long serialVersionUID = 3341778701532250101L;

		@Override
		protected int compareNonNullAsc(@NonNull Node o1, @NonNull Node o2) {
			// Levels are compared by the null-safe helper, and only on a level tie does the number
			// decide, e.g. two nodes on one level numbered 3 and 7 sort 3 first.
			int comp = Objects.safeCompareTo(o1.getLevel(), o2.getLevel());
			if (comp == 0) {
				comp = Objects.compare(o1._number, o2._number);
			}
			return comp;
		}
	};

	/*-------------------------------------------*/

	/**
	 * The NodeGraph to which this node belongs
	 */
	protected NodeGraph _nodeGraph;

	/**
	 * The level of this node - may be null
	 */
	protected final NodeLevel _level;
		
	/**
	 * Number of this node within its level
	 */
	protected int _number;
	
	/**
	 * Lazily created identifier
	 */
	private String _id;
	
	/*-------------------------------------------*/
	
	@VisibleForTesting
	Node() {
		this(null, 0, null);
	}

	public Node(NodeLevel level, int number, NodeGraph nodeGraph) {
		_nodeGraph = nodeGraph;
		_level = level;
		_number = number;
		_id = null;
	}

	/*-------------------------------------------*/

	void afterAfterCommit(NodeGraph ng) {
		// Replaces the owning graph reference, leaving level, number and cached id untouched.
		_nodeGraph = ng;
	}
	
	void finalCommit() {
	}

	/*-------------------------------------------*/

	/**
	 * Adds the named Node to the set of neighbours 
	 */
	void addNeighbour(Node node) {
		// Defaults the second argument to false.
		addNeighbour(node, false);
	}
	
	/**
	 * Adds the named Node to the set of neighbours 
	 */
	void addNeighbour(Node node, boolean removeLinksToSelf) {
	}

	/*-------------------------------------------*/

	boolean removeNeighbour(Node node) {
		return false;
	}
	
	/*-------------------------------------------*/

	void injectNode(Node newNode, Node betweenNode) {
	}
	
	/*-------------------------------------------*/

	public boolean isModified() {
		return false;
	}
	
	public boolean isLinkedTo(Node toCheck) {
		return getNeighbours().contains(toCheck);
	}

	/*-------------------------------------------*/

	public NodeGraph getNodeGraph() {
		return _nodeGraph;
	}

	public int getNodeNumber() {
		return _number;
	}

	void updateNodeNumber(int newNumber) {
		// The cached id embeds the number, so it is cleared here and getID rebuilds it on its next
		// call; without this the old id would persist.
		_id = null;
		_number = newNumber;
	}

	public NodeLevel getLevel() {
		return _level;
	}

	public String getID() {
		if (_id == null) {
			if (_level == null) {
				// A null level gives an id like "??-5"; otherwise the level number is the prefix,
				// e.g. level 2 and number 5 give "2-5".
				_id = "??-" + _number;
			} else {
				_id = _level.getLevelNumber() + "-" + _number;
			}
		}
		return _id;
	}

	/*-------------------------------------------*/

	public SortedSet<Node> getNeighbours(){
		return NONE;
	}

	/*-------------------------------------------*/

	public List<NeighbourNodeWithDistance> getNeighbourNodeWithDistanceA(){
		return Collections.emptyList();
	}
	
	/*-------------------------------------------*/

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int compareTo(Node o) {
		// A null argument ranks this node after it.
		return o == null ? 1 : compareNodesByLevelThenID.compare(this, o);
	}

	/*-------------------------------------------*/

	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, so equal nodes share a hash; with no level
		// the number alone is used.
		return (_level != null) ? Objects.hash(_level.hashCode(), _number) : _number;
	}

	@Override @AssertNonNullIfTrue("#0") 
	public boolean equals(@Nullable Object other) {
		boolean same = true;
		if (this != other) {
			if (other == null) {
				same = false;
			} else if (other instanceof Node){
				Node comp = (Node)other;
				// The graph reference and cached id play no part in equality.
				if (!Objects.equal(_level, comp._level) || _number != comp._number) {
					same = false;
				}
			} else {
				same = false;
			}
		}
		return same;
	}
}
