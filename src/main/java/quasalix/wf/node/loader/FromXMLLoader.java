/*
 * Builds a NodeGraph from XML with a chain of SAX handlers, each of which handles the children of
 * one element. goNext moves parsing into a child handler and goUp returns to the parent.
 * docHandler accepts the nodeGraph root and creates the shared builder from its attributes.
 * nodeGraphHandler accepts a levels section and then a nodes section. nodesHandler accepts node
 * sections once levels exist, and link sections once some node exists. The leaf handlers pass each
 * child element's attributes to LoaderHelper. parse runs the whole chain and then commits the
 * builder, which the handlers share through the bld field.
 */
package quasalix.wf.node.loader;

import quasalix.common.annotations.VisibleForTesting;
import quasalix.common.xml.FromXMLAttributesPropertiesLoader;
import quasalix.common.xml.SAXRDParser;
import quasalix.wf.node.graph.NodeGraph;
import quasalix.wf.node.graph.NodeGraphBuilder;

import checkers.nullness.quals.AssertNonNullAfter;
import checkers.nullness.quals.Nullable;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This class is using the org.xml.sax package with SAXRDParser.
 */
public class FromXMLLoader extends SAXRDParser {

  private static final String SRC_XML = "XML";

  static final private Logger LOG = Logger.getLogger(FromXMLLoader.class);

  // root object
  private static final String TAG_NODE_GRAPH = "nodeGraph";
  private static final String TAG_LEVELS = "levels";
  private static final String TAG_LEVEL_DEF = "l";
  /**
   * Each child of levels must be an l element; its attributes, wrapped as properties, describe one
   * node level.
   */
  final ParseHelper levelDefHandler = new LeafHelper(TAG_LEVELS) {

    @Override
    public void startElement(String elName, Attributes attr) throws SAXException {
      checkTag(TAG_LEVEL_DEF, true, true, elName);
      LoaderHelper.maybeAddNodeLevel(bld, new FromXMLAttributesPropertiesLoader(attr), SRC_XML, LOG);
    }
  };

  // TAGS nodes
  private static final String TAG_NODES = "nodes";

  private static final String TAG_LOCATION_NODES = "locationNodes";
  private static final String TAG_LOCATION_DEF = "l";
  /**
   * Each l element under locationNodes adds one location node from its attributes.
   */
  final ParseHelper locationNodesHandler = new LeafHelper(TAG_LOCATION_NODES) {

    @Override
    public void startElement(String elName, Attributes attr) throws SAXException {
      checkTag(TAG_LOCATION_DEF, true, true, elName);
      LoaderHelper.maybeAddLocationNode(bld, new FromXMLAttributesPropertiesLoader(attr), SRC_XML, LOG);
    }
  };

  private static final String TAG_PATH_NODES = "pathNodes";
  private static final String TAG_PATH_DEF = "p";
  /**
   * Path nodes use p elements rather than l.
   */
  final ParseHelper pathNodesHandler = new LeafHelper(TAG_PATH_NODES) {

    @Override
    public void startElement(String elName, Attributes attr) throws SAXException {
      checkTag(TAG_PATH_DEF, true, true, elName);
      LoaderHelper.maybeAddPathNode(bld, new FromXMLAttributesPropertiesLoader(attr), SRC_XML, LOG);
    }
  };

  // TAGS links
  private static final String TAG_LEVEL_LINKS = "levelLinks";
  private static final String TAG_LEVEL_LINK_DEF = "l";
  /**
   * Each l element under levelLinks adds one level link.
   */
  final ParseHelper levelLinksHandler = new LeafHelper(TAG_LEVEL_LINKS) {

    @Override
    public void startElement(String elName, Attributes attr) throws SAXException {
      checkTag(TAG_LEVEL_LINK_DEF, true, true, elName);
      LoaderHelper.maybeAddLevelLink(bld, new FromXMLAttributesPropertiesLoader(attr), SRC_XML, LOG);
    }
  };

  private static final String TAG_LINKS = "links";
  private static final String TAG_LINK_DEF = "l";
  /**
   * Each l element under links adds one link.
   */
  final ParseHelper linksHandler = new LeafHelper(TAG_LINKS) {

    @Override
    public void startElement(String elName, Attributes attr) throws SAXException {
      checkTag(TAG_LINK_DEF, true, true, elName);
      LoaderHelper.maybeAddLink(bld, new FromXMLAttributesPropertiesLoader(attr), SRC_XML, LOG);
    }
  };

