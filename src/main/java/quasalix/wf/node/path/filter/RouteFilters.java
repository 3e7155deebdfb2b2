package quasalix.wf.node.path.filter;

import quasalix.wf.node.graph.Node;
import quasalix.wf.node.graph.NodeUtils;
import quasalix.wf.node.graph.PathNode;
import quasalix.wf.node.path.INodeFilter;

/**
 * The filter sets of the route types. Steps within a level are always allowed; the filters differ
 * in how a path changes level.
 */
public final class RouteFilters {

	private static final INodeFilter ANY = new LevelChangeFilter("any") {
		@Override
		boolean allowedLevelChange(Node from, Node to) {
			return true;
		}
	};

	private static final INodeFilter LIFT_ONLY = new LevelChangeFilter("lift only") {
		@Override
		boolean allowedLevelChange(Node from, Node to) {
			return isLift(from) && isLift(to);
		}
	};

	/**
	 * Any path will do: changes level by stairs, escalator or lift, whichever is shortest.
	 */
	public static final INodeFilter[] DEFAULT_ROUTE = { ANY };

	/**
	 * The accessible route: changes level by lift only, with no fallback.
	 */
	public static final INodeFilter[] LIFT_ROUTE = { LIFT_ONLY };

	private abstract static class LevelChangeFilter implements INodeFilter {
		private final String _name;

		LevelChangeFilter(String name) {
			_name = name;
		}

		@Override
		public boolean allowedToTraverse(Node from, Node to) {
			return from.getLevel().compareTo(to.getLevel()) == 0 || allowedLevelChange(from, to);
		}

		abstract boolean allowedLevelChange(Node from, Node to);

		@Override
		public String getFilterName() {
			return _name;
		}
	}

	static boolean isLift(Node node) {
		return node instanceof PathNode && NodeUtils.NODE_TYPE_LIFT.equals(((PathNode) node).getType());
	}

	private RouteFilters() {
	}
}
