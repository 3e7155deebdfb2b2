package quasalix.wf.node.graph;

import quasalix.common.util.Predicate;

import checkers.nullness.quals.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.core.Commit;

/**
 * Container for {@link Nodes} collection(s) and {@link NodeLevels}. Levels are added with 
 * {@link #addNodeLevel(NodeLevel)}.
 */
public final class NodeGraph implements Serializable {
	/**
	 * Default
	 */
	private static final long serialVersionUID = 7667049825439838091L;
	
	/**
	 * The levels - guaranteed not null
	 */
	private final NodeLevels _levels = new NodeLevels();
	
	/**
	 * All nodes regardless of level 
	 */
	private final Nodes _allNodesGraphCollection = new Nodes(this);
	
	/**
	 * Nodes by level
	 */
	private final Map<NodeLevel, Nodes> _nodeGraphCollectionByLevel = new HashMap<NodeLevel, Nodes>();

	
	/**
	 * Cost of travel between levels
	 */
	private double _levelTransitionCostsInPixels;

	/**
	 * Cost of zoom transitions - null when zero
	 */
	@Nullable private Double _zoomTransitionCostsInPixels;
	
	/**
	 * Projection for distances
	 */
	private double _pixelsPerMeter;

	/**
	 * Projection for times
	 */
	private double _pixelsPerMinute;
		
	/**
	 * Set by {@link #commit()}
	 */
	private boolean _hasDateBasedConstraints;

	/*-------------------------------------------*/
	
	NodeGraph(double levelTransitionCostsInPixels, double zoomTransitionCostsInPixels, double pixelsPerMeter, 
			double pixelsPerMinute) {
		super();
		_levelTransitionCostsInPixels = levelTransitionCostsInPixels;
		_zoomTransitionCostsInPixels = normZoom(zoomTransitionCostsInPixels);
		_pixelsPerMeter = pixelsPerMeter;
		_pixelsPerMinute = pixelsPerMinute;
		_hasDateBasedConstraints = false; // until a call to commit() is made does this become valid
	}

	/**
	 * Convenience constructor - uses a level transition cost of 500
	 */
	NodeGraph() {
		// Zoom cost 0 becomes a null zoom cost.
		this(500d, 0d, 0d);
	}

	NodeGraph(double levelTransitionCostsInPixels, double pixelsPerMeter, double pixelsPerMinute) {
		this(levelTransitionCostsInPixels, 0d, pixelsPerMeter, pixelsPerMinute);
	}

	/*-------------------------------------------*/
	
	@Commit
	void commit() {
		// Add the deferred commit nodes to the by-level map.
		for (PathNode curr : _allNodesGraphCollection.getPathNodesA()) {
			// The nodes were read into the raw arrays, which already belong to the all-nodes
			// collection. Passing false only files them by level, without adding them twice.
			addNode(curr, false);
		}
		for (LocationNode curr : _allNodesGraphCollection.getLocationNodesA()) {
			addNode(curr, false);
		}
		// This runs after every node is filed by level. The date-constraint flag is only valid
		// once this has run.
		_allNodesGraphCollection.afterAllCommit();
		setHasDateBasedConstraints(_allNodesGraphCollection.hasAnyActiveRuleBasedConnections());
	}
	
	/*-------------------------------------------*/

	public void setHasDateBasedConstraints(boolean hasDateBasedConstraints) {
		_hasDateBasedConstraints = hasDateBasedConstraints;
	}

	public boolean getHasDateBasedConstraints() {
		return _hasDateBasedConstraints;
	}
	
	/*-------------------------------------------*/
	
	public NodeLevels getNodeLevels() {
		return _levels;
	}

	/*-------------------------------------------*/
	
	public double getLevelTransitionCostInPixels() {
		return _levelTransitionCostsInPixels;
	}

	public double getZoomTransitionCostInPixels() {
		// A null zoom cost reads as 0.
		return _zoomTransitionCostsInPixels != null ? _zoomTransitionCostsInPixels.doubleValue() : 0d;
	}
	
	public double getPixelsPerMeter() {
		return _pixelsPerMeter;
	}

	public double getPixelsPerMinute() {
		return _pixelsPerMinute;
	}

	void setLevelTransitionCostInPixels(double levelTransitionCostInPixels) {
		_levelTransitionCostsInPixels = levelTransitionCostInPixels;
	}
 
