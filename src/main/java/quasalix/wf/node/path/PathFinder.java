package quasalix.wf.node.path;

import quasalix.common.annotations.VisibleForTesting;
import quasalix.common.collections.ArraySet;
import quasalix.common.collections.CollectionUtils;
import quasalix.common.util.ArrayUtils;
import quasalix.wf.node.graph.LocationNode;
import quasalix.wf.node.graph.NeighbourNodeWithDistance;
import quasalix.wf.node.graph.Node;
import quasalix.wf.node.graph.NodeGraph;
import quasalix.wf.node.graph.NodeUtils;
import quasalix.wf.node.graph.PathNode;

import checkers.nullness.quals.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Dijkstra shortest path search over the node graph.
 * 
 */
public final class PathFinder
{
	protected final static Logger LOG = Logger.getLogger(PathFinder.class);

	/**
	 * Shared cost adjuster, used by the overloads without one and in place of a null adjuster in
	 * calcShortestPath.
	 */
	private static final IAdjustNodeCosts DEFAULT_NO_COSTS_ADJUST = new NoAdjusting();

	private final NodeGraph _nodeGraph;

	public PathFinder(NodeGraph nodeGraph)
	{
		_nodeGraph = nodeGraph;
	}

	/**
	 * @param nodeFilterA
	 *            optional; if not <code>null</code> the filters are applied most-strict first, each one adding the
	 *            distances to nodes not reached before.
	 * @return <code>null</code> if the start node is <code>null</code>, else the node distances (also if filters are used).
	 */
	@Nullable
	public NodeDistances calculateDistancesWithFilterFallback(Node startNode, INodeFilter[] nodeFilterA)
	{
		return calculateDistancesWithFilterFallback(startNode, nodeFilterA, DEFAULT_NO_COSTS_ADJUST);
	}

	/**
	 * @param nodeFilterA
	 *            optional; if not <code>null</code> the filters are applied most-strict first, each one adding the
	 *            distances to nodes not reached before.
	 * @return <code>null</code> if the start node is <code>null</code>, else the node distances (also if filters are used).
	 */
	@Nullable
	public NodeDistances calculateDistancesWithFilterFallback(@Nullable Node startNode, INodeFilter[] nodeFilterA,
			@Nullable IAdjustNodeCosts costsAdjust)
	{
		NodeDistances nodeDistances = null;
		if (startNode != null)
		{
			// array is sorted most=strict first
			boolean noNodeFilters = ArrayUtils.isNullOrEmpty(nodeFilterA);
			if (noNodeFilters)
			{
				nodeDistances = calculateDistances(startNode, null, costsAdjust);
			}
			else
			{
				// apply filter most-strict first
				nodeDistances = new NodeDistances(startNode, _nodeGraph);
				for (INodeFilter nodeFilter : nodeFilterA)
				{
					// Each filter runs a fresh search into the same NodeDistances. Nodes already
					// reached by a stricter filter keep that stricter distance, and later filters
					// only add the nodes not yet reached.
					calcShortestPath(startNode, null, nodeDistances, nodeFilter, costsAdjust);
				}
			}
		}
		return nodeDistances;
	}

	@Nullable
	NodeDistances calculateDistances(Node startNode)
	{
		return calculateDistances(startNode, null);
	}
	
	@Nullable
	NodeDistances calculateDistances(Node startNode, @Nullable INodeFilter nodeFilter)
	{
		return calculateDistances(startNode, nodeFilter, DEFAULT_NO_COSTS_ADJUST);
	}

	@Nullable
	NodeDistances calculateDistances(Node startNode, @Nullable INodeFilter nodeFilter, @Nullable IAdjustNodeCosts costsAdjust)
	{
		NodeDistances nodeDistances = null;
		if (startNode != null)
		{
			nodeDistances = new NodeDistances(startNode, _nodeGraph);
			calcShortestPath(startNode, null, nodeDistances, nodeFilter, costsAdjust);
		}
		return nodeDistances;
	}

