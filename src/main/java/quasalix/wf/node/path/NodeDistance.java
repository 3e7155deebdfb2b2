package quasalix.wf.node.path;

import quasalix.common.util.Objects;
import quasalix.common.util.SafeAscendingComparator;
import quasalix.wf.node.graph.NodeGraph;

import checkers.nullness.quals.Nullable;

import java.util.Comparator;

/**
 * Length of a route: the pathing distance in pixels, which the search minimises, and the distances
 * summed for metres and for minutes, converted with the graph's scales.
 */
public final class NodeDistance {

	/**
	 * Shortest pathing distance first
	 */
	public static final Comparator<NodeDistance> COMP_ASC = new SafeAscendingComparator<NodeDistance>() {
		private static final long serialVersionUID = -1964318236203402874L;

		@Override
		protected int compareNonNullAsc(NodeDistance o1, NodeDistance o2) {
			return Objects.compare(o1._pathing, o2._pathing);
		}
	};

	private final double _pathing;
	private final double _forMeters;
	private final double _forMinutes;
	private final double _pixelsPerMeter;
	private final double _pixelsPerMinute;

	public NodeDistance(double pathing, double forMeters, double forMinutes, NodeGraph graph) {
		_pathing = pathing;
		_forMeters = forMeters;
		_forMinutes = forMinutes;
		_pixelsPerMeter = graph.getPixelsPerMeter();
		_pixelsPerMinute = graph.getPixelsPerMinute();
	}

	/**
	 * The pathing distance in pixels, level transition costs included
	 */
	public double getPixels() {
		return _pathing;
	}

	public double getMeters() {
		return _forMeters / _pixelsPerMeter;
	}

	public double getMinutes() {
		return _forMinutes / _pixelsPerMinute;
	}

	@Override
	public int hashCode() {
		return Objects.hash(Double.valueOf(_pathing), Double.valueOf(_forMeters), Double.valueOf(_forMinutes));
	}

	@Override
	public boolean equals(@Nullable Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof NodeDistance)) {
			return false;
		}
		NodeDistance comp = (NodeDistance) other;
		return Double.compare(_pathing, comp._pathing) == 0 && Double.compare(_forMeters, comp._forMeters) == 0
				&& Double.compare(_forMinutes, comp._forMinutes) == 0;
	}
}
