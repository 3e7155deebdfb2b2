package quasalix.examples;

import quasalix.wf.node.graph.NodeGraph;
import quasalix.wf.node.loader.FromJSONLoader;
import quasalix.wf.node.loader.FromXMLLoader;
import quasalix.wf.node.path.NodeDistance;
import quasalix.wf.node.path.Path;
import quasalix.wf.node.path.PathFinder;
import quasalix.wf.node.path.PathUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Loads a graph file (XML, or JSON if it starts with '{') and prints the default and the
 * accessible path between two locations. Args: graph file, start location, destination location.
 */
public final class PathExample {

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.out.println("usage: PathExample <graph.xml|graph.json> <from location> <to location>");
			return;
		}
		// The loaders and the finder report through log4j: show their warnings and errors.
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.WARN);

		String text;
		try {
			text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
		} catch (IOException e) {
			System.out.println("No graph file read from " + args[0]);
			return;
		}
		NodeGraph graph;
		if (text.trim().startsWith("{")) {
			graph = FromJSONLoader.buildNodeGraphFromJSONTxt(text);
		} else {
			try {
				graph = FromXMLLoader.parse(text);
			} catch (SAXException e) {
				System.out.println("Graph refused: " + e.getMessage());
				return;
			}
		}
		if (graph == null) {
			System.out.println("No graph loaded from " + args[0]);
			return;
		}
		PathFinder finder = new PathFinder(graph);
		for (String type : new String[] { PathUtil.PATHTYPE_DEFAULT, PathUtil.PATHTYPE_ACCESSIBLE }) {
			Path path = PathUtil.findPathFromIDs(args[1], args[2], type, graph, finder, null);
			String name = PathUtil.PATHTYPE_DEFAULT.equals(type) ? "default   " : "accessible";
			System.out.println(name + ": " + (path == null ? "no path from " + args[1] + " to " + args[2]
					: PathUtil.pathNodeArrayToIDString(path, null) + " " + length(path.getTargetNodeDistance())));
		}
	}

	private static String length(NodeDistance d) {
		return String.format(Locale.ROOT, "(%.0f px, %.1f m, %.1f min)", d.getPixels(), d.getMeters(), d.getMinutes());
	}
}