	public Collection<PathNode> findStartNodes(LocationNode startNode)
	{
		List<PathNode> allPathNodesA = _nodeGraph.getAllNodesCollection().getPathNodesA();
		Collection<PathNode> out;
		if (allPathNodesA.isEmpty())
		{
			out = Collections.emptyList();
		}
		else
		{
			// The search appends to this list and returns it.
			out = findStartNodes(startNode, new ArrayList<PathNode>());
		}
		return out;
	}

	@VisibleForTesting
	Collection<PathNode> findStartNodes(LocationNode startNode, Collection<PathNode> predecessors)
	{
		List<PathNode> allPathNodesA = _nodeGraph.getAllNodesCollection().getPathNodesA();
		for (PathNode toCheck : allPathNodesA)
		{
			// A start node is any path node that lists the location as a neighbour. All path nodes
			// are scanned for each location.
			if (toCheck.getNeighbours().contains(startNode))
			{
				predecessors.add(toCheck);
			}
		}
		return predecessors;
	}

	public SortedSet<Path> findPathsWithFilterFallback(Collection<LocationNode> startNodeA,
			Collection<? extends Node> targetNodeA, @Nullable INodeFilter[] nodeFilterA, @Nullable IAdjustNodeCosts costsAdjust)
	{
		SortedSet<Path> out;
		if (CollectionUtils.isNullOrEmpty(startNodeA))
		{
			out = CollectionUtils.emptySortedSet();
		}
		else
		{
			List<PathNode> allPathNodesA = _nodeGraph.getAllNodesCollection().getPathNodesA();

			if (allPathNodesA.isEmpty())
			{
				out = CollectionUtils.emptySortedSet();
			}
			else
			{
				// //////////////////////////////////////
				// For the given start nodes search for
				// the ways into the target node
				// //////////////////////////////////////
				Collection<PathNode> srcs = locsToPathsIntoLocs(startNodeA);
				if (srcs.isEmpty())
				{
					out = CollectionUtils.emptySortedSet();
				}
				else
				{
					out = addAllPathsForSources(srcs, targetNodeA, nodeFilterA, costsAdjust);
				}
			}
		}
		return out;
	}

	private SortedSet<Path> addAllPathsForSources(Collection<PathNode> srcs,
			Collection<? extends Node> targetNodeA,
			@Nullable INodeFilter[] nodeFilterA,
			@Nullable IAdjustNodeCosts costsAdjust)
	{
		// The TreeSet orders paths by Path.COMP_ASC. Two paths that compare equal keep only the
		// first one added.
		SortedSet<Path> out = new TreeSet<>(Path.COMP_ASC);

		for (Node curr : srcs)
		{
			Path path = findPathWithFilterFallback(/* from */curr,
					targetNodeA,
					nodeFilterA, costsAdjust);
			CollectionUtils.addNonNull(/*to*/ out, path);
		}
		return out;
	}

	/**
	 * @param startNodeA
	 *            if <code>null</code> or empty returns empty result
	 * @return not <code>null</code>
	 */
	public Collection<PathNode> locsToPathsIntoLocs(Collection<LocationNode> startNodeA)
	{
		Collection<PathNode> srcs;

		if (CollectionUtils.isNullOrEmpty(startNodeA))
		{
			srcs = CollectionUtils.emptySortedSet();
		}
		else
		{
			// A HashSet, so a path node next to several start locations is searched from only
			// once.
			srcs = new HashSet<PathNode>();
			for (LocationNode curr : startNodeA)
			{
				findStartNodes(/*from*/curr, /*to*/srcs);
			}
		}
		return srcs;
	}

	/**
	 * @param nodeFilterA
	 *            optional; if not <code>null</code> the filter are applied most-strict first. If no path can be found
	 *            the next filter is used.
	 * @return <code>null</code> if no path to any node was found.
	 */
	@Nullable
	public Path findPathWithFilterFallback(Node startNode, Collection<? extends Node> targetNodeA,
			@Nullable INodeFilter[] nodeFilterA)
	{
		return findPathWithFilterFallback(startNode, targetNodeA, nodeFilterA, DEFAULT_NO_COSTS_ADJUST);
	}

