package quasalix.wf.node.graph;

import quasalix.common.ThreadLocalStringBuilder;
import quasalix.common.util.Predicate;
import quasalix.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Node helpers: the NS list format and the path node type codes.
 * <p>
 * An NS list names nodes by ID ("levelNumber-nodeNumber", as {@link Node#getID()}), separated by
 * commas with optional spaces, e.g. "1-4, 1-7,2-3".
 * <p>
 * Type codes of a path node ("t"): "" plain, {@link #NODE_TYPE_LIFT}, {@link #NODE_TYPE_STAIRS},
 * {@link #NODE_TYPE_ESCALATOR} and {@link #NODE_TYPE_DERIVED} for a node that an extension put on
 * an existing path.
 */
public final class NodeUtils {

	private static final Logger LOG = Logger.getLogger(NodeUtils.class);

	public static final String NODE_TYPE_LIFT = "lift";
	public static final String NODE_TYPE_STAIRS = "stairs";
	public static final String NODE_TYPE_ESCALATOR = "escalator";
	public static final String NODE_TYPE_DERIVED = "derived";

	/**
	 * Applies to a path node that leads to no other path node: the end of one-way links, or an
	 * orphan. No path can start there.
	 */
	public static final Predicate<PathNode> IS_NODE_END_OF_DIRECTIONAL = new Predicate<PathNode>() {
		@Override
		public boolean apply(PathNode input) {
			for (Node curr : input.getNeighbours()) {
				if (curr instanceof PathNode) {
					return false;
				}
			}
			return true;
		}
	};

	private static final ThreadLocalStringBuilder BLD = new ThreadLocalStringBuilder(128);

	/**
	 * @return the nodes of the graph named in the NS list, in its order; unknown IDs are logged and
	 *         left out
	 */
	public static List<Node> splitToNodes(NodeGraph nodeGraph, String ns) {
		List<Node> out = new ArrayList<Node>();
		for (String id : StringUtil.trimAll(ns.split(","))) {
			if (!id.isEmpty()) {
				Node node = nodeGraph.getAllNodesCollection().getNodeByID(id);
				if (node == null) {
					LOG.warn("Unknown node '" + id + "' in NS list '" + ns + "'");
				} else {
					out.add(node);
				}
			}
		}
		return out;
	}

	/**
	 * True for a lift, stairs or escalator node: one that leads to another level
	 */
	public static boolean isNodeTransitional(PathNode node) {
		String type = node.getType();
		return NODE_TYPE_LIFT.equals(type) || NODE_TYPE_STAIRS.equals(type) || NODE_TYPE_ESCALATOR.equals(type);
	}

	/**
	 * The nodes' IDs separated by commas
	 */
	public static String dump(Collection<? extends Node> nodes) {
		return dump(nodes, ',');
	}

	public static String dump(Collection<? extends Node> nodes, char separator) {
		StringBuilder bld = BLD.get();
		for (Node curr : nodes) {
			if (bld.length() > 0) {
				bld.append(separator);
			}
			bld.append(curr.getID());
		}
		return bld.toString();
	}

	private NodeUtils() {
	}
}
