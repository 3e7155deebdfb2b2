package quasalix.wf.node;

import quasalix.wf.node.graph.NodeGraph;
import quasalix.wf.node.graph.NodeGraphBuilder;

/** Two levels, L1 and L2: shops A (at 1-1) and C (at 1-2) on L1, B (at 2-1) on L2. */
public final class TestGraphs {

	/** Stairs join 1-2 and 2-2 (100 px from the shops), a lift 1-3 and 2-3 (60 px). */
	public static NodeGraph twoLevels(boolean stairs, boolean lift) {
		NodeGraphBuilder b = new NodeGraphBuilder(50, 2, 100)
				.addNodeLevel(1, "L1", 1).addNodeLevel(2, "L2", 1)
				.addLocationNode(1, 10, "A").addLocationNode(1, 11, "C").addLocationNode(2, 10, "B")
				.addPathNode(1, 1, 0, 0, "", "1-10").addPathNode(1, 2, 100, 0, "stairs", "1-11")
				.addPathNode(1, 3, 0, 60, "lift", "").addPathNode(2, 1, 0, 0, "", "2-10")
				.addPathNode(2, 2, 100, 0, "stairs", "").addPathNode(2, 3, 0, 60, "lift", "")
				.addLink(3, null, "1-1,1-2,1-3").addLink(4, null, "2-1, 2-2, 2-3");
		if (stairs) {
			b.addLevelLink(1, "stairs", "ud", "1-2,2-2");
		}
		if (lift) {
			b.addLevelLink(2, "lift", "ud", "1-3, 2-3");
		}
		return b.commit().getNodeGraph();
	}

	private TestGraphs() {
	}
}
