package quasalix.wf.node.graph;

import quasalix.common.util.Predicate;
import quasalix.common.util.StringUtil;

import checkers.nullness.quals.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A collection of path and location nodes, either of a whole {@link NodeGraph} or of one of its
 * levels, indexed by ID. The graph-wide collection also holds the raw links and level links, which
 * it turns into neighbours when the graph is committed.
 */
public final class Nodes implements Serializable {
	private static final long serialVersionUID = -2372164880306102452L;

	private static final Logger LOG = Logger.getLogger(Nodes.class);

	private NodeGraph _nodeGraph;

	private final List<PathNode> _pathNodesA = new ArrayList<PathNode>();
	private final List<LocationNode> _locationNodesA = new ArrayList<LocationNode>();
	private final Map<String, Node> _nodesByID = new HashMap<String, Node>();

	private final List<Link> _rawLinksA = new ArrayList<Link>();
	private final List<LevelLink> _rawLevelLinksA = new ArrayList<LevelLink>();

	/*-------------------------------------------*/

	Nodes(NodeGraph nodeGraph) {
		_nodeGraph = nodeGraph;
	}

	/*-------------------------------------------*/

	/**
	 * Binds the collection to the graph and indexes the nodes put straight into the live lists.
	 */
	void commit(NodeGraph nodeGraph) {
		_nodeGraph = nodeGraph;
		_nodesByID.clear();
		for (Node curr : getAllNodesA()) {
			_nodesByID.put(curr.getID(), curr);
		}
	}

	/**
	 * Once every node is filed: links each path node's NS list, makes the connections of the raw
	 * links and level links for now, then commits each node for good.
	 */
	void afterAllCommit() {
		List<Node> allNodes = getAllNodesA();
		for (Node curr : allNodes) {
			curr.afterAfterCommit(_nodeGraph);
		}
		for (Link curr : _rawLinksA) {
			curr.makeConnections(_nodeGraph);
		}
		for (LevelLink curr : _rawLevelLinksA) {
			curr.makeConnections(_nodeGraph);
		}
		for (Node curr : allNodes) {
			curr.finalCommit();
		}
	}

	/**
	 * True if any raw link or level link is switched on or off by an activity rule.
	 */
	boolean hasAnyActiveRuleBasedConnections() {
		List<Connection<?>> all = new ArrayList<Connection<?>>(_rawLinksA);
		all.addAll(_rawLevelLinksA);
		for (Connection<?> curr : all) {
			if (StringUtil.isNotBlank(curr.getActiveRule()) || StringUtil.isNotBlank(curr.getInactiveRule())) {
				return true;
			}
		}
		return false;
	}

	/*-------------------------------------------*/

	void addRawLink(Link link) {
		_rawLinksA.add(link);
	}

	void addRawLevelLink(LevelLink link) {
		_rawLevelLinksA.add(link);
	}

	void addNode(PathNode node) {
		_pathNodesA.add(node);
		_nodesByID.put(node.getID(), node);
	}

	void addNode(LocationNode node) {
		_locationNodesA.add(node);
		_nodesByID.put(node.getID(), node);
	}

	void removeNode(PathNode node) {
		_pathNodesA.remove(node);
		_nodesByID.remove(node.getID());
	}

	void removeNode(LocationNode node) {
		_locationNodesA.remove(node);
		_nodesByID.remove(node.getID());
	}

	/*-------------------------------------------*/

	/**
	 * The live list of path nodes
	 */
	public List<PathNode> getPathNodesA() {
		return _pathNodesA;
	}

	/**
	 * The live list of location nodes
	 */
	public List<LocationNode> getLocationNodesA() {
		return _locationNodesA;
	}

	/**
	 * A new list of the path nodes, then the location nodes
	 */
	public List<Node> getAllNodesA() {
		List<Node> out = new ArrayList<Node>(getNumberOfNodes());
		out.addAll(_pathNodesA);
		out.addAll(_locationNodesA);
		return out;
	}

	public int getNumberOfNodes() {
		return _pathNodesA.size() + _locationNodesA.size();
	}

	public boolean isEmpty() {
		return getNumberOfNodes() == 0;
	}

	/**
	 * @return the highest node number held, 0 if there are none
	 */
	public int getMaxNodeNumber() {
		int max = 0;
		for (Node curr : getAllNodesA()) {
			max = Math.max(max, curr.getNodeNumber());
		}
		return max;
	}

	/**
	 * @param id "levelNumber-nodeNumber", as {@link Node#getID()}
	 * @return null if no node has this ID
	 */
	@Nullable public Node getNodeByID(String id) {
		return _nodesByID.get(id);
	}

	/**
	 * @return the location node with this map tag on the level with this map tag, null if none
	 */
	@Nullable public LocationNode getNodeByLocation(String levelMapTag, String locationMapTag) {
		for (LocationNode curr : _locationNodesA) {
			if (curr.getLevel().getMapTag().equals(levelMapTag) && curr.getMapTag().equals(locationMapTag)) {
				return curr;
			}
		}
		return null;
	}

	/**
	 * @param filter May be null; path nodes it applies to are passed over
	 * @return the path node nearest to coord no farther than withinRadius, null if none
	 */
	@Nullable public PathNode getNearestPathNodeByCoord(Point coord, double withinRadius,
			@Nullable Predicate<PathNode> filter) {
		PathNode nearest = null;
		double nearestDist = withinRadius;
		for (PathNode curr : _pathNodesA) {
			double dist = TrigUtil.distance(coord, curr.getMapPosition());
			if (dist <= nearestDist && (filter == null || !filter.apply(curr))) {
				nearest = curr;
				nearestDist = dist;
			}
		}
		if (nearest == null) {
			LOG.debug("No path node within " + withinRadius + " of " + coord);
		}
		return nearest;
	}
}
