package quasalix.wf.node.graph;

import checkers.nullness.quals.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A node with a position on its level's map through which paths run. Its neighbours are the nodes
 * named in its {@link NodeUtils#splitToNodes NS list}, linked once the whole graph is committed,
 * plus those that links, level links and later extensions add.
 */
public final class PathNode extends Node {
	private static final long serialVersionUID = 5376032406271578373L;

	private final Point _mapPosition;

	/**
	 * Node type code, see {@link NodeUtils}; "" for a plain node
	 */
	private final String _type;

	/**
	 * The neighbours' IDs in NS format
	 */
	private final String _ns;

	private final SortedSet<Node> _neighbours = new TreeSet<Node>();

	/**
	 * Built on demand from the neighbours; dropped whenever they change
	 */
	@Nullable private transient List<NeighbourNodeWithDistance> _withDistances;

	/**
	 * Set by commit(): the NS list is still to be linked
	 */
	private boolean _nsPending;

	private boolean _finalCommitted;

	private boolean _modified;

	/*-------------------------------------------*/

	public PathNode(NodeLevel level, int number, double x, double y, String type, String ns,
			NodeGraph nodeGraph) {
		super(level, number, nodeGraph);
		_mapPosition = new Point(x, y);
		_type = type;
		_ns = ns;
	}

	/*-------------------------------------------*/

	/**
	 * Marks the node as read in; its NS list is linked once, when the graph it was added to is
	 * committed.
	 */
	public void commit() {
		_nsPending = true;
	}

	@Override
	void afterAfterCommit(NodeGraph ng) {
		super.afterAfterCommit(ng);
		if (_nsPending) {
			_nsPending = false;
			for (Node curr : NodeUtils.splitToNodes(ng, _ns)) {
				addNeighbour(curr);
			}
		}
	}

	@Override
	void finalCommit() {
		// Changes from here on mark the node as modified.
		_finalCommitted = true;
		_modified = false;
	}

	/*-------------------------------------------*/

	@Override
	void addNeighbour(Node node, boolean removeLinksToSelf) {
		if (_neighbours.add(node)) {
			changed();
		}
		if (removeLinksToSelf) {
			// Makes the link one way: from here to node only.
			node.removeNeighbour(this);
		}
	}

	@Override
	boolean removeNeighbour(Node node) {
		boolean removed = _neighbours.remove(node);
		if (removed) {
			changed();
		}
		return removed;
	}

	/**
	 * Puts newNode on the link between this node and betweenNode, in each direction that link
	 * runs.
	 */
	@Override
	void injectNode(Node newNode, Node betweenNode) {
		if (removeNeighbour(betweenNode)) {
			addNeighbour(newNode);
			newNode.addNeighbour(betweenNode);
		}
		if (betweenNode.removeNeighbour(this)) {
			betweenNode.addNeighbour(newNode);
			newNode.addNeighbour(this);
		}
	}

	private void changed() {
		_withDistances = null;
		_modified = _finalCommitted;
	}

	/*-------------------------------------------*/

	/**
	 * True once neighbours changed after the graph was committed
	 */
	@Override
	public boolean isModified() {
		return _modified;
	}

	public Point getMapPosition() {
		return _mapPosition;
	}

	public String getType() {
		return _type;
	}

	@Override
	public SortedSet<Node> getNeighbours() {
		return Collections.unmodifiableSortedSet(_neighbours);
	}

	/**
	 * The neighbours with the length of the step to each, cheapest first. A step to a location node
	 * has no length; a step to another level costs the graph's level transition cost on top.
	 */
	@Override
	public List<NeighbourNodeWithDistance> getNeighbourNodeWithDistanceA() {
		List<NeighbourNodeWithDistance> out = _withDistances;
		if (out == null) {
			out = new ArrayList<NeighbourNodeWithDistance>(_neighbours.size());
			for (Node curr : _neighbours) {
				double dist = 0d;
				double cost = 0d;
				if (curr instanceof PathNode) {
					dist = TrigUtil.distance(_mapPosition, ((PathNode) curr)._mapPosition) * _level.getScale();
					cost = dist;
					if (_level.compareTo(curr.getLevel()) != 0) {
						cost += _nodeGraph.getLevelTransitionCostInPixels();
					}
				}
				out.add(new NeighbourNodeWithDistance(curr, dist, cost));
			}
			Collections.sort(out, NeighbourNodeWithDistance.COMP_ASC);
			out = Collections.unmodifiableList(out);
			_withDistances = out;
		}
		return out;
	}
}
