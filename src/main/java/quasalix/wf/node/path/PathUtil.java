/*
 * Resolves text tags naming start and destination places into graph nodes, then asks a supplied
 * PathFinder for routes between them. Each public lookup follows the same sequence: check inputs,
 * pick a filter set from the path type, resolve start and destination tags, call the finder, and
 * return null rather than an empty result. A separate group works only on map positions: testing
 * whether a path stays inside a circular area, and a greedy depth-first walk between two path
 * nodes that only steps toward the destination. The class holds no state beyond its logger.
 */
package quasalix.wf.node.path;

import quasalix.common.annotations.VisibleForTesting;
import quasalix.common.collections.CollectionUtils;
import quasalix.common.util.ArrayUtils;
import quasalix.common.util.MapUtils;
import quasalix.common.util.Objects;
import quasalix.common.util.StringUtil;
import quasalix.wf.node.graph.LocationNode;
import quasalix.wf.node.graph.Node;
import quasalix.wf.node.graph.NodeGraph;
import quasalix.wf.node.graph.NodeLevel;
import quasalix.wf.node.graph.Nodes;
import quasalix.wf.node.graph.PathNode;
import quasalix.wf.node.graph.Point;
import quasalix.wf.node.graph.TrigUtil;
import quasalix.wf.node.path.filter.RouteFilters;

