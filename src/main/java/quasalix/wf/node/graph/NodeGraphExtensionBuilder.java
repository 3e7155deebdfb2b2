/*
 * Extends an already built NodeGraph with location nodes read from tab-separated rows: level map
 * tag, location map tag, x, y and a connection spec. addExtraContent matches the spec against the
 * four patterns below and dispatches it: a plain ID list goes to addLocation, an A: pair to
 * addLocationA, and an I: pair to addLocationI, which projects the location onto the path between
 * two nodes. An N: spec goes to addLocationN, which adds a new path node. Handlers resolve the
 * level by map tag and check that each referenced path node lies on it. They number new nodes as
 * the level maximum plus one and report a skipped row as false with a debug log.
 */
package quasalix.wf.node.graph;

import quasalix.common.annotations.VisibleForTesting;
import quasalix.common.util.ArrayUtils;
import quasalix.common.util.StringUtil;
import quasalix.wf.node.path.PathUtil;

import checkers.nullness.quals.AssertNonNullIfTrue;
import checkers.nullness.quals.Nullable;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Adds extra location and path nodes to an existing {@link NodeGraph} from tab separated input.
 *
 */
public class NodeGraphExtensionBuilder {

    private static final Logger LOG = Logger.getLogger(NodeGraphExtensionBuilder.class);

    /**
     * These are the shared pieces of the spec patterns. COORD is a decimal that may be negative,
     * FNUM is an unsigned decimal, and PNODE is a path node ID made of two digit groups joined by
     * a hyphen, such as 3-12, in the form passed to getPathNodeByID.
     */
    private static final String COORD = "-?[0-9][0-9]*(\\.[0-9][0-9]*)?";
    private static final String FNUM = "[0-9][0-9]*(\\.[0-9][0-9]*)?";
    private static final String PNODE = "[0-9][0-9]*-[0-9][0-9]*";
    /**
     * These are the default perimeters for I: specs, in the units of getMapPosition. Within
     * CLOSE_PERIM the location joins the nearer neighbour alone, and within ABS_PERIM of both
     * neighbours it joins both. Beyond that a derived path node is injected.
     */
    private static final double CLOSE_PERIM = 2d;
    private static final double ABS_PERIM = 5d;

    /**
     * Matches one or more comma-separated IDs, e.g. "3-12, 3-14, 3-20"; spaces after a comma are
     * optional.
     */
    @VisibleForTesting static final Pattern VALID_ADD_TO_PATH_CONN_TYPE_REGEX = 
            Pattern.compile("^" + PNODE + "(, *" + PNODE + ")*$");
    /**
     * Matches "I:a, b" or, with a close/abs perimeter override before the colon, "I1.5/4:a, b";
     * exactly two IDs.
     */
    @VisibleForTesting static final Pattern VALID_INTERP_PATH_CONN_TYPE_REGEX =
            Pattern.compile("^I(" + FNUM + "/" + FNUM + ")?:" +
                            PNODE + ", *" + PNODE + "$");
    /**
     * Matches exactly two IDs after "A:".
     */
    @VisibleForTesting static final Pattern VALID_ADD_PATH_CONN_TYPE_REGEX = 
            Pattern.compile("^A:"+ PNODE + ", *" + PNODE + "$");
    /**
     * Matches "N(x, y):id" with a single anchor node; x and y become the position of the new path
     * node.
     */
    @VisibleForTesting static final Pattern VALID_NEW_NODE_PATH_CONN_TYPE_REGEX =
            Pattern.compile("^N\\(" + COORD + ", *" + COORD + "\\):" + PNODE + "$");


    /**
     * Every handler mutates this graph in place.
     */
    private final NodeGraph _nodeGraph;

    public NodeGraphExtensionBuilder(NodeGraph nodeGraph) {
        _nodeGraph = nodeGraph;
    }


