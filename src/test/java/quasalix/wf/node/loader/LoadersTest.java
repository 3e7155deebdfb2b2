/*
 * Loads node graphs from XML and JSON text and checks the levels, nodes, links and metadata that
 * come out. XML parsing is strict about element order and refuses bad input with SAXException. The
 * JSON loader instead returns null when the root object, the metadata or valid syntax is missing.
 */
package quasalix.wf.node.loader;

import static org.junit.Assert.*;

import quasalix.wf.node.graph.NodeGraph;

import org.junit.Test;
import org.xml.sax.SAXException;

public class LoadersTest {

	/**
	 * Level -3 is skipped, and the link active on MON is what gives this graph date-based
	 * constraints.
	 */
	private static final String XML = "<nodeGraph levelTransitionCostInPixels='50' pixelsPerMeter='2'>"
			+ "<levels><l id='1' m='L1'/><l id='2' m='L2'/><l id='-3' m='bad'/></levels>"
			+ "<nodes><locationNodes><l l='1' n='10' d='A'/><l l='2' n='10' d='B'/></locationNodes>"
			+ "<pathNodes><p l='1' n='1' x='0' y='0' ns='1-10'/><p l='1' n='2' x='9' y='0' t='lift'/>"
			+ "<p l='2' n='1' x='9' y='0' t='lift' ns='2-10'/></pathNodes>"
			+ "<levelLinks><l id='1' t='ud' ns='1-2,2-1'/></levelLinks>"
			+ "<links><l id='2' ns='1-1,1-2' active='MON'/></links></nodes></nodeGraph>";

	/**
	 * Keys are single-quoted, which the loader accepts; pixelsPerMinute comes from the metadata
	 * here.
	 */
	private static final String JSON = "{'ABUZZMAPDATA':{'nodeGraphMetaData':{'pixelsPerMinute':60},"
			+ "'nodeLevels':[{'id':1,'m':'L1'},{'id':2,'m':'L2'}],"
			+ "'locationNodes':[{'l':1,'n':10,'d':'A'},{'l':2,'n':10,'d':'B'}],"
			+ "'pathNodes':[{'l':1,'n':1,'x':0,'y':0,'ns':'1-10'},{'l':2,'n':1,'x':0,'y':0,'ns':'2-10'}],"
			+ "'levelLinks':[{'id':1,'type':'ud','ns':'1-1,2-1'}]}}";

	@Test
	public void xmlGivesLevelsNodesLinksAndMetadata() throws Exception {
		NodeGraph g = FromXMLLoader.parse(XML);
		assertEquals(50d, g.getLevelTransitionCostInPixels(), 0);
		assertEquals(2d, g.getPixelsPerMeter(), 0);
		// The XML sets no pixelsPerMinute, so the loader's 109.5 applies.
		assertEquals(109.5, g.getPixelsPerMinute(), 0); // loader default
		assertEquals(2, g.getNodeLevels().getLevelsA().size()); // level -3 skipped
		assertEquals("1-10", g.getLocationNodeByMapTag("A").getID());
		// Five nodes in all: two location nodes and three path nodes.
		assertEquals(6 - 1, g.getNumberOfNodes());
		assertTrue(g.getPathNodeByID("1-1").getNeighbours().contains(g.getLocationNodeByID("1-10")));
		// level link both ways
		assertTrue(g.getPathNodeByID("1-2").isLinkedTo(g.getPathNodeByID("2-1")));
		assertTrue(g.getPathNodeByID("2-1").isLinkedTo(g.getPathNodeByID("1-2")));
		assertTrue(g.getHasDateBasedConstraints());
	}

	@Test
	public void malformedXmlIsRefused() throws Exception {
		String[] bad = { "<nodeGraph><nodes/></nodeGraph>", // nodes before levels
				"<nodeGraph><levels><l id='1' m='L1'/></levels><nodes><links/></nodes></nodeGraph>", // links before nodes
				"<nodeGraph><levels>text</levels></nodeGraph>", "<other/>" };
		for (String curr : bad) {
			try {
				FromXMLLoader.parse(curr);
				fail(curr);
			} catch (SAXException expected) {
			}
		}
	}

	@Test
	public void jsonGivesGraphAndNullWithoutRoot() {
		NodeGraph g = FromJSONLoader.buildNodeGraphFromJSONTxt(JSON);
		assertEquals(60d, g.getPixelsPerMinute(), 0);
		assertEquals("L2", g.getNodeLevels().getNodeLevel(2).getMapTag());
		assertEquals("2-10", g.getLocationNodeByLevelAndMapTag("L2", "B").getID());
		assertTrue(g.getPathNodeByID("1-1").isLinkedTo(g.getPathNodeByID("2-1")));
		assertFalse(g.getHasDateBasedConstraints());

		// A wrong root key, missing nodeGraphMetaData and unparseable text all give null rather
		// than an exception.
		assertNull(FromJSONLoader.buildNodeGraphFromJSONTxt("{'other':{}}"));
		assertNull(FromJSONLoader.buildNodeGraphFromJSONTxt("{'ABUZZMAPDATA':{'nodeLevels':[]}}")); // no metadata
		assertNull(FromJSONLoader.buildNodeGraphFromJSONTxt("{broken"));
	}
}
