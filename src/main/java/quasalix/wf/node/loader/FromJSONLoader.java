/*
 * Turns JSON text into a NodeGraph. The text form is parsed, and the object under the root key is
 * handed to buildNodeGraphFromJSONRoot. That method wraps each JSON object as a PropertiesLoader
 * through JSONUtil and feeds it to one builder through LoaderHelper. It goes in a fixed order:
 * metadata creates the builder, then levels, location nodes, path nodes, and last the optional
 * level links and links. Any JSONException is logged and turns the whole result into null, so
 * callers get either a committed graph or nothing.
 */
package quasalix.wf.node.loader;

import quasalix.common.annotations.VisibleForTesting;
import quasalix.common.persist.PropertiesLoader;
import quasalix.common.util.StringUtil;
import quasalix.wf.node.graph.NodeGraph;
import quasalix.wf.node.graph.NodeGraphBuilder;

import checkers.nullness.quals.NonNull;
import checkers.nullness.quals.Nullable;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is using the org.json.JSON classes.
 */
public class FromJSONLoader {

  private static final String KEY_NODELEVELS = "nodeLevels";

  private static final String KEY_LOCATIONNODES = "locationNodes";

  private static final String KEY_PATHNODES = "pathNodes";

  private static final String KEY_LEVELLINKS = "levelLinks";

  private static final String KEY_LINKS = "links";

  private static final String KEY_ROOTOBJECT = "ABUZZMAPDATA";

  private static final String KEY_NODEGRAPH_METADATA = "nodeGraphMetaData";

  static final private Logger LOG = Logger.getLogger(FromJSONLoader.class);

  private static final String PROP_SRC = "JSON";

  /**
   * @param rawJSON
   * @return the graph, or null if the text is blank, has no root object or cannot be parsed
   */
  @Nullable
  public static NodeGraph buildNodeGraphFromJSONTxt(String rawJSON) {
    NodeGraph graph = null;
    // Null, empty or whitespace-only input is rejected before parsing; it is logged and null is
    // returned.
    if (StringUtil.isNullOrBlank(rawJSON)) {
      LOG.error("ERROR: reading in JSON file returned null graph!");
    } else {
      JSONObject rootJSONObj;
      try {
        JSONObject jsonObj = new JSONObject(rawJSON);

        // isNull is true both when the key is absent and when it holds JSON null, so either case
        // returns null without logging anything.
        if (!jsonObj.isNull(KEY_ROOTOBJECT)) {
          rootJSONObj = jsonObj.getJSONObject(KEY_ROOTOBJECT);
          graph = buildNodeGraphFromJSONRoot(rootJSONObj);
        }
      } catch (JSONException e) {
        LOG.error("ERROR parsing JSON: " + e.getMessage(), e);
      }
    }
    return graph;
  }

  /**
   * @param rootJSONObj
   * @return the graph, or null if the JSON cannot be parsed
   */
  @Nullable
  public static NodeGraph buildNodeGraphFromJSONRoot(@NonNull JSONObject rootJSONObj) {
    try {

      // The metadata object and the nodeLevels, locationNodes and pathNodes arrays are required:
      // getJSONObject and getJSONArray throw JSONException when a key is missing or has the wrong
      // type, which ends in the catch below.
      JSONObject ngMetaData = rootJSONObj.getJSONObject(KEY_NODEGRAPH_METADATA);
      PropertiesLoader fromNgMeta = JSONUtil.getPropsFromCleanedJSONObj(ngMetaData);
      // The metadata properties configure the builder that every later section adds to.
      NodeGraphBuilder builder = LoaderHelper.getBuilder(fromNgMeta, PROP_SRC, LOG);

      // Levels are added before any node and nodes before any link, the same order the XML loader
      // enforces.
      JSONArray nodeLevels = rootJSONObj.getJSONArray(KEY_NODELEVELS);
      for (int i = 0; i < nodeLevels.length(); i++) {
        JSONObject nodeLevel = nodeLevels.getJSONObject(i);
        PropertiesLoader fromObj = JSONUtil.getPropsFromCleanedJSONObj(nodeLevel);
        LoaderHelper.maybeAddNodeLevel(builder, fromObj, PROP_SRC, LOG);
      }

      JSONArray locationNodes = rootJSONObj.getJSONArray(KEY_LOCATIONNODES);
      for (int i = 0; i < locationNodes.length(); i++) {
        JSONObject locNode = locationNodes.getJSONObject(i);
        PropertiesLoader fromObj = JSONUtil.getPropsFromCleanedJSONObj(locNode);
        LoaderHelper.maybeAddLocationNode(builder, fromObj, PROP_SRC, LOG);
      }

      JSONArray pathNodes = rootJSONObj.getJSONArray(KEY_PATHNODES);
      for (int i = 0; i < pathNodes.length(); i++) {
        JSONObject pNode = pathNodes.getJSONObject(i);
        PropertiesLoader fromObj = JSONUtil.getPropsFromCleanedJSONObj(pNode);

        LoaderHelper.maybeAddPathNode(builder, fromObj, PROP_SRC, LOG);
      }

      // OPTIONAL data !

      JSONArray levelLinks = rootJSONObj.optJSONArray(KEY_LEVELLINKS);
      // optJSONArray yields null for a missing key, so these link sections may be left out without
      // failing the load.
      if (null != levelLinks) {
        for (int i = 0; i < levelLinks.length(); i++) {
          JSONObject levelLink = levelLinks.getJSONObject(i);
          PropertiesLoader fromObj = JSONUtil.getPropsFromCleanedJSONObj(levelLink);
          LoaderHelper.maybeAddLevelLink(builder, fromObj, PROP_SRC, LOG);
        }
      }

      JSONArray sameLevelLinks = rootJSONObj.optJSONArray(KEY_LINKS);
      if (null != sameLevelLinks) {
        for (int i = 0; i < sameLevelLinks.length(); i++) {
          JSONObject linkObj = sameLevelLinks.getJSONObject(i);
          PropertiesLoader fromObj = JSONUtil.getPropsFromCleanedJSONObj(linkObj);
          LoaderHelper.maybeAddLink(builder, fromObj, PROP_SRC, LOG);
        }
      }

      // The graph is read only after commit; nothing added is returned without it.
      builder.commit();
      return builder.getNodeGraph();
    } catch (JSONException e) {
      // A failure partway through discards the half-filled builder, and the method returns null
      // instead of a partial graph.
      LOG.error("ERROR parsing JSON: " + e.getMessage(), e);
    }

    return null;
  }

  /**
   * Package-private so that tests can instantiate it; production code uses only the static
   * methods.
   */
  @VisibleForTesting
  FromJSONLoader() {
    // namespace, no instances
  }

}