	@Nullable private static Double normZoom(double zoom) {
		// Only exactly 0 is stored as null; negative values are kept.
		return  zoom == 0d ? null : Double.valueOf(zoom) ;
	}
	
	void setZoomTransitionCostInPixels(double zoomTransitionCostInPixels) {
		_zoomTransitionCostsInPixels = normZoom(zoomTransitionCostInPixels);
	}

	void setPixelsPerMeter(double pixelsPerMeter) {
		_pixelsPerMeter = pixelsPerMeter;
	}
	
	void setPixelsPerMinute(double pixelsPerMinute) {
		_pixelsPerMinute = pixelsPerMinute;
	}
		
	/*-------------------------------------------*/

	public int getNumberOfNodes() {
		return _allNodesGraphCollection.getNumberOfNodes();
	}

	/*-------------------------------------------*/
	
	public Nodes getAllNodesCollection() {
		return _allNodesGraphCollection;
	}

	/**
	 * @param level The level whose nodes are wanted
	 * @return The nodes of the level, null if there are none
	 */
	@Nullable public Nodes getNodesCollection(NodeLevel level) {
		// Empty levels are removed from the map, so a level with no nodes gives null.
		return _nodeGraphCollectionByLevel.get(level);
	}
	
	/*-------------------------------------------*/

	@Nullable public PathNode getPathNodeByID(String id) {
		Node n = _allNodesGraphCollection.getNodeByID(id);
		if (n instanceof PathNode){
			n = (PathNode) n;
		} else {
			n = null;
		}
		// A missing node or a node of another type gives null.
		return (PathNode) n;
	}
	
	public int getMaxNodeNumberForLevel(NodeLevel level) {
		Nodes forLvl = getNodesCollection(level);
		// A level with no nodes gives 0.
		return forLvl != null ? forLvl.getMaxNodeNumber() : 0;
	}
	
	/*-------------------------------------------*/

	/**
	 * Adds the node to the allNodes collection and to the level collection
	 */
	void addNode(PathNode node) {
		addNode(node, true);
	}
	
	private void addNode(PathNode node, boolean addToAllNodes) {
		if (addToAllNodes) {
			// The node goes into the all-nodes collection before its level collection.
			_allNodesGraphCollection.addNode(node);
		}
		Nodes nodes = getOrCreateLevelNodes(node);
		nodes.addNode(node);
	}

	/**
	 * Adds the node to the allNodes collection and to the level collection
	 */
	void addNode(LocationNode node) {
		addNode(node, true);
	}
	
	private void addNode(LocationNode node, boolean addToAllNodes) {
		if (addToAllNodes) {
			_allNodesGraphCollection.addNode(node);
		}
		Nodes nodes = getOrCreateLevelNodes(node);
		nodes.addNode(node);
	}
	
	/**
	 * Returns the collection for the node's level, creating it if needed
	 */
	private Nodes getOrCreateLevelNodes(Node node) {
		// add to level
		NodeLevel forNodeLvl = node.getLevel();
		// NodeLevel serves as a HashMap key, so its equals and hashCode decide which collection a
		// node joins.
		Nodes nodes = _nodeGraphCollectionByLevel.get(forNodeLvl);
		if (nodes == null) {
			nodes = new Nodes(this);
			_nodeGraphCollectionByLevel.put(forNodeLvl, nodes);
		}
		return nodes;
	}
		
	/*-------------------------------------------*/

	/**
	 * Removes the node from its level collection and from the allNodes collection
	 */
	void removeNode(PathNode node) {
		// remove from level
		NodeLevel forNodeLvl = node.getLevel();
		Nodes nodes = getNodesCollection(forNodeLvl);
			// If the level has no collection, the node is left in the all-nodes collection too.
			if (nodes != null) {
			nodes.removeNode(node);
			_allNodesGraphCollection.removeNode(node);
			maybeCleanupLevel(forNodeLvl, nodes);
		}
	}

	/**
	 * Removes the node from its level collection and from the allNodes collection
	 */
	void removeNode(LocationNode node) {
		// remove from level
		NodeLevel forNodeLvl = node.getLevel();
		Nodes nodes = getNodesCollection(forNodeLvl);
			if (nodes != null) {
			nodes.removeNode(node);
			_allNodesGraphCollection.removeNode(node);
			maybeCleanupLevel(forNodeLvl, nodes);
		}
	}
	
