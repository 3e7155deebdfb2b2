/*
 * Turns key/value property records into calls on a node-graph builder. getBuilder reads cost and
 * scale settings from a metadata record, falling back to the class defaults, and creates the
 * builder. Each maybeAdd method then reads one record and checks its required keys. If they pass,
 * it forwards the values to the builder and returns true; otherwise it logs a warning naming the
 * source and returns false. A null builder turns every maybeAdd method into a no-op that returns
 * false.
 */
package quasalix.wf.node.loader;

import quasalix.common.annotations.VisibleForTesting;
import quasalix.common.persist.PropertiesLoader;
import quasalix.common.util.StringUtil;
import quasalix.wf.node.graph.NodeGraphBuilder;

import checkers.nullness.quals.Nullable;

import org.apache.log4j.Logger;

public final class LoaderHelper
{
	/**
	 * Default returned for a missing "x" or "y" key; a missing coordinate is detected by comparing
	 * against this value.
	 */
	@VisibleForTesting
	static final double NO_XY_SET = -Double.MAX_VALUE;
	@VisibleForTesting
	static final double DEFAULT_PXPERMETER = 1.3686;
	@VisibleForTesting
	static final double DEFAULT_PXPERMINUTE = 109.5;
	@VisibleForTesting
	static final double DEFAULT_LEVELTRANSCOST = 100;
	@VisibleForTesting
	static final double DEFAULT_MAP_SCALE = 1.0d;
	/**
	 * Default for absent integer keys; every valid* check rejects it, so a record missing its id
	 * is skipped.
	 */
	@VisibleForTesting
	static final int NO_ID = -1;

	public static boolean maybeAddNodeLevel(@Nullable NodeGraphBuilder bld, PropertiesLoader fromProps, String src, Logger log)
	{
		boolean res = false;
		if (bld != null)
		{
			// A level record uses "id" for the level number, "m" for the map tag and "s" for the
			// scale; the scale itself is never validated.
			int levelNumber = fromProps.getInt("id", NO_ID);
			String mapTag = fromProps.getString("m", "");
			double scale = fromProps.getDouble("s", DEFAULT_MAP_SCALE);

			// Example: id=2 with "m" blank fails validMapTag, so only the warning is logged and
			// the method returns false.
			if (validLevelNumber(levelNumber) && validMapTag(mapTag))
			{
				bld.addNodeLevel(levelNumber, mapTag, scale);
				res = true;
			} else
			{
				log.warn("Skipping node level from " + src + ": id=" + levelNumber + " m=" + mapTag + " s=" + scale);
			}
		}
		return res;
	}

	public static boolean maybeAddLocationNode(@Nullable NodeGraphBuilder bld, PropertiesLoader fromProps, String src, Logger log)
	{
		boolean res = false;
		if (bld != null)
		{
			// A location node needs "l" and "n" to be zero or more, and "d" (its map tag) to be
			// non-blank.
			int levelNumber = fromProps.getInt("l", NO_ID);
			int nodeNumber = fromProps.getInt("n", NO_ID);
			String mapTag = fromProps.getString("d", "");

			if (validLevelAndNodeID(levelNumber, nodeNumber) && validMapTag(mapTag))
			{
				bld.addLocationNode(levelNumber, nodeNumber, mapTag);
				res = true;
			} else
			{
				log.warn("Skipping locationNode from " + src + ": l=" + levelNumber + " d=" + mapTag + " n=" + nodeNumber);
			}
		}
		return res;
	}

	public static boolean maybeAddPathNode(@Nullable NodeGraphBuilder bld, PropertiesLoader fromProps, String src, Logger log)
	{
		boolean res = false;
		if (bld != null)
		{
			int levelNumber = fromProps.getInt("l", NO_ID);
			int nodeNumber = fromProps.getInt("n", NO_ID);
			double xPos = fromProps.getDouble("x", NO_XY_SET);
			double yPos = fromProps.getDouble("y", NO_XY_SET);
			String type = fromProps.getString("t", "");
			String ns = fromProps.getString("ns", "");

			// Only the level, node number and both coordinates are checked; "t" and "ns" may be
			// empty and are still passed through. Example: x=10 with no "y" leaves yPos at
			// NO_XY_SET, so the node is skipped.
			if (validLevelAndNodeID(levelNumber, nodeNumber) && xPos != NO_XY_SET && yPos != NO_XY_SET)
			{
				bld.addPathNode(levelNumber, nodeNumber, xPos, yPos, type, ns);
				res = true;
			} else
			{
				log.warn("Skipping pathNode from " + src + ": l=" + levelNumber + " n=" + nodeNumber + " x=" + xPos + " y=" + yPos + " t=" + type + " ns=" + ns);
			}
		}
		return res;
	}