    /**
     * Reads to end of stream, skipping blank lines and lines starting with #. Returns true if at
     * least one row added something. An IOException stops reading, but rows already applied stay
     * in the graph.
     */
    public boolean addExtraContent(BufferedReader in) {
        boolean anyAdded = false;

        try {
            String currLine;
            while ((currLine = in.readLine()) != null) {
                String trimmedLine = currLine.trim();
                if (!trimmedLine.startsWith("#") && !trimmedLine.isEmpty()) {
                    // A row needs at least five tab-separated fields; any beyond the fifth are
                    // ignored.
                    String[] fields = StringUtil.trimAll(trimmedLine.split("\t"));

                    if (fields.length > 4) {
                        try {
                            String lvlMapTag = fields[0];
                            String mapTag = fields[1];
                            // A parse failure in either coordinate drops only this row, through
                            // the NumberFormatException catch below.
                            double xPos = Double.parseDouble(fields[2]);
                            double yPos = Double.parseDouble(fields[3]);
                            String connType = fields[4];

                            // The four patterns begin with a digit, I, A and N respectively, so at
                            // most one matches. The |= keeps anyAdded true once it is set, while
                            // still running the handler for every row.
                            if (VALID_ADD_TO_PATH_CONN_TYPE_REGEX.matcher(connType).matches()) {
                                anyAdded |= addLocation(lvlMapTag, mapTag, xPos, yPos, connType);
                            } else if (VALID_INTERP_PATH_CONN_TYPE_REGEX.matcher(connType).matches()) {
                                anyAdded |= addLocationI(lvlMapTag, mapTag, xPos, yPos, connType);
                            } else if (VALID_ADD_PATH_CONN_TYPE_REGEX.matcher(connType).matches()) {
                                anyAdded |= addLocationA(lvlMapTag, mapTag, xPos, yPos, connType);
                            } else if (VALID_NEW_NODE_PATH_CONN_TYPE_REGEX.matcher(connType).matches()) {
                                anyAdded |= addLocationN(lvlMapTag, mapTag, xPos, yPos, connType);
                            } else {
                                LOG.debug("Ignoring invalid node extension input - " + trimmedLine);
                            }
                        } catch (NumberFormatException nfe) {
                            LOG.debug("Ignoring malformed node extension input - " + trimmedLine);
                        }
                    } else {
                        LOG.debug("Ignoring short node extension input - " + trimmedLine);
                    }
                }
            }
        } catch (IOException ioe) {
            LOG.error("failed reading input", ioe);
        }

        return anyAdded;
    }

    public boolean addLocationI(String lvlMapTag, String locMapTag, double xPos, double yPos, String connType) {
        boolean result;

        NodeLevel nodeLvl = _nodeGraph.getNodeLevels().getNodeLevelForMapTag(lvlMapTag);
        if (nodeLvl == null) {
            LOG.debug("Skipping invalid lvlMapTag in extension input - " + lvlMapTag);
            result = false;
        } else {
            //find nodes!
            // 1 - check explicit perim settings
            int fromIdx = connType.indexOf(":", 1);
            // The colon search starts at index 1 to skip the leading I. Without an override the
            // colon sits at index 1, so fromIdx > 1 only when perimeters are given.
            String connBetween = connType.substring(fromIdx + 1);
            double closePerim = CLOSE_PERIM, absPerim = ABS_PERIM;
            if (fromIdx > 1) {
                String perimTxt = connType.substring(1, fromIdx);
                String[] perimsA = perimTxt.split("/");
                if (perimsA.length == 2) {
                    closePerim = Double.parseDouble(perimsA[0]);
                    absPerim = Double.parseDouble(perimsA[1]);
                    // With absPerim below closePerim, the attach-to-both branch in
                    // linkLocToClosestNodes could never be taken, so both values revert to the
                    // defaults.
                    if (absPerim < closePerim) {
                        LOG.debug("Ignoring bad perim settings for " + lvlMapTag + " in " + connType);
                        closePerim = CLOSE_PERIM;
                        absPerim = ABS_PERIM;
                    }
                }
            }

            String[] connTypeA = connBetween.split(", *");

            PathNode firstNode = _nodeGraph.getPathNodeByID(connTypeA[0]);
            if (!checkNode(firstNode, nodeLvl, connType)) {
                result = false;
            } else if (connTypeA.length != 2) {
                LOG.debug("Invalid number of nodes for path interpolation - " + connType);
                result = false;
            } else {
                PathNode secondNode = _nodeGraph.getPathNodeByID(connTypeA[1]);

                if (!checkNode(secondNode, nodeLvl, connType)) {
                    result = false;
                } else {
                    // The new location number is the level's current maximum node number plus one.
                    int nextNodeID = _nodeGraph.getMaxNodeNumberForLevel(nodeLvl) + 1;
                    LocationNode locNode = new LocationNode(nodeLvl, nextNodeID, locMapTag, _nodeGraph);
                    result = linkLocToClosestNodes(locNode, xPos, yPos, firstNode, secondNode,
                                                   true, closePerim, absPerim);
                }
            }
        }

        return result;
    }


