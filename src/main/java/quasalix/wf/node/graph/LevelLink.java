package quasalix.wf.node.graph;

import quasalix.common.annotations.VisibleForTesting;
import quasalix.common.util.StringUtil;

import checkers.nullness.quals.Nullable;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Immutable, serializable class whose instances provide a {@link NodeUtils#splitToNodes collection} of Node objects 
 * acting as sources for links to nodes on other levels
 */
@Root(name = "l")
public final class LevelLink extends Connection<LevelLink> {
	/**
	 * Version
	 */
	private static final long serialVersionUID = -7091998982449711423L;

	/**
	 * <ul>
	 * <li>"u" links each source node to the target nodes on higher levels
	 * <li>"d" links those target nodes back to the source node
	 * <li>"ud" implies both.
	 * </ul>
	 */
	@Attribute(name = "type", required = true) @VisibleForTesting String _type;

	/**
	 * Source of links. If blank, this defaults to the {@link Connection#_ns NS}
	 * of the Connection
	 */
	@Nullable @Attribute(name = "fromNode", required = false) @VisibleForTesting String _fromNodes;

	/*-------------------------------------------*/
	
	LevelLink() {
		// Type "ud" links in both directions.
		this(-1, "", "ud", null, "");
	}

	public LevelLink(int id, @Nullable String name, String type, @Nullable String fromNodes, String ns) {
		super(id, name, ns);
		_type = type;
		_fromNodes = fromNodes;
	}

	public LevelLink(int id, @Nullable String name, String type, @Nullable String fromNodes, String ns,
			@Nullable String activeRule, @Nullable String inactiveRule) {
		super(id, name, ns, activeRule, inactiveRule);
		_type = type;
		_fromNodes = fromNodes;
	}

	/*-------------------------------------------*/

	@Override
	protected boolean linksSameLevel() {
		// Sources link only to targets on strictly higher levels.
		return false;
	}

	@Override
	protected boolean linksRevDown() {
		// This is a case-insensitive containment test, so "D", "du" and "ud" all link down. Other
		// letters are ignored.
		return _type.toLowerCase().contains("d");
	}

	@Override
	protected boolean linksFwdUp() {
		// This is case-insensitive like linksRevDown; "u" and "d" together give both directions.
		return _type.toLowerCase().contains("u");
	}

	@Override
	protected List<Node> getFromNodes(NodeGraph nodeGraph, List<Node> toNodes) {
		List<Node> fromNodes; 
		if (StringUtil.isNullOrBlank(_fromNodes)) {
			// With no fromNode, the NS nodes link among themselves across levels.
			fromNodes = toNodes;
		} else {
			fromNodes = NodeUtils.splitToNodes(nodeGraph, _fromNodes);
		}
		return fromNodes;
	}

	@Override
	protected String getLinkType() {
		// Link and LevelLink share this label in log text.
		return "link";
	}

	/*-------------------------------------------*/
	
	public String getType() {
		return _type;
	}

	@Nullable 
	public String getFromNodes() {
		return _fromNodes;
	}
}
