/*
 * Routes between shops on the two-level test graph and compares the path node IDs each search
 * returns. The graph is built with stairs, a lift or both. The same query then shows when the
 * default route picks the shorter crossing and when the accessible route must take the lift or
 * find nothing. Later tests cover destination sets ordered by distance, conversion to metres and
 * minutes, a cost adjuster applied without filters, and what a Path reports about itself.
 */
package quasalix.wf.node.path;

import static org.junit.Assert.*;

import quasalix.wf.node.TestGraphs;
import quasalix.wf.node.graph.LocationNode;
import quasalix.wf.node.graph.NeighbourNodeWithDistance;
import quasalix.wf.node.graph.NodeGraph;
import quasalix.wf.node.graph.PathNode;
import quasalix.wf.node.path.filter.RouteFilters;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.junit.Test;

public class PathFindingTest {

	/**
	 * Routes from A, joined at 1-1, to B at 2-10, crossing by the stairs (1-2 and 2-2) or by the
	 * lift (1-3 and 2-3).
	 */
	private static final String BY_STAIRS = "1-1,1-2,2-2,2-1,2-10";
	private static final String BY_LIFT = "1-1,1-3,2-3,2-1,2-10";

	/**
	 * Yields null when no path is found, so a failed route compares as null.
	 */
	private static String route(NodeGraph g, String from, String to, String type) {
		return PathUtil.pathNodeArrayToIDString(PathUtil.findPathFromIDs(from, to, type, g, new PathFinder(g), null), null);
	}

	@Test
	public void defaultTakesShortestAccessibleTakesLift() {
		NodeGraph both = TestGraphs.twoLevels(true, true);
		// from A the lift is shorter: both route types take it
		assertEquals(BY_LIFT, route(both, "L1.A", "L2.B", PathUtil.PATHTYPE_DEFAULT));
		// Bare map tags without a level also resolve.
		assertEquals(BY_LIFT, route(both, "A", "B", PathUtil.PATHTYPE_ACCESSIBLE));
		Path p = PathUtil.findShortestPathBetweenLocations(Arrays.asList("L1-A"), "a", Arrays.asList("L2.B"), both,
				new PathFinder(both), null);
		assertEquals(BY_LIFT, PathUtil.pathNodeArrayToIDString(p, ""));
		// 170 px: 60 from 1-1 to the lift, 50 for the level change, and 60 from 2-3 to 2-1; the
		// stairs would cost 100 + 50 + 100 = 250.
		assertEquals(170d, p.getTargetNodeDistance().getPixels(), 1e-9);
		// from C the stairs are shorter: only the accessible route takes the lift
		assertEquals("1-2,2-2,2-1,2-10", route(both, "L1.C", "L2.B", "d"));
		assertEquals("1-2,1-3,2-3,2-1,2-10", route(both, "L1.C", "L2.B", "a"));

		NodeGraph stairsOnly = TestGraphs.twoLevels(true, false);
		// With no lift there is no accessible route, while the default still goes by the stairs.
		assertNull(route(stairsOnly, "L1.A", "L2.B", "a"));
		assertEquals(BY_STAIRS, route(stairsOnly, "L1.A", "L2.B", "d"));
		// An unknown shop or an empty destination gives null.
		assertNull(route(both, "L1.A", "L2.nowhere", "d"));
		assertNull(route(both, "L1.A", "", "d"));
	}

	@Test
	public void setsOfLocationsAndOrderByDistance() {
		NodeGraph g = TestGraphs.twoLevels(true, true);
		PathFinder f = new PathFinder(g);
		Map<String, List<String>> dests = new LinkedHashMap<String, List<String>>();
		dests.put("far", Arrays.asList("B"));
		// A set resolves through any of its entries: nowhere is ignored, and a set with nothing
		// resolvable is left out of the result.
		dests.put("near", Arrays.asList("nowhere", "L1.C"));
		dests.put("none", Collections.singletonList("nowhere"));
		// The unknown start is skipped, and A alone is used.
		List<String> from = Arrays.asList("L1.A", "unknown");

		SortedMap<Path, String> paths = PathUtil.findShortestPathsBetweenSetsOfLocations(from, "d", dests, g, f, null);
		// Sorted by path length: C at 100 px comes before B at 170.
		assertEquals(Arrays.asList("near", "far"), Arrays.asList(paths.values().toArray()));
		assertEquals("1-1,1-2,1-11", PathUtil.pathNodeArrayToIDString(paths.firstKey(), null));

		// Keys by distance rather than by path, and gives null when no start resolves.
		SortedMap<NodeAndNodeDistance, String> order = PathUtil.orderByDistances(from, "a", dests, g, f, null);
		assertEquals(Arrays.asList("near", "far"), Arrays.asList(order.values().toArray()));
		assertEquals(170d, order.lastKey().dist.getPixels(), 1e-9);
		assertNull(PathUtil.orderByDistances(Arrays.asList("unknown"), "a", dests, g, f, null));
	}

