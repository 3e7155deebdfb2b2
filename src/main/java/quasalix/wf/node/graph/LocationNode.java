/*
 * A graph node that also carries a map tag, used to build a level-qualified tag and to make
 * equality stricter than the level and number check alone.
 */
package quasalix.wf.node.graph;

import quasalix.common.annotations.VisibleForTesting;
import quasalix.common.util.Objects;

import checkers.nullness.quals.AssertNonNullIfTrue;
import checkers.nullness.quals.Nullable;

public final class LocationNode extends Node {
	/**
	 * Default
	 */
	private static final long serialVersionUID = -9008787085124034354L;
		
	/**
	 * Map tag of this location
	 */
	private final String _mapTag;
	
	/*-------------------------------------------*/
	
	@VisibleForTesting
	public LocationNode() {
		// Builds a node with no level, number 0, an empty map tag and no owning graph.
		this(null, 0, "", null);
	}

	public LocationNode(NodeLevel level, int number, String mapTag, NodeGraph nodeGraph) {
		super(level, number, nodeGraph);
		_mapTag = mapTag;
	}
	
	/*-------------------------------------------*/
	
	public String getMapTag() {
		return _mapTag;
	}
	
	public String getLevelDotMapTag() {
		// A null level gives a "??." prefix, e.g. tag "x" yields "??.x"; otherwise the level's map
		// tag and this tag are joined, e.g. "a" and "x" give "a.x".
		return _level == null ? "??." + _mapTag : (_level.getMapTag() + "." + _mapTag);
	}

	@Override @AssertNonNullIfTrue("#0")
	public boolean equals(@Nullable Object other) {
		// Level/number equality and the type check must both hold before map tags are compared;
		// the inherited hashCode stays consistent because this equality is only stricter.
		return super.equals(other) && (other instanceof LocationNode) ?
				(Objects.equal(_mapTag, ((LocationNode)other)._mapTag)) : false;
	}
}