    /**
     * Attaches locNode near pathPoint, the point TrigUtil derives on the fromNode-endNode line for
     * (xPos, yPos). It walks the path steps to find before, the last step not closer to endNode
     * than pathPoint, and after, the first step that is closer. If pathMustExist is set and there
     * is no path of at least two steps, it returns false without adding anything. Otherwise, with
     * no path, fromNode and endNode serve as before and after. Once locNode is added, every branch
     * returns true.
     */
    private boolean linkLocToClosestNodes(LocationNode locNode, double xPos, double yPos,
                                          PathNode fromNode, PathNode endNode,
                                          boolean pathMustExist,
                                          double closePerim, double absPerim)
    {
        // try to get both nodes forming a path from the selected nodes, -> must follow the path
        // to push/inject node to interpolate between the neighbours then.
        Point endPt = endNode.getMapPosition();
        final Point pathPoint = TrigUtil.interpolateToPointAtRightAngle(fromNode.getMapPosition(),
                                                                        endNode.getMapPosition(),
                                                                        new Point(xPos, yPos));
        // This distance marks the position along the path: any step closer to endNode than this
        // lies past pathPoint.
        final double distToEnd = TrigUtil.distance(endPt, pathPoint);

        PathNode[] pathStepsA = PathUtil.findPointsBetweenNodes(fromNode, endNode);
        final boolean undefinedPathSteps = ArrayUtils.isNullOrEmpty(pathStepsA) || (pathStepsA.length < 2);
        final PathNode beforeNode, afterNode;
        if (!undefinedPathSteps) {
            // try to find before and after node around position along the path
            PathNode before = pathStepsA[0];
            PathNode after = null;
            // For example, take steps at distances 10, 6 and 0 from endNode with distToEnd 4. The
            // step at 6 becomes before and the step at 0 becomes after. If no step is closer than
            // distToEnd, after stays null.
            for (int i = 1; i < pathStepsA.length; i++) {
                PathNode curr = pathStepsA[i];
                if (TrigUtil.distance(endPt, curr.getMapPosition()) < distToEnd) {
                    after = curr;
                    break;
                } else {
                    before = curr;
                }
            }
            beforeNode = before;
            afterNode = after;
        } else {
            //no direct path between nodes!
            if (pathMustExist) {
                LOG.debug("Skipped - " + locNode.getLevelDotMapTag() + " - No direct path " +
                        "between " + fromNode.getID() + " and " + endNode.getID());
                // Returning here, before addNode, leaves the graph unchanged.
                return false;
            }

            //cheat on!
            beforeNode = fromNode;
            afterNode = endNode;
        }

        //
        // add location to NodeGraph:
        _nodeGraph.addNode(locNode);
        boolean result;

        // This branch is reached only with a defined path in which no step is closer to endNode
        // than pathPoint.
        if (afterNode == null) {
            //no node after the position along the path: link to the last node before it
            beforeNode.addNeighbour(locNode);

            return true;
        } else {
            //interpolate to attach either to either node or add intermediate node ...
            NodeLevel nodeLvl = locNode.getLevel();

            // With the defaults 2 and 5: a beforeDist of 1.2 attaches to before only. A beforeDist
            // of 3 with an afterDist of 4 attaches to both. A beforeDist of 8 with an afterDist of
            // 3 injects a derived node. before is tested first, so if both are within closePerim,
            // before wins.
            final double beforeDist = TrigUtil.distance(beforeNode.getMapPosition(), pathPoint);
            if (beforeDist < closePerim) {
                beforeNode.addNeighbour(locNode);
                result = true;
            } else {
                final double afterDist = TrigUtil.distance(afterNode.getMapPosition(), pathPoint);
                if (afterDist < closePerim) {
                    afterNode.addNeighbour(locNode);
                    result = true;
                } else if (beforeDist < absPerim && afterDist < absPerim) {
                    beforeNode.addNeighbour(locNode);
                    afterNode.addNeighbour(locNode);
                    result = true;
                } else {
                    // inject new path node and link the new path node to location node
                    int maxNodeId = _nodeGraph.getMaxNodeNumberForLevel(nodeLvl) + 1;
                    // The number is read after locNode was added. The derived node is placed at
                    // pathPoint on the line, not at the location's own coordinates.
                    PathNode newNode = new PathNode(nodeLvl, maxNodeId, pathPoint.x, pathPoint.y,
                                                    NodeUtils.NODE_TYPE_DERIVED, "", _nodeGraph);
                    _nodeGraph.addNode(newNode);
                    //result line AB is replaced with Anew and NewB:
                    // -> inject newNode between 
                    if (undefinedPathSteps) {
                        // This case is reached only when fromNode and endNode stood in for before
                        // and after; each pair is linked to newNode in both directions explicitly.
                        beforeNode.addNeighbour(newNode);
                        newNode.addNeighbour(beforeNode);
                        afterNode.addNeighbour(newNode);
                        newNode.addNeighbour(afterNode);
                    } else {
                        beforeNode.injectNode(newNode, afterNode);
                    }
                    // As in the other attach branches, the location node is linked only from the
                    // path node side.
                    newNode.addNeighbour(locNode);
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Returns true only when node is non-null and holds the very same NodeLevel instance as
     * expectedNodeLvl, a reference comparison rather than equals. Otherwise it logs the reason
     * together with connType.
     */
    @AssertNonNullIfTrue({"#0", "#1", "#2"})
    private boolean checkNode(@Nullable PathNode node, NodeLevel expectedNodeLvl, String connType) {
        boolean result = false;

        if (node == null) {
            LOG.debug("Skipping invalid / not found node in extension input - " + connType);
        } else if (node.getLevel() != expectedNodeLvl) {
            LOG.debug("Ignoring invalid node extension input - node link to different level - " + connType);
        } else {
            result = true;
        }

        return result;
    }



    //strips the "A:" prefix and delegates to addLocation
    public boolean addLocationA(String lvlMapTag, String locMapTag, double xPos, double yPos,
                                String connType)
    {
        // The remaining pair goes to the two-node case of addLocation, with no projection onto a
        // path.
        String connBetween = connType.substring(connType.indexOf(":") + 1);
        return addLocation(lvlMapTag, locMapTag, xPos, yPos, connBetween);
    }

    /**
     * Handles N specs. It creates a path node at the coordinates in the spec, links it in both
     * directions with the anchor node, then links the location node from the new path node.
     * Nothing is added unless the anchor exists on the named level and exactly two coordinates are
     * found.
     */
    public boolean addLocationN(String lvlMapTag, String locMapTag, double xPos, double yPos,
                                String connType)
    {
        boolean result;

        int splitIdx = connType.indexOf(":");

        String connToTxt = connType.substring(splitIdx + 1);
        PathNode connToNode = _nodeGraph.getPathNodeByID(connToTxt);
        if (connToNode == null) {
            LOG.debug("Skipping invalid / not found node in extension input - " + connType);
            result = false;
        } else {
            NodeLevel nodeLvl = _nodeGraph.getNodeLevels().getNodeLevelForMapTag(lvlMapTag);
            if (nodeLvl == null) {
                LOG.debug("Skipping invalid lvlMapTag in extension input - " + lvlMapTag);
                result = false;
            } else if (!checkNode(connToNode, nodeLvl, connType)) {
                result = false;
            } else {
                // Drops the leading "N(" and the ")" just before the colon. For "N(12.5,
                // -3):2-40", splitIdx is 11 and the text is "12.5, -3".
                String coordsTxt = connType.substring(2, splitIdx - 1);
                String[] coords = coordsTxt.split(", *");
                if (coords.length != 2) {
                    LOG.debug("Skipping invalid coords in extension input - " + connType);
                    result = false;
                } else {
                    // When called from addExtraContent, the COORD pattern has already ensured that
                    // both values parse.
                    double x = Double.parseDouble(coords[0]);
                    double y = Double.parseDouble(coords[1]);
                    //add!
                    int maxNodeId = _nodeGraph.getMaxNodeNumberForLevel(nodeLvl) + 1;
                    // -- path node
                    PathNode newPathNode = new PathNode(nodeLvl, maxNodeId, x, y, "", "", _nodeGraph);
                    _nodeGraph.addNode(newPathNode);
                    // The maximum is read again after the new path node was added to the graph,
                    // and the location number is derived from it.
                    int nextMaxNodeId = _nodeGraph.getMaxNodeNumberForLevel(nodeLvl) + 1;
                    // -- location node
                    LocationNode locNode = new LocationNode(nodeLvl, nextMaxNodeId,
                                                            locMapTag, _nodeGraph);
                    _nodeGraph.addNode(locNode);
                    // link all new nodes together
                    connToNode.addNeighbour(newPathNode);
                    newPathNode.addNeighbour(connToNode);
                    newPathNode.addNeighbour(locNode);

                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Links a location node from one or more path nodes on the named level: "3-12" links one node,
     * and "3-12, 3-14, 3-20" links three. The location node is built first but added to the graph
     * only after every referenced node has passed the checks, so a bad ID leaves the graph
     * untouched.
     */
    public boolean addLocation(String lvlMapTag, String locMapTag, double xPos, double yPos,
                               String connType)
    {
        boolean result;

        NodeLevel nodeLvl = _nodeGraph.getNodeLevels().getNodeLevelForMapTag(lvlMapTag);
        if (nodeLvl == null) {
            LOG.debug("Skipping invalid lvlMapTag in extension input - " + lvlMapTag);
            result = false;
        } else {
            int maxNodeId = _nodeGraph.getMaxNodeNumberForLevel(nodeLvl) + 1;
            LocationNode locNode = new LocationNode(nodeLvl, maxNodeId, locMapTag, _nodeGraph);

            String[] connTypeA = connType.split(", *");
            // split always returns at least one element, so index 0 exists.
            PathNode firstNode = _nodeGraph.getPathNodeByID(connTypeA[0]);

            if (firstNode == null) {
                LOG.debug("Skipping invalid / not found node in extension input - " + connType);
                result = false;
            } else if (firstNode.getLevel() != nodeLvl) {
                LOG.debug("Ignoring invalid node extension input - node link to different level - " + connType);
                result = false;
            } else {
                switch (connTypeA.length) {
                    case 1:
                        //simple link:
                        _nodeGraph.addNode(locNode);
                        firstNode.addNeighbour(locNode);
                        break;
                    case 2:
                        //try to find OTHER node
                        PathNode secondNode = _nodeGraph.getPathNodeByID(connTypeA[1]);
                        // checkNode below would also reject null; this branch only gives the
                        // end-node-specific log message.
                        if (secondNode == null) {
                            LOG.debug("Skipping invalid / not found end node in extension input - " + connType);
                            return false;
                        } else if (!checkNode(secondNode, nodeLvl, connType)) {
                            return false;
                        } else{
                            //add!
                            _nodeGraph.addNode(locNode);
                            firstNode.addNeighbour(locNode);
                            secondNode.addNeighbour(locNode);
                        }
                        break;
                    default:
                        //collect nodes:
                        Collection<PathNode> nodes = new ArrayList<>(connTypeA.length);
                        nodes.add(firstNode);
                        // This is all-or-nothing: the first missing or wrong-level node returns
                        // false before anything is added.
                        for (int i = 1; i < connTypeA.length; i++) {
                            PathNode currNode = _nodeGraph.getPathNodeByID(connTypeA[i]);

                            if (currNode == null) {
                                LOG.debug("Skipping due to invalid / not found node in extension input - " +
                                        connType);
                                return false;
                            } else if (!checkNode(currNode, nodeLvl, connType)) {
                                return false;
                            } else {
                                nodes.add(currNode);
                            }
                        }

                        //add!
                        _nodeGraph.addNode(locNode);
                        for (PathNode toLink : nodes) {
                            toLink.addNeighbour(locNode);
                        }
                }

                // Reached only on success; cases 2 and default return false early on any failure.
                result = true;
            }
        }

        return result;
    }



}
