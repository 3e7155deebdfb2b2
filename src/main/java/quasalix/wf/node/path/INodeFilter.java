package quasalix.wf.node.path;

import quasalix.wf.node.graph.Node;

/**
 * Decides which steps a search may take.
 */
public interface INodeFilter {

	boolean allowedToTraverse(Node from, Node to);

	String getFilterName();
}
