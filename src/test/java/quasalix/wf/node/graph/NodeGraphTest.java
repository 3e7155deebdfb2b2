package quasalix.wf.node.graph;

import static org.junit.Assert.*;

import quasalix.wf.node.TestGraphs;
import quasalix.wf.node.path.Path;
import quasalix.wf.node.path.PathFinder;
import quasalix.wf.node.path.PathUtil;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;

public class NodeGraphTest {

	private static Date day(int dayOfMonth) {
		return new GregorianCalendar(2026, Calendar.DECEMBER, dayOfMonth, 12, 0).getTime();
	}

	@Test
	public void builtGraphLinksNsLinksAndLevelLinks() {
		NodeGraph g = TestGraphs.twoLevels(true, false);
		PathNode stairs1 = g.getPathNodeByID("1-2");
		PathNode stairs2 = g.getPathNodeByID("2-2");
		assertTrue(g.getPathNodeByID("1-1").isLinkedTo(g.getLocationNodeByID("1-10"))); // ns
		assertTrue(g.getPathNodeByID("2-3").isLinkedTo(stairs2)); // link with spaces in ns
		assertTrue(stairs2.isLinkedTo(stairs1)); // level link, down
		// steps cheapest first: location 0, other level 0 + 50, then 100 px along the level
		List<NeighbourNodeWithDistance> steps = stairs1.getNeighbourNodeWithDistanceA();
		assertEquals("1-11", steps.get(0).getNode().getID());
		assertSame(stairs2, steps.get(1).getNode());
		assertEquals(50d, steps.get(1).getCost(), 1e-9);
		assertEquals(0d, steps.get(1).getDistance(), 1e-9);
		assertEquals(100d, steps.get(2).getCost(), 1e-9);
		// a node on an unknown level is not added
		assertFalse(new NodeGraphBuilder(1, 1, 1).addNodeLevel(1, "L1", 1).addPathNode(9, 1, 0, 0, "", "").hasAnyNodes());
	}

	@Test
	public void extensionAddsLocationsByNodesInterpolationAndNewNode() throws Exception {
		NodeGraph g = TestGraphs.twoLevels(true, true);
		PathNode n1 = g.getPathNodeByID("1-1"), n2 = g.getPathNodeByID("1-2");
		String text = "# comment\nL1\tD\t50\t5\t1-1, 1-2\nL1\tE\t50\t30\tI:1-1,1-2\nL1\tF\t0\t0\tN(10,-40):1-1\n"
				+ "L9\tX\t1\t1\t1-1\nL1\tY\t1\t1\t1-99\nL1\tZ\t1\t1\tI:1-1,2-2\nL1\tG\t1\t4\tI30/10:1-1,1-3\n";
		PathFinder f = new PathFinder(g);
		assertNotNull(PathUtil.findPathFromIDs("L1.A", "L1.C", "d", g, f, null)); // steps of 1-1 known before
		assertTrue(new NodeGraphExtensionBuilder(g).addExtraContent(new BufferedReader(new StringReader(text))));
		LocationNode d = g.getLocationNodeByLevelAndMapTag("L1", "D");
		assertEquals("1-12", d.getID());
		assertTrue(n1.isLinkedTo(d) && n2.isLinkedTo(d));
		assertTrue(n1.isModified());
		// E: a derived node at (50,0) now stands between 1-1 and 1-2, both ways
		LocationNode e = g.getLocationNodeByMapTag("E");
		PathNode derived = g.getPathNodeByID("1-14");
		assertEquals(NodeUtils.NODE_TYPE_DERIVED, derived.getType());
		assertEquals(50d, derived.getMapPosition().x, 1e-9);
		assertTrue(derived.isLinkedTo(e) && derived.isLinkedTo(n1) && derived.isLinkedTo(n2));
		assertTrue(n1.isLinkedTo(derived) && n2.isLinkedTo(derived));
		assertFalse(n1.isLinkedTo(n2) || n2.isLinkedTo(n1));
		Path toE = PathUtil.findPathFromIDs("L1.A", "L1.E", "d", g, f, null);
		assertEquals("1-1,1-14,1-13", PathUtil.pathNodeArrayToIDString(toE, null));
		// F: hangs off a new path node at (10,-40) joined to 1-1 both ways
		PathNode fNode = g.getPathNodeByID("1-15");
		assertTrue(fNode.isLinkedTo(g.getLocationNodeByMapTag("F")) && fNode.isLinkedTo(n1) && n1.isLinkedTo(fNode));
		assertEquals(-40d, fNode.getMapPosition().y, 1e-9);
		// G: bad perimeters (abs below close) give way to the defaults, so 4 px from 1-1 is not close
		assertFalse(n1.isLinkedTo(g.getLocationNodeByMapTag("G")));
		// unknown level, unknown node, node on another level: nothing added
		assertNull(g.getLocationNodeByMapTag("X"));
		assertNull(g.getLocationNodeByMapTag("Y"));
		assertNull(g.getLocationNodeByMapTag("Z"));
	}

