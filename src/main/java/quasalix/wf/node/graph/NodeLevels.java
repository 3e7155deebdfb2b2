/*
 * Keeps the graph's levels in one set, which Simple serializes as an inline list, plus two
 * transient lookup maps keyed by level number and by map tag. addLevel fills all three together.
 * Levels read from XML or put into the set directly reach the maps only when commit rebuilds them.
 * That rebuild runs from Simple's @Commit hook and from NodeGraphBuilder.commit.
 */
package quasalix.wf.node.graph;

import quasalix.common.collections.ArraySet;

import checkers.nullness.quals.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Transient;
import org.simpleframework.xml.core.Commit;

/**
 * Set of all levels for a node graph.
 *
 */
@Root(name = "levels")
public final class NodeLevels implements Serializable {

    private static final long serialVersionUID = 2961367371242340552L;

    private static final Logger LOG = Logger.getLogger(NodeLevels.class);

    private final Set<NodeLevel> _nodeLevelsA = new ArraySet<>(10);


    //used to fast access specific level
    @Transient
    private final Map<Integer, NodeLevel> _nodeLevelsByID = new HashMap<>();
    @Transient
    private final Map<String, NodeLevel> _nodeLevelsByMapTag = new HashMap<>();

    public NodeLevels() {
    }

    //special ctor used by Simple framework:
    NodeLevels(@ElementList(inline = true, name = "levels") List<NodeLevel> in) {
        // Fills only the set; both lookup maps stay empty until commit runs.
        _nodeLevelsA.addAll(in);
    }

    @ElementList(inline = true, name = "levels")
    List<NodeLevel> getLevels() {
        // need a copy to serialize!
        return new ArrayList<>(_nodeLevelsA);
    }

    /**
     * Init with level definition (level number, map tag and a scale factor)
     */
    public void addLevel(int id, String mapTag, double scale) {
        addLevel(id, mapTag, scale, null);
    }

    /**
     * A level whose id is already present is ignored and an error is logged. A repeated map tag is
     * also logged, but it still overwrites the map entry, so lookup by tag returns the latest
     * level. A given nodeLevel is stored under the id and mapTag arguments rather than under its
     * own values.
     */
    public void addLevel(int id, String mapTag, double scale, @Nullable NodeLevel nodeLevel) {
        Integer forID = id;
        if (!_nodeLevelsByID.containsKey(forID)) {
            //create a NodeLevel

            if (nodeLevel == null) {
                nodeLevel = new NodeLevel(id, mapTag, scale);
            }

            //add level
            _nodeLevelsByID.put(forID, nodeLevel);
            _nodeLevelsA.add(nodeLevel);

            //log errors ...
            if (_nodeLevelsByMapTag.containsKey(mapTag)) {
                LOG.error("Node level with map tag = " + mapTag + " is defined multiple times");
            }
            _nodeLevelsByMapTag.put(mapTag, nodeLevel);
        } else {
            LOG.error("Node level with id = " + id + " is defined multiple times");
        }

    }

    public void addLevel(NodeLevel nodeLevel) {
        addLevel(nodeLevel.getLevelNumber(), nodeLevel.getMapTag(), nodeLevel.getScale(), nodeLevel);
    }

    @Commit
    void commit() {
        // Clearing first drops stale entries. When map tags repeat, the level iterated last owns
        // the tag.
        _nodeLevelsByID.clear();
        _nodeLevelsByMapTag.clear();

        for (NodeLevel curr : _nodeLevelsA) {
            _nodeLevelsByID.put(curr.getLevelNumber(), curr);
            _nodeLevelsByMapTag.put(curr.getMapTag(), curr);
        }
    }

    /**
     * Returns the live set, so levels added through it are missing from both maps until commit
     * runs.
     */
    public Set<NodeLevel> getLevelsA() {
        return _nodeLevelsA;
    }


    /**
     * Access a specific NodeLevel by its id.
     */
    @Nullable
    public NodeLevel getNodeLevel(int id) {
        // Returns null for an unknown level number.
        return _nodeLevelsByID.get(id);
    }

    @Nullable
    public NodeLevel getNodeLevelForMapTag(String mapTag) {
        return _nodeLevelsByMapTag.get(mapTag);
    }


}