	@Test
	public void distancesFromStartInPixelsMetresMinutes() {
		NodeGraph g = TestGraphs.twoLevels(true, true);
		PathFinder f = new PathFinder(g);
		NodeDistances d = f.calculateDistancesWithFilterFallback(g.getPathNodeByID("1-1"), RouteFilters.DEFAULT_ROUTE);
		NodeDistance toB = d.getDistanceTo(g.getLocationNodeByMapTag("B"));
		assertEquals(170d, toB.getPixels(), 1e-9); // 60 + 50 (level) + 60 by the lift
		assertEquals(60d, toB.getMeters(), 1e-9); // 120 px at 2 px/m
		assertEquals(1.7, toB.getMinutes(), 1e-9); // 170 px at 100 px/min

		NodeGraph stairsOnly = TestGraphs.twoLevels(true, false);
		// With stairs only, the lift filter reaches nothing on level 2.
		NodeDistances byLift = new PathFinder(stairsOnly).calculateDistancesWithFilterFallback(
				stairsOnly.getPathNodeByID("1-1"), RouteFilters.LIFT_ROUTE);
		assertNull(byLift.getDistanceTo(stairsOnly.getPathNodeByID("2-1")));
		assertFalse(byLift.reachesLevel(stairsOnly.getNodeLevels().getNodeLevel(2)));
		// A null start gives null.
		assertNull(f.calculateDistancesWithFilterFallback(null, RouteFilters.DEFAULT_ROUTE, null));

		// without filters a cost adjuster still counts
		IAdjustNodeCosts doubled = new IAdjustNodeCosts() {
			@Override
			public double getDistanceForPathing(NeighbourNodeWithDistance step) {
				return 2 * step.getCost();
			}

			@Override
			public double getDistanceForDistanceMeterCalc(NeighbourNodeWithDistance step) {
				return 2 * step.getDistance();
			}

			@Override
			public double getDistanceForDistanceMinutesCalc(NeighbourNodeWithDistance step) {
				return 2 * step.getCost();
			}
		};
		LocationNode b = g.getLocationNodeByMapTag("B");
		// Even with no filter the adjuster applies: each step cost is doubled, so 170 becomes 340,
		// both for the distances and for a path.
		assertEquals(340d, f.calculateDistancesWithFilterFallback(g.getPathNodeByID("1-1"), null, doubled).getDistanceTo(b).getPixels(), 1e-9);
		assertEquals(340d, f.findPathWithFilterFallback(g.getPathNodeByID("1-1"), Arrays.asList(b), null, doubled)
				.getTargetNodeDistance().getPixels(), 1e-9);
	}

	@Test
	public void whatAPathReports() {
		NodeGraph g = TestGraphs.twoLevels(true, true);
		PathFinder f = new PathFinder(g);
		Path up = PathUtil.findPathFromIDs("1-1", "L2.B", "d", g, f, null);
		// The third argument wraps each ID.
		assertEquals("'1-1','1-3','2-3','2-1','2-10'", PathUtil.pathNodeArrayToIDString(up, "'"));
		assertTrue(up.hasLevelTransition());
		// toString lists the IDs, the step count (nodes minus one) and the length in pixels.
		assertEquals("Path 1-1 1-3 2-3 2-1 2-10 [4 steps, 170 pixels long]", up.toString());
		// From 2-2 the path stays on level 2, so there is no transition.
		assertFalse(PathUtil.findPathFromIDs("2-2", "L2.B", "d", g, f, null).hasLevelTransition());
		// a path matches a filter only if each step, the last one too, is allowed
		INodeFilter liftOnly = RouteFilters.LIFT_ROUTE[0];
		assertTrue(up.matches(liftOnly));
		// Staying on level 1 up to the stairs node passes the lift filter; taking the stairs to
		// 2-2 does not.
		assertTrue(PathUtil.findPathFromIDs("1-1", "1-2", "d", g, f, null).matches(liftOnly));
		assertFalse(PathUtil.findPathFromIDs("1-1", "2-2", "d", g, f, null).matches(liftOnly));

		PathNode a = g.getPathNodeByID("1-1"), stairs = g.getPathNodeByID("1-2"), lift = g.getPathNodeByID("1-3");
		// For two linked nodes only the two ends come back.
		assertEquals(Arrays.asList(a, stairs), Arrays.asList(PathUtil.findPointsBetweenNodes(a, stairs)));
		// Sums straight-line lengths between consecutive nodes: 100 from 1-1 to 1-2, hypot(100,
		// 60) from 1-2 to 1-3, and 60 back to 1-1.
		assertEquals(160d + Math.hypot(100, 60), PathUtil.addUpStepDistances(new PathNode[] { a, stairs, lift, a }), 1e-9);
	}
}
