/*
 * Holds one route from a start node to a target node, together with the distance to the target.
 * The route is rebuilt by following a predecessor map backwards from the last node. COMP_ASC
 * orders paths by target distance, then by start node. matches tests every consecutive edge
 * against a filter, and hasLevelTransition looks for a step that changes level.
 */
package quasalix.wf.node.path;

import quasalix.common.util.Objects;
import quasalix.common.util.SafeAscendingComparator;
import quasalix.wf.node.graph.Node;
import quasalix.wf.node.graph.NodeUtils;
import quasalix.wf.node.graph.PathNode;

import checkers.nullness.quals.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public final class Path
{
	public static final Comparator<Path> COMP_ASC = new SafeAscendingComparator<Path>()
	{
		private static final long serialVersionUID = 634677811661989949L;

		@Override
		protected int compareNonNullAsc(Path o1, Path o2)
		{
			// If two paths have the same target distance, we sort by starting node "level", then ID
			int comp = NodeDistance.COMP_ASC.compare(o1.getTargetNodeDistance(), o2.getTargetNodeDistance());
			if (comp == 0)
			{
				// The constructor adds lastNode before following predecessors, so for a non-null
				// lastNode the list holds at least one node here.
				comp = Node.compareNodesByLevelThenID.compare(o1.getPathA().get(0), o2.getPathA().get(0));
			}
			return comp;
		}
	};

	private final List<Node> _pathA = new ArrayList<>();
	private final NodeDistance _targetNodeDistance;

	public Path(Node lastNode, Map<Node, Node> nodePreviousHT, NodeDistance targetNodeDistance)
	{
		_targetNodeDistance = targetNodeDistance;

		// Walks backwards until a node has no predecessor. Example: with C->B and B->A and
		// lastNode C, the list is [C,B,A], which the reverse turns into [A,B,C].
		for (Node pathNode = lastNode; pathNode != null;)
		{
			_pathA.add(pathNode);
			pathNode = nodePreviousHT.get(pathNode);
		}
		Collections.reverse(_pathA);

	}

	public List<Node> getPathA()
	{
		return _pathA;
	}

	public NodeDistance getTargetNodeDistance()
	{
		return _targetNodeDistance;
	}

	@Override
	public String toString()
	{
		// The step count is the number of edges, which is one less than the number of nodes, and
		// the pixel length is truncated to an int.
		return "Path " + NodeUtils.dump(_pathA, ' ') + " [" + (_pathA.size() - 1) + " steps, " + (int) _targetNodeDistance.getPixels() + " pixels long]";
	}

	public boolean matches(INodeFilter filt)
	{
		boolean res = false;

		int szPath = _pathA.size();
		// A path of one node never matches.
		if (szPath > 1)
		{
			Node startNode = _pathA.get(0);
			for (int i = 1; i < szPath; ++i)
			{
				Node endNode = _pathA.get(i);
				if (!(filt.allowedToTraverse(startNode, endNode)))
				{
					// If we encounter any one edge not allowed by the INodeFilter, the entire path does NOT match.
					return res;
				}
				startNode = endNode;
			}

			res = true;
		}

		return res;
	}

	public boolean samePath(@Nullable Path toComp)
	{
		// Compares only the node sequences and ignores the target distances.
		return (toComp == null) ? false : Objects.equalContent(this._pathA, toComp._pathA);
	}

	public boolean hasLevelTransition()
	{
		boolean res = false;

		int szPath = _pathA.size();
		if (szPath >= 2)
		{
			int startLevel = _pathA.get(0).getLevel().getLevelNumber();
			Node currNode;
			for (int i = 1; i < szPath; ++i)
			{
				currNode = _pathA.get(i);
				// Only PathNode instances after the start are tested; other node kinds never count
				// as a transition, and neither does the start node itself.
				if (currNode instanceof PathNode)
				{
					PathNode pathNode = (PathNode) currNode;
					if (pathNode.getLevel().getLevelNumber() != startLevel || NodeUtils.isNodeTransitional(pathNode))
					{
						res = true;
						break;
					}
				}
			}
		}

		return res;
	}

}