import checkers.nullness.quals.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public final class PathUtil {

	/**
	 * Path type codes read by decodeNodeFilterA; they are compared ignoring case, and any other
	 * value, null included, picks the default route.
	 */
	public static final String PATHTYPE_ACCESSIBLE = "a";
	public static final String PATHTYPE_DEFAULT = "d";

	private static final Logger LOG = Logger.getLogger(PathUtil.class);
	
	/**
	 * Returns one path from a start ID to a destination tag, or null when inputs are missing or
	 * either end cannot be resolved. A start that resolves to a PathNode uses the single-start
	 * finder call, and a LocationNode uses the multi-start call with a one-element list, taking
	 * its first path.
	 */
	public @Nullable static Path findPathFromIDs(String aStartNodeID, String aDestNodeMapTag, 
			String aPathType, NodeGraph aNodeGraph, PathFinder aPathFinder, @Nullable IAdjustNodeCosts aCostAdjust) { 
		Path path = null;
		if (!Objects.allNonNull(aNodeGraph, aPathFinder)) {
			LOG.error("ERROR: Unable to do path lookup - null nodegraph or pathfinder");
		} else if (StringUtil.isNullOrBlank(aStartNodeID) || StringUtil.isNullOrBlank(aDestNodeMapTag)) {
			LOG.error("ERROR: Unable to do path lookup - null startNode(" + aStartNodeID + 
			") or destNode(" + aDestNodeMapTag + ")");
		} else {
			final INodeFilter[] nodeFilterA = decodeNodeFilterA(aPathType);
			final Collection<Node> targetNodeA = standardizedDestNode(aDestNodeMapTag, aNodeGraph);
			
			final Node start = standardizedStartNode(aStartNodeID, aNodeGraph);
			// standardizedDestNode returns null when no node matches the tag, so this also covers
			// an unresolvable destination.
			if (!Objects.allNonNull(start, targetNodeA)) { 
				LOG.debug("dest or start is null! s=" + start + " e=" + targetNodeA);
			} else if (start instanceof PathNode) {
				path = aPathFinder.findPathWithFilterFallback(start, 
						targetNodeA, nodeFilterA, aCostAdjust);
			} else if (start instanceof LocationNode) {
				final LocationNode startAsLoc = (LocationNode) start;
				SortedSet<Path> paths = 
					aPathFinder.findPathsWithFilterFallback(Collections.singletonList(startAsLoc), 
							targetNodeA, nodeFilterA, aCostAdjust);
				// The set is ordered by the finder, so first() is the path it ranks lowest.
				if (!paths.isEmpty())
					path = paths.first();
			}
		}
		return path;
	}

	public @Nullable 
	static Path findShortestPathBetweenLocations(Collection<String> aStartMapTags, 
			String aPathType, Collection<String> aDestMapTags, 
			NodeGraph aNodeGraph, PathFinder aPathFinder, @Nullable IAdjustNodeCosts aCostAdjust) {
		SortedSet<Path> paths = findShortestPathsBetweenLocations(aStartMapTags, aPathType, 
				aDestMapTags, aNodeGraph, aPathFinder, aCostAdjust);
		// The finder's set is empty only in the other method, which turns that case into null, so
		// a non-null set always has a first element here.
		return !CollectionUtils.isNullOrEmpty(paths) ? paths.first() : null;
	}
	
	/**
	 * All start and destination tags are resolved together, so the finder searches from every
	 * start to every destination at once. Tags that do not resolve are dropped silently, and the
	 * lookup fails only when no tag on one side resolves.
	 */
	public @Nullable 
	static SortedSet<Path> findShortestPathsBetweenLocations(Collection<String> aStartMapTags, 
			String aPathType, Collection<String> aDestMapTags, 
			NodeGraph aNodeGraph, PathFinder aPathFinder, 
			@Nullable IAdjustNodeCosts aCostAdjust) {
		SortedSet<Path> paths = null;

		if (!Objects.allNonNull(aNodeGraph, aPathFinder)) {
			LOG.error("ERROR: Unable to do path lookup - null nodegraph or pathfinder");
			paths = null;
		} else if (CollectionUtils.isNullOrEmpty(aStartMapTags) || 
				CollectionUtils.isNullOrEmpty(aDestMapTags)) {
			LOG.error("ERROR: Unable to do path lookup - missing start or dest locations");
			paths = null;
		} else {
			final INodeFilter[] nodeFilterA = decodeNodeFilterA(aPathType);
			final Collection<Node> targetNodesA = standardizedDestNodes(aDestMapTags, aNodeGraph);
			final Collection<LocationNode> startNodesA = standardizedStartLocationNodes(aStartMapTags, 
					aNodeGraph);
			
			if (CollectionUtils.isNullOrEmpty(targetNodesA)) {
				LOG.error("ERROR: Unable to do path lookup - unable to resolve dest locations");
				paths = null;
			} else if (CollectionUtils.isNullOrEmpty(startNodesA)) {
				LOG.error("ERROR: Unable to do path lookup - unable to resolve start locations");
				paths = null;
			} else {
				paths = aPathFinder.findPathsWithFilterFallback(startNodesA, 
						targetNodesA, nodeFilterA, aCostAdjust);
				// An empty set becomes null, so callers only need to check for null.
				if (paths.isEmpty()) 
					paths = null;
			}
		}
		return paths;
	}
	
	/**
	 * For each map entry, finds the best path from the shared starts to that entry's destinations
	 * and keys the result by that path. Entries whose tags are empty, unresolvable or unreachable
	 * are left out, and null is returned if no entry produced a path.
	 */
	public @Nullable static 
	<T> SortedMap<Path, T> findShortestPathsBetweenSetsOfLocations(Collection<String> aStartMapTags, 
			String aPathType, Map<T, ? extends Collection<String>> aDestMapTagsFromKeys, 
			NodeGraph aNodeGraph, PathFinder aPathFinder, 
			@Nullable IAdjustNodeCosts aCostAdjust) {
		SortedMap<Path, T> out;
		if (!Objects.allNonNull(aNodeGraph, aPathFinder)) {
			LOG.error("ERROR: Unable to do path lookup - null nodegraph or pathfinder");
			out = null;
		} else if (CollectionUtils.isNullOrEmpty(aStartMapTags) || 
				MapUtils.isNullOrEmpty(aDestMapTagsFromKeys)) {
			LOG.error("ERROR: Unable to do path lookup - missing start or dest locations");
			out = null;
		} else {
			final INodeFilter[] nodeFilterA = decodeNodeFilterA(aPathType);
			final Collection<LocationNode> startNodesA = standardizedStartLocationNodes(aStartMapTags, 
					aNodeGraph);
			
			if (CollectionUtils.isNullOrEmpty(startNodesA)) {
				LOG.error("ERROR: Unable to do path lookup - unable to resolve start locations");
				out = null;
			} else {
				// Keys are sorted by Path.COMP_ASC, so iteration runs from the best path to the
				// worst. If two entries' paths compare equal, the later entry's key replaces the
				// earlier one.
				out = new TreeMap<Path, T>(Path.COMP_ASC);
				
				for (Map.Entry<T, ? extends Collection<String>> currEntry : 
					aDestMapTagsFromKeys.entrySet()) {
					final Collection<String> currDestMapTags = currEntry.getValue();
					
					if (!CollectionUtils.isNullOrEmpty(currDestMapTags)) {
						final Collection<Node> targetNodesA = standardizedDestNodes(currDestMapTags, aNodeGraph);

						if (!CollectionUtils.isNullOrEmpty(targetNodesA)) {
							SortedSet<Path> paths = aPathFinder.findPathsWithFilterFallback(startNodesA, 
									targetNodesA, nodeFilterA, aCostAdjust);
							if (!paths.isEmpty()) {
								out.put(paths.first(), currEntry.getKey());
							}
						}
					}
				}
				
				if (out.isEmpty()) 
					out = null;
			}
		}
		return out;
	}

	/**
	 * Works like findShortestPathsBetweenSetsOfLocations but ranks entries by distance instead of
	 * building full paths. Distances from each start are computed once, then reused for every
	 * destination entry.
	 */
	public @Nullable static 
	<T> SortedMap<NodeAndNodeDistance, T> orderByDistances(Collection<String> aStartMapTags, 
			String aPathType, Map<T, ? extends Collection<String>> aDestMapTagsFromKeys, 
			NodeGraph aNodeGraph, PathFinder aPathFinder, 
			@Nullable IAdjustNodeCosts aCostAdjust) {
		SortedMap<NodeAndNodeDistance, T> out;
		if (!Objects.allNonNull(aNodeGraph, aPathFinder)) {
			LOG.error("ERROR: Unable to do distance lookup - null nodegraph or pathfinder");
			out = null;
		} else if (CollectionUtils.isNullOrEmpty(aStartMapTags) || 
				MapUtils.isNullOrEmpty(aDestMapTagsFromKeys)) {
			LOG.error("ERROR: Unable to do distance lookup - missing start or dest locations");
			out = null;
		} else {
			final INodeFilter[] nodeFilterA = decodeNodeFilterA(aPathType);
			final Collection<LocationNode> startNodesA = standardizedStartLocationNodes(aStartMapTags, 
					aNodeGraph);
			
			if (CollectionUtils.isNullOrEmpty(startNodesA)) {
				LOG.error("ERROR: Unable to do distance lookup - unable to resolve start locations");
				out = null;
			} else {
				// The start location nodes are turned into path nodes because the distance
				// calculation runs from PathNodes.
				final Collection<PathNode> startPathNodesA = aPathFinder.locsToPathsIntoLocs(startNodesA);
				final Map<PathNode, NodeDistances> distances = new HashMap<PathNode, NodeDistances>();
				// One distance table per start is built before the entry loop, so the number of
				// distance calculations depends on the number of starts, not on the number of
				// destination entries.
				for (PathNode forStart : startPathNodesA) {
					final NodeDistances distsFromStart = 
						aPathFinder.calculateDistancesWithFilterFallback(forStart, 
								nodeFilterA, aCostAdjust);
					distances.put(forStart, distsFromStart);
				}
				
				out = new TreeMap<NodeAndNodeDistance, T>(NodeAndNodeDistance.COMP_ASC);
				
				for (Map.Entry<T, ? extends Collection<String>> currEntry : 
					aDestMapTagsFromKeys.entrySet()) {
					final Collection<String> currDestMapTags = currEntry.getValue();
					
					if (!CollectionUtils.isNullOrEmpty(currDestMapTags)) {
						final Collection<Node> targetNodesA = standardizedDestNodes(currDestMapTags, aNodeGraph);

						if (!CollectionUtils.isNullOrEmpty(targetNodesA)) {
							SortedSet<NodeAndNodeDistance> shortestDist = 
								new TreeSet<NodeAndNodeDistance>(NodeAndNodeDistance.COMP_ASC);
							
							// For each start, the nearest of this entry's target nodes is taken. A
							// start that reaches none yields null, and addNonNull drops it. The
							// TreeSet then keeps the overall minimum first.
							for (PathNode forStart : startPathNodesA) {
								// get the distances of targetNodes to the current start
								// find shortest distance 
								final NodeDistances currDists = distances.get(forStart);
								final NodeAndNodeDistance shortestFromStart = 
									currDists.getShortestNodeAndDistanceTo(targetNodesA);
								CollectionUtils.addNonNull(shortestDist, shortestFromStart);
							}
							if (!shortestDist.isEmpty()) {
								// The same tie rule as the path map applies: entries whose best
								// distances compare equal under COMP_ASC share a key, and the
								// later one wins.
								out.put(shortestDist.first(), currEntry.getKey());
							}
						}
					}
				}
				
				if (out.isEmpty()) 
					out = null;
			}
		}
		return out;
	}

	/**
	 * Only the accessible code selects LIFT_ROUTE. Any other value, including null
	 * (equalsIgnoreCase(null) is false), keeps DEFAULT_ROUTE.
	 */
	private static INodeFilter[] decodeNodeFilterA(String aPathType) {
		INodeFilter[] nodeFilterA = RouteFilters.DEFAULT_ROUTE;
		if (PATHTYPE_ACCESSIBLE.equalsIgnoreCase(aPathType)) {
			LOG.debug("Using accessible route");
			nodeFilterA = RouteFilters.LIFT_ROUTE;
		}
		return nodeFilterA;
	}

	@VisibleForTesting
	static @Nullable Node standardizedStartNode(String aStartNodeID, NodeGraph aNodeGraph) {
		Node start = aNodeGraph.getPathNodeByID(aStartNodeID);
		if (start == null) 
			start = standardizedStartLocationNode(aStartNodeID, aNodeGraph);
		return start;
	}

	@VisibleForTesting
	static @Nullable 
	Collection<LocationNode> standardizedStartLocationNodes(Collection<String> aStartNodeIDs, NodeGraph aNodeGraph) {
		// Blank IDs are skipped and unresolved ones are dropped, so the result is never null but
		// may be empty. Callers test for that.
		final Collection<LocationNode> out = new ArrayList<LocationNode>(aStartNodeIDs.size());
		for (String nextNodeID : aStartNodeIDs) {
			if (!StringUtil.isNullOrBlank(nextNodeID)) {
				CollectionUtils.addNonNull(out, standardizedStartLocationNode(nextNodeID, aNodeGraph));
			}
		}
		return out;
	}
		
	private static @Nullable 
	LocationNode standardizedStartLocationNode(String rawStartNodeID, NodeGraph ng) {
		final String startNodeID = rawStartNodeID.trim();
		
		final int splitIdx = startNodeID.indexOf('.');
		LocationNode start;
		// A leading separator (index 0) is not treated as a split, so ".x" falls through to the
		// other forms. The dot form has no fallback: if that lookup fails, the result is null.
		if (splitIdx > 0) {
			// "lvlMapTag.mapTag"
			String lvlMapTag = startNodeID.substring(0, splitIdx);
			String mapTag = startNodeID.substring(splitIdx + 1);
			start = ng.getAllNodesCollection().getNodeByLocation(lvlMapTag, mapTag);
		} else {
			final int splitIdxDash = startNodeID.indexOf('-');
			if (splitIdxDash > 0) {
				// "lvlMapTag-mapTag"
				String lvlMapTag = startNodeID.substring(0, splitIdxDash);
				String mapTag = startNodeID.substring(splitIdxDash + 1);
				start = ng.getAllNodesCollection().getNodeByLocation(lvlMapTag, mapTag);
				// If the dash split finds nothing, the whole trimmed ID (dash included) is
				// searched as a map tag on each level, so a tag that itself contains a dash still
				// resolves.
				if (start != null)
					return start;
			}
			
			// search all LNodes to find the startNodeID with the given mapTag
			for (NodeLevel forLvl : ng.getNodeLevels().getLevelsA()) {
				Nodes nodesForLvl = ng.getNodesCollection(forLvl);
				if (nodesForLvl != null) {
					// Levels are searched in getLevelsA order, and the first level with a match
					// wins, so a tag present on several levels resolves to one start only.
					start = nodesForLvl.getNodeByLocation(forLvl.getMapTag(), startNodeID);
					if (start != null)
						return start;
				}
			}
			start = ng.getLocationNodeByID(startNodeID);
		} 
		return start;
	}
	
	@VisibleForTesting
	static @Nullable Collection<Node> standardizedDestNode(String aDestNodeMapTag, NodeGraph aNodeGraph) {
		// Passing createSingleton=true lets a single exact match come back as a one-element list.
		// A level-wide search can still return several nodes.
		return addStandardizedDestNode(aDestNodeMapTag, null, true, aNodeGraph);
	}

	@VisibleForTesting
	static @Nullable Collection<Node> standardizedDestNodes(Collection<String> aDestMapTags, 
			NodeGraph aNodeGraph) {
		Collection<Node> out = null;
		for (String s : aDestMapTags) {
			out = addStandardizedDestNode(s, out, false, aNodeGraph);
		}
		return out;
	}
	
	/**
	 * Resolves one destination tag and appends the matches to out, returning the collection to use
	 * from then on. Unlike a start tag, a bare tag collects the matching node from every level, so
	 * one tag may yield several destinations. Null is returned only when out was null and nothing
	 * matched. A non-null out already holds earlier matches, so an unresolvable tag never discards
	 * them.
	 */
	static @Nullable Collection<Node> addStandardizedDestNode(String aDestNodeMapTag, 
			@Nullable Collection<Node> out, boolean createSingleton, NodeGraph aNodeGraph) {
	
		Node singleResult = null;
		final int splitIdx = aDestNodeMapTag.indexOf('.');
		if (splitIdx > 0) {
			// "lvlMapTag.mapTag"
			String lvlMapTag = aDestNodeMapTag.substring(0, splitIdx);
			String mapTag = aDestNodeMapTag.substring(splitIdx + 1);
			singleResult = aNodeGraph.getAllNodesCollection().getNodeByLocation(lvlMapTag, mapTag);
		} else {
			final int splitIdxDash = aDestNodeMapTag.indexOf('-');
			if (splitIdxDash > 0) {
				// "lvlMapTag-mapTag"
				String maybeLvlMapTag = aDestNodeMapTag.substring(0, splitIdxDash);
				// After a dash, a first character that is a digit marks the whole string as a node
				// ID (location first, then path node). Otherwise the text is split into level tag
				// and map tag. The isDigit check cannot fail on an empty string because
				// splitIdxDash > 0 guarantees at least one character.
				final boolean isLvl = Character.isDigit(maybeLvlMapTag.charAt(0));
				if (isLvl) {
					singleResult = aNodeGraph.getLocationNodeByID(aDestNodeMapTag);
					if (singleResult == null) 
						singleResult = aNodeGraph.getPathNodeByID(aDestNodeMapTag);
				} else {
					String mapTag = aDestNodeMapTag.substring(splitIdxDash + 1);
					singleResult = aNodeGraph.getAllNodesCollection().getNodeByLocation(maybeLvlMapTag, mapTag);
				}
			} 
		}

		final Collection<Node> allMatches;
		if (singleResult == null) {
			// The level-wide search also runs when an explicit dot or dash lookup failed, using
			// the whole string as the map tag.
			allMatches = createIfNull(out);
			// search all LNodes to find the destination node with the given mapTag
			for (NodeLevel forLvl : aNodeGraph.getNodeLevels().getLevelsA()) {
				Nodes nodesForLvl = aNodeGraph.getNodesCollection(forLvl);
				if (nodesForLvl != null) {
					LocationNode curr = nodesForLvl.getNodeByLocation(forLvl.getMapTag(), aDestNodeMapTag);
					CollectionUtils.addNonNull(allMatches, curr);
				}
			}			

			// Reached empty only when out was null, since a non-null out already contains earlier
			// matches.
			if (allMatches.isEmpty()) 
				return null;
		} else {
			allMatches = addToOrMakeNewList(out, singleResult, createSingleton);
		}
		return allMatches;
	}
	
	// need to make sure resulting List is at most a singleton if it came from null
	// and not 2 element array list
	@VisibleForTesting
	static <T> Collection<T> addToOrMakeNewList(@Nullable Collection<T> in, T toAdd, boolean createSingleton) {
		if (in == null) {
			if (createSingleton)
				return Collections.singletonList(toAdd);
			in = new ArrayList<T>();
		}
		in.add(toAdd);
		return in;
	}
	
	@VisibleForTesting
	static <T> Collection<T> createIfNull(@Nullable Collection<T> collection) {
		return collection == null ? new ArrayList<T>() : collection;
	}

	public @Nullable static 
	String pathNodeArrayToIDString(@Nullable Path aPath, @Nullable String aQuoteMark) {
		
		if (aPath != null) {
			final List<Node> pathA = aPath.getPathA();
			final String quoteMark = StringUtil.isNullOrBlank(aQuoteMark) ? "" : aQuoteMark;
			// The capacity is only a size estimate and does not limit the length of the output.
			StringBuilder pathIDString = new StringBuilder(pathA.size() * 5 + 50);
			
			int idx = 0;
			for (Node pathNode : pathA) {
				if (idx > 0)
					pathIDString.append(",");
				
				pathIDString.append(quoteMark).append(pathNode.getID()).append(quoteMark);
				idx++;
			}
			
			return pathIDString.toString();
		} else {
			return null;
		}
	}
	
	public static boolean isPathWithinMapArea(Path path, Point areaCentre, double areaWidth, double areaHeight, 
			double edgeGap) {
		return isPathWithInMapArea(path.getPathA(), areaCentre, areaWidth, areaHeight, edgeGap);
	}

	/**
	 * Treats the area as a circle whose radius is half the width. Only PathNodes are tested, other
	 * nodes are ignored, and an empty collection gives true.
	 */
	public static boolean isPathWithInMapArea(Collection<? extends Node> pathNodesA, 
			Point areaCenter, double areaWidth, double areaHeight, double edgeGap) {
		final double radius = areaWidth / 2;
		// Capping the gap at the radius keeps the threshold radius - gap at zero or above. For
		// example, width 100 and gap 10 give radius 50, so each point must lie closer than 40 to
		// the centre.
		final double correctedEdgeGap = Math.min(edgeGap, radius);
		for (Node pathNode : pathNodesA) {
			if (pathNode instanceof PathNode) {
				PathNode currPNode = (PathNode) pathNode;
				if (!isPointWithinMapRadius(currPNode.getMapPosition(), areaCenter, radius, 
						correctedEdgeGap))
					return false;
			}
		}
		return true;
	}
	
	public static boolean isPointWithinMapRadius(Point toCheck, Point areaCenter, double radius, 
			double edgeGap) {
		// Strict comparison: a point exactly at the threshold distance counts as outside.
		return TrigUtil.distance(toCheck, areaCenter) < radius - edgeGap;
	}

	/**
	 * Returns the nodes from start to dest inclusive, or null if either is null or no route is
	 * found. A start equal to dest gives a one-element array.
	 */
	public static PathNode[] findPointsBetweenNodes(PathNode startNode, PathNode destNode) {
		if (startNode == null || destNode == null)
			return null;

		if (startNode == destNode) 
			return new PathNode[] {destNode};
		
		final Point endPT = destNode.getMapPosition();
		final double dist = TrigUtil.distance(endPT, startNode.getMapPosition());
		final Set<PathNode> touched = new HashSet<PathNode>();
		
		// The touched set is shared by the whole search, so each node is entered at most once
		// across all branches, including the alternative tried at the top level.
		return inclusiveFindPointsBetweenNodesInA(startNode, destNode, endPT, dist, touched, 0);
	}	
	
	static PathNode[] inclusiveFindPointsBetweenNodesInA(PathNode from, PathNode end, Point endPos, 
			double endFromDistance, Set<PathNode> touchedHT, int depth) {
		if (from == end) {
			PathNode[] outA = new PathNode[depth + 1]; // fill in the last slot with the new found end point
			outA[depth] = end;
			return outA;
		}
		touchedHT.add(from);

		final SortedSet<Node> nbrs = from.getNeighbours(); 
		final int szNbrs = nbrs.size();
		final int lastIdx = szNbrs - 1;
		final List<Node> nbrsA = CollectionUtils.asList(nbrs);
		for (int i = 0; i < szNbrs; i++) {
			final Node n = nbrsA.get(i);
			// Visited neighbours and non-PathNode neighbours are skipped, so the cast below cannot
			// fail.
			if (shouldSkip(touchedHT, n))
				continue;
			
			final PathNode pn = (PathNode) n;
			final Point pnPos = pn.getMapPosition();
			final double nDist = TrigUtil.distance(endPos, pnPos);
			if (nDist <= endFromDistance) {
				PathNode[] out2A = inclusiveFindPointsBetweenNodesInA(pn, end, endPos, 
						nDist, touchedHT, depth + 1);
				if (out2A != null) {
					out2A[depth] = from;
					// found a path!
					
					// see if theres an even shorter path among the other nbrs
					if (lastIdx == i || depth > 0) 
						return out2A;
					
					// The loop tries later eligible neighbours and compares only the first one
					// that yields a route. The alternative cannot reuse nodes the first search
					// already touched.
					for (int j = i + 1; j < szNbrs; j++) {
						final Node n2 = nbrsA.get(j);
						if (shouldSkip(touchedHT, n2))
							continue;
							
						final PathNode pn2 = (PathNode) n2;
						final Point pnPos2 = pn2.getMapPosition();
						final double nDist2 = TrigUtil.distance(endPos, pnPos2);
						if (nDist2 <= endFromDistance) {
							final PathNode[] out2AAlt = inclusiveFindPointsBetweenNodesInA(pn2, end, 
									endPos, nDist2, touchedHT, depth + 1);
							if (out2AAlt != null) {
								out2AAlt[depth] = from;
								
								// shorter or longer path?
								final double firstStepDist = addUpStepDistances(out2A);
								final double altStepDist = addUpStepDistances(out2AAlt);
								// If the two totals are equal, the first route is kept.
								if (firstStepDist > altStepDist) 
									out2A = out2AAlt;
								
								return out2A;
							}
						}
					}
					return out2A;
				}
			}
		}
		return null;
	}

	@VisibleForTesting
	static boolean shouldSkip(Set<PathNode> touchedHT, Node n) {
		return touchedHT.contains(n) || !(n instanceof PathNode);
	}

	/**
	 * Sums the distances between consecutive positions. For nodes A, B, C this is d(A,B)+d(B,C). A
	 * null array, an empty array or a single node gives 0.
	 */
	public static double addUpStepDistances(PathNode[] pathA) {
		double sum = 0;
		if (ArrayUtils.isNullOrEmpty(pathA) || pathA.length < 2) return sum;
		Point lastNodeMapPosition = null;
		for (PathNode pn : pathA) 
		{
			Point currNodeMapPosition = pn.getMapPosition();
			if (lastNodeMapPosition != null)
			{
				// note abs() here is just an extra safety precaution
				sum += Math.abs(TrigUtil.distance(lastNodeMapPosition, currNodeMapPosition));
			}
			lastNodeMapPosition = currNodeMapPosition;
		}
		return sum;
	}	
	

	@VisibleForTesting
	PathUtil() {}

}
