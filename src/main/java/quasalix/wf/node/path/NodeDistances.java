/*
 * Stores the results of a search from one start node. For each reached node it keeps a
 * NodeDistance built from three measures (pathing, meters, minutes), and it keeps the set of
 * levels those nodes lie on. The package-private addNode fills these tables, and the public
 * queries read them. getShortestNodeAndDistanceTo picks the closest of a set of candidates.
 */
package quasalix.wf.node.path;

import quasalix.common.collections.CollectionUtils;
import quasalix.wf.node.graph.Node;
import quasalix.wf.node.graph.NodeGraph;
import quasalix.wf.node.graph.NodeLevel;

import checkers.nullness.quals.Nullable;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class NodeDistances
{
	/**
	 * Keyed by the Node itself; adding the same node again replaces its earlier distance.
	 */
	private final Map<Node, NodeDistance> _distanceByNodeIDHT = new HashMap<>();
	private final Set<NodeLevel> _levelsHT = new HashSet<>();
	private final Node _startNode;
	private final NodeGraph _nodeGraph;

	public NodeDistances(Node startNode, NodeGraph nodeGraph)
	{
		_startNode = startNode;
		_nodeGraph = nodeGraph;
	}

	void addNode(Node node, double distancePathing, double distanceForMeters, double distanceForMinutes)
	{
		_distanceByNodeIDHT.put(node, new NodeDistance(distancePathing, distanceForMeters, distanceForMinutes, _nodeGraph));

		NodeLevel forLvl = node.getLevel();
		if (!_levelsHT.contains(forLvl))
		{
			_levelsHT.add(forLvl);
		}
	}

	public Node getStartNode()
	{
		return _startNode;
	}

	public @Nullable NodeDistance getDistanceTo(Node node)
	{
		return _distanceByNodeIDHT.get(node);
	}

	public boolean reachesLevel(NodeLevel forLvl)
	{
		return _levelsHT.contains(forLvl);
	}

	public @Nullable NodeDistance getShortestDistanceTo(Collection<? extends Node> nodeA)
	{
		NodeAndNodeDistance nd = getShortestNodeAndDistanceTo(nodeA);
		return nd != null ? nd.dist : null;
	}

	/**
	 * Candidates with no recorded distance are skipped, so the result is null when the collection
	 * is null, empty or wholly unreached. Example: if A and B are both at distance 5 and B comes
	 * first by level then ID, B is returned.
	 */
	public @Nullable NodeAndNodeDistance getShortestNodeAndDistanceTo(Collection<? extends Node> nodeA)
	{
		NodeAndNodeDistance closest = null;

		if (CollectionUtils.isNullOrEmpty(nodeA))
		{
			closest = null;
		} else
		{
			Comparator<NodeDistance> distCompAsc = NodeDistance.COMP_ASC;
			Comparator<Node> nodeCompAsc = Node.compareNodesByLevelThenID;

			for (Node n : nodeA)
			{
				NodeDistance d = this.getDistanceTo(n);
				if (d == null)
					continue;

				if (closest == null)
				{
					// A single result object is created for the first reached node and then
					// overwritten in place by each closer candidate.
					closest = new NodeAndNodeDistance(n, d);
				} else
				{
					int comp = distCompAsc.compare(d, closest.dist);
					if (comp < 0)
					{
						closest.dist = d;
						closest.node = n;
					} else if (comp == 0 && nodeCompAsc.compare(n, closest.node) < 0)
					{
						closest.dist = d;
						closest.node = n;
					}
				}
			}
		}

		return closest;
	}

}