	public static boolean maybeAddLink(@Nullable NodeGraphBuilder bld, PropertiesLoader fromProps, String src, Logger log)
	{
		boolean res = false;
		if (bld != null)
		{
			int id = fromProps.getInt("id", NO_ID);

			// "n" is optional.
			String name = fromProps.getOptString("n");
			String nodes = fromProps.getString("ns", "");
			String activeRule = fromProps.getString("active", "");
			String inactiveRule = fromProps.getString("inactive", "");
			
			// The id and a non-blank "ns" are required; the name may be null because getOptString
			// is used.
			if (id == NO_ID || !StringUtil.isNotBlank(nodes))
			{
				log.warn("Skipping levelLink from " + src + ": id=" + id + " n=" + name + " ns=" + nodes);
			} else
			{
				// The shorter overload is used only when both rules are blank; if either is set,
				// both are passed, and the other may be an empty string.
				if (StringUtil.isNullOrBlank(activeRule) && StringUtil.isNullOrBlank(inactiveRule))
				{
					bld.addLink(id, name, nodes);
				} else
				{
					bld.addLink(id, name, nodes, activeRule, inactiveRule);
				}
				res = true;
			}
		}
		return res;
	}
	
	public static boolean maybeAddLevelLink(@Nullable NodeGraphBuilder bld, PropertiesLoader fromProps, String src, Logger log)
	{
		boolean res = false;
		if (bld != null)
		{
			int id = fromProps.getInt("id", NO_ID);
			
			// "n" is optional.
			String name = fromProps.getOptString("n");
			String fromNodes = fromProps.getOptString("fromNode");

			// "t" takes precedence; "type" is used only when "t" is absent.
			String type = fromProps.getOptString("t");
			if (type == null)
			{
				type = fromProps.getString("type", "");
			}

			String nodes = fromProps.getString("ns", "");
			String activeRule = fromProps.getString("active", "");
			String inactiveRule = fromProps.getString("inactive", "");
			
			// Unlike maybeAddLink, a level link also needs a non-blank type taken from "t" or
			// "type".
			if (id == NO_ID || StringUtil.isNullOrBlank(type) || StringUtil.isNullOrBlank(nodes))
			{
				log.warn("Skipping levelLink from " + src + ": id=" + id + " n=" + name + " type=" + type + " ns=" + nodes);
			} else
			{
				// If neither fromNodes, activeRule or inactiveRule is present, we can call add() without those params
				if (StringUtil.isNullOrBlank(fromNodes) && StringUtil.isNullOrBlank(activeRule) && StringUtil.isNullOrBlank(inactiveRule))
				{
					bld.addLevelLink(id, name, type, nodes);
				} else
				{
					// fromNodes may still be null here when only a rule triggered this branch.
					bld.addLevelLink(id, name, type, nodes, fromNodes, activeRule, inactiveRule);
				}
				res = true;
			}
		}
		return res;
	}
	
	/**
	 * The zoom transition cost defaults to 0 rather than to a named constant, and the debug line
	 * does not log it.
	 */
	public static NodeGraphBuilder getBuilder(PropertiesLoader fromNgMeta, String propSrc, Logger log)
	{
		double levelTransitionCost = fromNgMeta.getDouble("levelTransitionCostInPixels", DEFAULT_LEVELTRANSCOST);
		double zoomTransitionCost = fromNgMeta.getDouble("zoomTransitionCostInPixels", 0);
		double pxPerMeter = fromNgMeta.getDouble("pixelsPerMeter", DEFAULT_PXPERMETER);
		double pxPerMinute = fromNgMeta.getDouble("pixelsPerMinute", DEFAULT_PXPERMINUTE);

		log.debug("*** INIT NODE GRAPH BUILDER: " + "levelTransCost=" + levelTransitionCost + " " + "pxPerMeter=" + pxPerMeter + " " + "pxPerMin=" + pxPerMinute);

		return new NodeGraphBuilder(levelTransitionCost, zoomTransitionCost, pxPerMeter, pxPerMinute);
	}

	public static boolean validLevelAndNodeID(int levelNumber, int nodeNumber)
	{
		return validLevelNumber(levelNumber) && validNodeNumber(nodeNumber);
	}
	
	public static boolean validLevelNumber(int levelNumber)
	{
		// Accepts zero and positive numbers only.
		return (levelNumber != NO_ID && levelNumber >= 0);
	}

	public static boolean validNodeNumber(int nodeNumber)
	{
		return (nodeNumber != NO_ID && nodeNumber >= 0);
	}

	public static boolean validMapTag(@Nullable String mapTag)
	{
		return !StringUtil.isNullOrBlank(mapTag);
	}

	/**
	 * Same rule as for level and node numbers: zero or more.
	 */
	public static boolean validLinkNumber(int linkNumber)
	{
		return (linkNumber != NO_ID && linkNumber >= 0);
	}

	// ----------------------------------------------------------------------------------------------------------------
	
	LoaderHelper()
	{}

}