  final ParseHelper nodesHandler = new ParseHelper() {

    /**
     * Node sections need levels; link sections need nodes.
     */
    @Override
    public void startElement(String elName, Attributes attr) throws SAXException {
      // Run for every child of nodes, so a nodes section reached before any level definition fails
      // here.
      failIfNoLevelsAdded();
      // Computed once, before any check, from the nodes added by earlier sections, so a link
      // section is accepted only after at least one location or path node.
      boolean linksAllowed = bld.hasAnyNodes();

      if (checkTag(TAG_LOCATION_NODES, false, bld.hasLevels(), elName)) {
        goNext(locationNodesHandler);
      } else if (checkTag(TAG_PATH_NODES, false, bld.hasLevels(), elName)) {
        goNext(pathNodesHandler);
      } else if (checkTag(TAG_LEVEL_LINKS, false, linksAllowed, elName)) {
        goNext(levelLinksHandler);
      } else if (checkTag(TAG_LINKS, false, linksAllowed, elName)) {
        goNext(linksHandler);
      } else {
        // Any other child of nodes, or a section whose condition does not hold, aborts the parse.
        throw new SAXException("Unexpected element " + elName);
      }
    }

    @Override
    public void endElement(String elName) throws SAXException {
      // The nodes section must close with its own tag before control returns to the graph handler.
      checkEndTag(elName, TAG_NODES);
      goUp();
    }
  };

  final ParseHelper nodeGraphHandler = new ParseHelper() {

    @Override
    public void startElement(String elName, Attributes attr) throws SAXException {
      // levels is offered only while no levels exist yet; any other element must be nodes, which
      // in turn needs levels.
      if (checkTag(TAG_LEVELS, false, !bld.hasLevels(), elName)) {
        goNext(levelDefHandler);
      } else {

        checkTag(TAG_NODES, true, bld.hasLevels(), elName);
        goNext(nodesHandler);
      }
    }

    @Override
    public void endElement(String elName) throws SAXException {
      checkEndTag(elName, TAG_NODE_GRAPH);
      // Checked again when the graph closes, so a nodeGraph with no level definitions fails even
      // if it has no nodes either.
      failIfNoLevelsAdded();
      goUp();
    }
  };

  @VisibleForTesting
  final ParseHelper docHandler = new ParseHelper() {

    @Override
    public void startElement(String elName, Attributes attr) throws SAXException {
      // The bld == null condition admits only one root nodeGraph element per loader.
      checkTag(TAG_NODE_GRAPH, false, bld == null, elName);
      // The root element's attributes serve as the graph metadata, like the metadata object in the
      // JSON form.
      bld = LoaderHelper.getBuilder(new FromXMLAttributesPropertiesLoader(attr), SRC_XML, LOG);
      goNext(nodeGraphHandler);
    }

    @Override
    public void endElement(String elName) throws SAXException {
      checkEndTag(elName, "????");
    }
  };

  /**
   * Shared by every handler; it stays null until the root element is read, and each later section
   * adds to it.
   */
  @Nullable
  private NodeGraphBuilder bld = null;

  FromXMLLoader() {
    // The document handler receives the first element, which starts the handler chain.
    this.setRootHandler(docHandler);
  }

  /**
   * For testing
   * 
   * @param elName
   * @throws SAXException
   */
  @VisibleForTesting
  void startDocEl(String elName) throws SAXException {
    // Feeds the document handler directly with empty attributes, so tests need no XML text.
    docHandler.startElement(elName, new AttributesImpl());
  }

  void endDocEl(String elName) throws SAXException {
    docHandler.endElement(elName);
  }

  /**
   * @throws SAXException if no node levels were defined
   */
  @AssertNonNullAfter("bld")
  public void failIfNoLevelsAdded() throws SAXException {
    // Also covers a missing builder, which the annotation relies on to treat bld as non-null
    // afterward.
    if (bld == null || !bld.hasLevels()) {
      throw new SAXException("Expected some nodeLevels defined");
    }
  }

  public static NodeGraph parse(String ip) throws SAXException, IOException {
    FromXMLLoader handler = new FromXMLLoader();

    parse(ip, handler);

    // bld was set by the root element during parsing; the graph is taken from the result of
    // commit.
    return handler.bld.commit().getNodeGraph();
  }
}
