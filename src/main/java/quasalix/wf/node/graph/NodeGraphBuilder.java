package quasalix.wf.node.graph;

import checkers.nullness.quals.Nullable;

/**
 * Builder class to create {@link NodeGraph} objects.
 *
 */
public class NodeGraphBuilder {

    private boolean nodesAdded = false;
    private boolean levelsAdded = false;

    private NodeGraph mNodeGraph;

    /**
     * @param levelTransitionCostsInPixels Additional cost for a level transition (elevator ride,
     *                                     going up the escalators, ...).
     * @param pixelsPerMeter Scale of the map
     * @param pixelsPerMinute Pixels covered per minute
     */
    public NodeGraphBuilder(double levelTransitionCostsInPixels,
                            double pixelsPerMeter,
                            double pixelsPerMinute)
    {
        // The graph is created here and filled in place by the add methods; getNodeGraph hands out
        // this same instance, so it is usable before commit() but without the commit step applied.
        mNodeGraph = new NodeGraph(levelTransitionCostsInPixels, pixelsPerMeter,
                pixelsPerMinute);
    }

    /**
     * @param levelTransitionCostsInPixels Additional cost for a level transition (elevator ride,
     *                                     going up the escalators, ...).
     * @param zoomTransitionCost Additional cost for a zoom transition
     * @param pixelsPerMeter Scale of the map
     * @param pixelsPerMinute Pixels covered per minute
     */
    public NodeGraphBuilder(double levelTransitionCostsInPixels,
                            double zoomTransitionCost,
                            double pixelsPerMeter,
                            double pixelsPerMinute)
    {
        mNodeGraph = new NodeGraph(levelTransitionCostsInPixels, zoomTransitionCost,
                pixelsPerMeter, pixelsPerMinute);
    }

    public NodeGraph getNodeGraph() {
        return mNodeGraph;
    }

    /**
     * Commits the levels, the nodes and the NodeGraph itself.
     */
    public NodeGraphBuilder commit() {
        // Levels are committed first because NodeLevels.commit rebuilds its id and map tag lookups
        // from the level set, and the node commit that follows receives the graph.
        mNodeGraph.getNodeLevels().commit();
        mNodeGraph.getAllNodesCollection().commit(mNodeGraph);
        // The graph itself is committed last, after its levels and its node collection.
        mNodeGraph.commit();

        return this;
    }


    /**
     * Are any levels added yet?
     */
    public boolean hasLevels() {
        // Set by any addNodeLevel call, whether or not the graph accepted that level.
        return levelsAdded;
    }

    /**
     * Are there any nodes currently?
     */
    public boolean hasAnyNodes() {
        // Only set when a node was actually created, so calls that name an unknown level leave it
        // false.
        return nodesAdded;
    }


    /**
     * Returns null for an unknown level id; the add methods then skip the node without any error.
     */
    @Nullable
    private NodeLevel getLevelById(int aID) {
        return mNodeGraph.getNodeLevels().getNodeLevel(aID);
    }

    public NodeGraphBuilder addNodeLevel(int levelNumber, String mapTag, double scale) {
        NodeLevel level = new NodeLevel(levelNumber, mapTag, scale);
        mNodeGraph.addNodeLevel(level);
        levelsAdded = true;
        return this;
    }

    public NodeGraphBuilder addLocationNode(int levelId, int number, String mapTag) {
        NodeLevel level = getLevelById(levelId);
        if (level != null) {
            // Location nodes are handed over as built, while path nodes have commit() called on
            // them before they are added.
            LocationNode newLocNode = new LocationNode(level, number, mapTag, mNodeGraph);
            nodesAdded = true;
            mNodeGraph.addLocationNodeToRawArray(newLocNode);
        }
        return this;
    }

    public NodeGraphBuilder addPathNode(int levelId, int number, double xPos, double yPos, String type,
                                        String ns) {
        NodeLevel level = getLevelById(levelId);
        if (level != null) {
            PathNode pathNode = new PathNode(level, number, xPos, yPos, type, ns, mNodeGraph);
            pathNode.commit();
            nodesAdded = true;
            mNodeGraph.addRawPathNode(pathNode);
        }
        return this;
    }

    public NodeGraphBuilder addLevelLink(int id, @Nullable String name, String type, String nodes) {
        // Passes null as fromNodes; note the LevelLink constructor takes fromNodes before nodes,
        // the reverse of this method's parameter order.
        mNodeGraph.addRawLevelLink(new LevelLink(id, name, type, null, nodes));
        return this;
    }

    public NodeGraphBuilder addLevelLink(int id, @Nullable String name, String type, String nodes,
                                         @Nullable String fromNodes,
                                         @Nullable String activeRule,
                                         @Nullable String inactiveRule) {
        // Argument order differs from the parameter list: fromNodes goes before nodes.
        mNodeGraph.addRawLevelLink(new LevelLink(id, name, type, fromNodes, nodes,
                activeRule, inactiveRule));
        return this;
    }

    public NodeGraphBuilder addLink(int id, @Nullable String name, String nodes) {
        mNodeGraph.addRawLink(new Link(id, name, nodes));
        return this;
    }

    public NodeGraphBuilder addLink(int id, @Nullable String name, String nodes,
                                    @Nullable String activeRule, @Nullable String inactiveRule) {
        mNodeGraph.addRawLink(new Link(id, name, nodes, activeRule, inactiveRule));
        return this;
    }
}