	@Test
	public void queriesAndDropOrphans() {
		NodeGraphBuilder b = new NodeGraphBuilder(50, 2, 100).addNodeLevel(1, "L1", 1).addNodeLevel(2, "L2", 1)
				.addLocationNode(1, 10, "A").addPathNode(1, 1, 0, 0, "", "1-10,1-2").addPathNode(1, 2, 100, 0, "", "1-1")
				.addPathNode(1, 3, 95, 5, "", "");
		NodeGraph g = b.commit().getNodeGraph();
		NodeLevel l1 = g.getNodeLevels().getNodeLevelForMapTag("L1");
		assertSame(l1, g.getNodeLevels().getNodeLevel(1));
		assertNull(g.getNodeLevels().getNodeLevel(7));
		assertNull(g.getNodeLevels().getNodeLevelForMapTag("L7"));
		assertEquals("1-10", g.getLocationNodeByLevelAndMapTag("L1", "A").getID());
		assertNull(g.getLocationNodeByLevelAndMapTag("L2", "A"));
		assertNull(g.getLocationNodeByMapTag("nope"));
		assertNull(g.getPathNodeByID("1-10")); // a location, not a path node
		assertNull(g.getLocationNodeByID("1-1"));
		// the orphan 1-3 is nearest but is passed over by the default filter
		Point p = new Point(96, 6);
		assertEquals("1-2", g.getNearestPathNodeByLevelAndCoord(l1, p, 10).getID());
		assertEquals("1-3", g.getNearestPathNodeByLevelAndCoord(l1, p, 10, null).getID());
		assertNull(g.getNearestPathNodeByLevelAndCoord(l1, p, 3));
		assertNull(g.getNearestPathNodeByLevelAndCoord(g.getNodeLevels().getNodeLevel(2), p, 1000));
		g.dropOrphans();
		assertNull(g.getPathNodeByID("1-3"));
		assertEquals(3, g.getNumberOfNodes());
		assertEquals(10, g.getMaxNodeNumberForLevel(l1));
	}

	@Test
	public void linksSwitchOnByDayAndDateRange() {
		NodeGraph g = new NodeGraphBuilder(50, 2, 100).addNodeLevel(1, "L1", 1).addNodeLevel(2, "L2", 1)
				.addPathNode(1, 1, 0, 0, "", "").addPathNode(1, 2, 9, 0, "", "").addPathNode(2, 1, 0, 0, "", "")
				.commit().getNodeGraph();
		PathNode a = g.getPathNodeByID("1-1"), b = g.getPathNodeByID("1-2"), up = g.getPathNodeByID("2-1");
		Link monday = new Link(1, "mon", "1-1,1-2", "MON", null);
		assertEquals(0, monday.makeConnections(g, day(15))); // Tuesday
		assertFalse(a.isLinkedTo(b));
		assertEquals(-2, monday.makeConnections(g, day(14))); // Monday
		assertTrue(a.isLinkedTo(b) && b.isLinkedTo(a));
		// inactive in a date range, end day included; "u" links up only
		LevelLink notDec = new LevelLink(2, "x", "u", null, "1-1,2-1", null, "2026-12-01:2026-12-14");
		assertEquals(0, notDec.makeConnections(g, day(14)));
		assertEquals(-1, notDec.makeConnections(g, day(15)));
		assertTrue(a.isLinkedTo(up));
		assertFalse(up.isLinkedTo(a));
	}
}
