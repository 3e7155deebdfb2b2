package quasalix.wf.node.graph;

import quasalix.common.util.SafeAscendingComparator;

import java.util.Comparator;

/**
 * A neighbour of a path node with the length of the step to it: the map distance in pixels (scaled
 * by the level's scale) and the cost, which adds the graph's level transition cost where the step
 * changes level.
 */
public final class NeighbourNodeWithDistance {

	/**
	 * Cheapest first; equal costs sort by level then ID.
	 */
	static final Comparator<NeighbourNodeWithDistance> COMP_ASC = new SafeAscendingComparator<NeighbourNodeWithDistance>() {
		private static final long serialVersionUID = -3290714541785411283L;

		@Override
		protected int compareNonNullAsc(NeighbourNodeWithDistance o1, NeighbourNodeWithDistance o2) {
			int comp = Double.compare(o1._cost, o2._cost);
			return comp != 0 ? comp : Node.compareNodesByLevelThenID.compare(o1._node, o2._node);
		}
	};

	private final Node _node;
	private final double _distance;
	private final double _cost;

	NeighbourNodeWithDistance(Node node, double distance, double cost) {
		_node = node;
		_distance = distance;
		_cost = cost;
	}

	public Node getNode() {
		return _node;
	}

	/**
	 * Map distance in pixels
	 */
	public double getDistance() {
		return _distance;
	}

	/**
	 * Map distance plus any level transition cost, in pixels
	 */
	public double getCost() {
		return _cost;
	}
}