	/**
	 * @param nodeFilterA
	 *            optional; if not <code>null</code> the filter are applied most-strict first. If no path can be found
	 *            the next filter is used.
	 * @return <code>null</code> if no path to any node was found.
	 */
	@Nullable
	public Path findPathWithFilterFallback(Node startNode, Collection<? extends Node> targetNodeA,
			@Nullable INodeFilter[] nodeFilterA, @Nullable IAdjustNodeCosts costsAdjust)
	{
		Path path;
		// array is sorted most=strict first
		boolean noNodeFilters = ArrayUtils.isNullOrEmpty(nodeFilterA);
		if (noNodeFilters)
		{
			path = findPath(startNode, targetNodeA, null, costsAdjust); // no filter
		}
		else
		{
			// apply filter most-strict first
			for (INodeFilter nodeFilter : nodeFilterA)
			{
				path = findPath(startNode, targetNodeA, nodeFilter, costsAdjust);
				// The first filter that yields a path wins. Less strict filters are only tried
				// after a miss.
				if (path != null)
					return path; // HIT, and out
				// NO ROUTE, try less strict filter match
				LOG.debug("No path from " + startNode.getID() + " to [" + NodeUtils.dump(targetNodeA) + "] apply filter "
						+ nodeFilter.getFilterName() + ", trying next ...");
			}
			path = null;
		}

		return path;
	}

	/**
	 * @return <code>null</code> if no path to any node was found.
	 */
	@Nullable
	Path findPath(Node startNode, Collection<? extends Node> targetNodeA)
	{
		return findPath(startNode, targetNodeA, /*filter*/ null, /*costAdjust*/ null);
	}

	/**
	 * @return <code>null</code> if no path to any node was found.
	 */
	@Nullable
	Path findPath(Node startNode, Collection<? extends Node> targetNodeA, @Nullable INodeFilter nodeFilter, @Nullable IAdjustNodeCosts costsAdjust)
	{
		String dumpTargetNodesA = NodeUtils.dump(targetNodeA);
		Path path;

		String filterToName;
		if (nodeFilter == null)
		{
			filterToName = "[no filter]";
		}
		else
		{
			filterToName = "[Filter: " + nodeFilter.getFilterName() + "]";
		}

		LOG.debug("Searching path " + filterToName + " from " + startNode.getID() + " to one of (" + dumpTargetNodesA
				+ ")");
		path = calcShortestPath(startNode, targetNodeA, null, nodeFilter, costsAdjust);
		if (path == null)
		{
			LOG.debug("NO path from " + startNode.getID() + " to one of (" + dumpTargetNodesA + ") " + filterToName);
		}
		else
		{
			LOG.debug("Path from " + startNode.getID() + " to one of (" + dumpTargetNodesA + ") is "
					+ path.toString() + " " + filterToName);
		}
		return path;
	}