	/**
	 * If empty, remove the level collection from the underlying level map
	 */
	private void maybeCleanupLevel(NodeLevel forNodeLvl, Nodes nodes) {
		// cleanup empty
		if (nodes.isEmpty()) {
			// Dropping the empty collection keeps getNodesCollection returning null for levels
			// with no nodes.
			_nodeGraphCollectionByLevel.remove(forNodeLvl);
		}
	}

	/*-------------------------------------------*/

	void addNodeLevel(NodeLevel level) {
		_levels.addLevel(level);
	}

	/*-------------------------------------------*/

	void addRawLevelLink(LevelLink link) {
		_allNodesGraphCollection.addRawLevelLink(link);
	}
	
	/*-------------------------------------------*/

	void addRawLink(Link link) {
		_allNodesGraphCollection.addRawLink(link);
	}	

	/*-------------------------------------------*/


	void addRawPathNode(PathNode aPathNode) {
		// Raw nodes are not filed by level until commit() runs.
		_allNodesGraphCollection.getPathNodesA().add(aPathNode);
	}

	void addLocationNodeToRawArray(LocationNode aLocNode) {
		_allNodesGraphCollection.getLocationNodesA().add(aLocNode);
	}

	/*-------------------------------------------*/
	
	public void dropOrphans() {
		// Orphans are gathered first and removed afterwards, so the collection is not changed
		// while it is being iterated. Only path nodes with no neighbours are dropped.
		Collection<PathNode> drops = new ArrayList<PathNode>();
		for (PathNode node : getAllNodesCollection().getPathNodesA()) {
			if (node.getNeighbours().isEmpty()) {
				drops.add(node);
			}
		}
		for (PathNode curr : drops) {
			removeNode(curr);
		}
	}
	
	/*-------------------------------------------*/
	
	@Nullable public LocationNode getLocationNodeByMapTag(@Nullable String nodeMapTag) {
		if (nodeMapTag != null) {
			LocationNode asLocNode;
			// This is a linear scan across all levels. The first exact, case-sensitive map tag
			// match wins.
			for (Node n : _allNodesGraphCollection.getAllNodesA()) {
				if (n instanceof LocationNode) {
					asLocNode = (LocationNode)n;
					String locMapTag = asLocNode.getMapTag();
					if (locMapTag.equals(nodeMapTag)) {
						return asLocNode;
					}
				}
			}
		}
		return null;
	}

	@Nullable public LocationNode getLocationNodeByLevelAndMapTag(@Nullable String levelMapTag, 
			@Nullable String locationMapTag) {
		// If either tag is null, the result is null without a lookup.
		return (levelMapTag != null && locationMapTag != null) ? 
			getAllNodesCollection().getNodeByLocation(levelMapTag, locationMapTag) : null;
	}
	
	@Nullable public LocationNode getLocationNodeByID(String id) {
		Node n = _allNodesGraphCollection.getNodeByID(id);
		if (n instanceof LocationNode){
			n = (LocationNode) n;
		} else {
			n = null;
		}
		return (LocationNode) n;
	}

	/*-------------------------------------------*/
	
	/**
	 * Returns the nearest PathNode for a given level and coordinate, filtered by
	 * {@link NodeUtils#IS_NODE_END_OF_DIRECTIONAL}.
	 * @param forLevel
	 * @param coord
	 * @param withinRadius
	 * @return May be null 
	 */
	@Nullable public PathNode getNearestPathNodeByLevelAndCoord(NodeLevel forLevel, Point coord,
			double withinRadius) {
		// Applies the default IS_NODE_END_OF_DIRECTIONAL filter.
		return getNearestPathNodeByLevelAndCoord(forLevel, coord, withinRadius, 
				NodeUtils.IS_NODE_END_OF_DIRECTIONAL);
	}

	/**
	 * Returns the nearest PathNode for a given level and coordinate, optionally filtered.
	 * @param forLevel
	 * @param coord
	 * @param withinRadius
	 * @param filter May be null
	 * @return NULL if there are no nodes for the level or no matching node is found
	 */
	@Nullable public PathNode getNearestPathNodeByLevelAndCoord(NodeLevel forLevel, Point coord,
			double withinRadius, @Nullable Predicate<PathNode> filter) {
		Nodes nodesForLevel = _nodeGraphCollectionByLevel.get(forLevel);
		// A level with no nodes gives null.
		return nodesForLevel != null ? nodesForLevel.getNearestPathNodeByCoord(coord, withinRadius, 
				filter) : null;
	}
}
