/*
 * Pairs a graph node with its distance from a search start. COMP_ASC orders pairs by distance and
 * breaks ties by node level, then node ID, so equal distances still sort in a fixed order. equals
 * compares both fields; hashCode combines their hashes.
 */
package quasalix.wf.node.path;

import quasalix.common.util.Objects;
import quasalix.common.util.SafeAscendingComparator;
import quasalix.wf.node.graph.Node;

import checkers.nullness.quals.AssertNonNullIfTrue;
import checkers.nullness.quals.Nullable;

import java.util.Comparator;

public final class NodeAndNodeDistance
{
	public static Comparator<NodeAndNodeDistance> COMP_ASC = new SafeAscendingComparator<NodeAndNodeDistance>()
	{
		private static final long serialVersionUID = -5965302027392027040L;

		@Override
		protected int compareNonNullAsc(NodeAndNodeDistance o1, NodeAndNodeDistance o2)
		{
			// If two nodes have the same distance, we sort by node "level", then node ID
			int compDist = NodeDistance.COMP_ASC.compare(o1.dist, o2.dist);
			if (compDist == 0)
			{
				// Without this tie-break, two nodes at equal distance would compare as equal and
				// their order would be left to the sort.
				compDist = Node.compareNodesByLevelThenID.compare(o1.node, o2.node);
			}
			return compDist;
		}
	};

	/**
	 * Both fields are public and mutable; NodeDistances.getShortestNodeAndDistanceTo updates them
	 * in place while it scans.
	 */
	public Node node;
	public NodeDistance dist;

	public NodeAndNodeDistance(Node forNode, NodeDistance forDist)
	{
		node = forNode;
		dist = forDist;
	}

	@Override
	@AssertNonNullIfTrue("#0")
	public boolean equals(@Nullable Object toComp)
	{
		boolean res = true;

		if (toComp != this)
		{
			if (toComp instanceof NodeAndNodeDistance)
			{
				NodeAndNodeDistance other = (NodeAndNodeDistance) toComp;

				res = Objects.equal(this.node, other.node) && Objects.equal(this.dist, other.dist);
			} else
				res = false;
		}

		return res;
	}

	@Override
	public int hashCode()
	{
		// Unlike equals, this dereferences both fields directly, so it needs node and dist to be
		// non-null.
		return Objects.hash(node.hashCode(), dist.hashCode());
	}

}
