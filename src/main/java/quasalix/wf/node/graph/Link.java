/*
 * Defines a connection whose node selector names both its sources and its targets, so
 * Connection.makeConnections joins every distinct pair of selected nodes that share a level, in
 * both directions.
 */
package quasalix.wf.node.graph;

import checkers.nullness.quals.Nullable;

import java.util.List;

import org.simpleframework.xml.Root;

/**
 * Immutable, serializable class whose instances provide a {@link NodeUtils#splitToNodes collection} of Node objects 
 * linked to each other on the same level
 */
@Root(name = "l")
public final class Link extends Connection<Link> {
	/**
	 * Version
	 */
	private static final long serialVersionUID = -6065105654232940334L;
	
	/*-------------------------------------------*/
	
	Link() {
		super();
	}

	public Link(int id, @Nullable String name, String ns) {
		super(id, name, ns);
	}

	public Link(int id, @Nullable String name, String ns, @Nullable String activeRule, @Nullable String inactiveRule) {
		super(id, name, ns, activeRule, inactiveRule);
	}

	/*-------------------------------------------*/

	@Override
	protected boolean linksSameLevel() {
		return true;
	}

	@Override
	protected boolean linksRevDown() {
		// No reverse add is needed: sources and targets are the same list, so the loop visits both
		// (A,B) and (B,A), and nodes A and B on one level yield two neighbour additions.
		return false;
	}

	@Override
	protected boolean linksFwdUp() {
		return true;
	}

	@Override
	protected List<Node> getFromNodes(NodeGraph nodeGraph, List<Node> toNodes) {
		return toNodes;
	}

	@Override
	protected String getLinkType() {
		return "link";
	}
}