	/**
	 * @return <code>null</code> if no path was found or after a safety limit of iterations is reached
	 */
	@Nullable
	private Path calcShortestPath(Node startNode,
			@Nullable Collection<? extends Node> targetNodeA,
			@Nullable NodeDistances nodeDistances,
			@Nullable final INodeFilter nodeFilter,
			@Nullable IAdjustNodeCosts costsAdjust)
	{
		if (costsAdjust == null)
		{
			costsAdjust = DEFAULT_NO_COSTS_ADJUST;
		}

		int loopCount = 0;
		int numberOfNodesInGraph = _nodeGraph.getNumberOfNodes();
		Set<Node> visitedNodesHS = new HashSet<Node>();
		// key = node, value = distances
		Map<Node, double[]> nodeDistancePathingMetresMinutes = new HashMap<Node, double[]>(); // dist = index 0;
																								// metres =
																								// index 1;
		// minutes = index 2
		nodeDistancePathingMetresMinutes.put(startNode, new double[]
				{ 0, 0, 0 });

		Map<Node, Node> nodePreviousHT = new HashMap<Node, Node>();
		UnvisitedNodesQueue unvisitedNodesQueue = new UnvisitedNodesQueue();
		unvisitedNodesQueue.addNode(startNode, 0);

		Path path;
		Set<Node> targetNodesHS;
		if (targetNodeA != null)
		{
			targetNodesHS = new ArraySet<Node>(targetNodeA);
		}
		else
		{
			targetNodesHS = Collections.emptySet();
		}

		while (!unvisitedNodesQueue.isEmpty())
		{
			Node currentNode = unvisitedNodesQueue.popCheapest();
			// The queue keeps stale entries when a node's cost is lowered later. Those are dropped
			// here, so each node is handled once, at its cheapest cost.
			if (visitedNodesHS.contains(currentNode))
			{
				continue;
			}
			visitedNodesHS.add(currentNode);
			// loopCount only grows for nodes handled for the first time. Passing the graph's node
			// count means the search is looping, so it gives up before even checking for a target.
			if (loopCount > numberOfNodesInGraph) // safety net
			{
				LOG.error("More iterations than nodes in graph, bailing out without a path at " + loopCount + " vs " + numberOfNodesInGraph
						+ " and " + unvisitedNodesQueue.size());
				path = null;
				return path;
			}
			else if (targetNodesHS.contains(currentNode))
			{
				double[] ds = nodeDistancePathingMetresMinutes.get(currentNode);
				assert ds != null : "@SuppressWarnings(nullness)";
				path = new Path(currentNode, nodePreviousHT,
						new NodeDistance(ds[0], ds[1], ds[2], _nodeGraph));
				return path;
			}

			// only path nodes (and the start node) are expanded further
			if (currentNode instanceof PathNode || loopCount == 0)
			{
				// here we have a visited node, get same
				// out of queue and look at it's neighbours
				for (NeighbourNodeWithDistance neighborNodeWD : currentNode.getNeighbourNodeWithDistanceA())
				{
					Node neighbor = neighborNodeWD.getNode();

					// An edge the filter rejects is ignored completely, so the neighbour stays
					// unreached through this node.
					if ((nodeFilter == null || nodeFilter.allowedToTraverse(currentNode, neighbor))
							&& !visitedNodesHS.contains(neighbor))
					{
						double[] dsNeighbour = nodeDistancePathingMetresMinutes.get(neighbor);
						double[] dsCurrent = nodeDistancePathingMetresMinutes.get(currentNode);
						assert dsCurrent != null : "@SuppressWarnings(nullness)";

						double distanceForPathing = costsAdjust.getDistanceForPathing(neighborNodeWD);
						// Relax only when this route is strictly cheaper in pathing cost. Example:
						// current at 5 plus edge 3 gives 8, which replaces a stored 10 but not a
						// stored 8.
						if (dsNeighbour == null || dsNeighbour[0] > dsCurrent[0] + distanceForPathing)
						{
							if (dsNeighbour == null)
							{
								dsNeighbour = new double[] {  0, 0, 0 };
								nodeDistancePathingMetresMinutes.put(neighbor, dsNeighbour);
							}
							// The array is updated in place. Metres and minutes follow the route
							// chosen by pathing cost, not their own minimum.
							dsNeighbour[0] = dsCurrent[0] + distanceForPathing;
							dsNeighbour[1] = dsCurrent[1]
									+ costsAdjust.getDistanceForDistanceMeterCalc(neighborNodeWD);
							dsNeighbour[2] = dsCurrent[2]
									+ costsAdjust.getDistanceForDistanceMinutesCalc(neighborNodeWD);

							nodePreviousHT.put(neighbor, currentNode);
							// The old entry stays in the queue with its higher cost and is skipped
							// once the node is visited.
							unvisitedNodesQueue.addNode(neighbor, dsNeighbour[0]);
						}
					}
				}
			}
			loopCount++;
		}

		// Reached only when the queue runs empty. An early return on a target or on the safety net
		// adds nothing to nodeDistances.
		if (nodeDistances != null)
		{
			for (Node node : _nodeGraph.getAllNodesCollection().getAllNodesA())
			{
				double[] ds = nodeDistancePathingMetresMinutes.get(node);
				// Distances already stored by an earlier, stricter filter pass are never
				// overwritten.
				if (ds != null && nodeDistances.getDistanceTo(node) == null)
				{
					nodeDistances.addNode(node, ds[0], ds[1], ds[2]);
				}
			}
		}

		path = null;
		return path;
	}

}
