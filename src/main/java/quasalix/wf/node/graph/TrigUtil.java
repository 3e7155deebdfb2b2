package quasalix.wf.node.graph;

/**
 * Plane geometry on map positions.
 */
public final class TrigUtil {

	public static double distance(Point from, Point to) {
		return Math.hypot(to.x - from.x, to.y - from.y);
	}

	/**
	 * Foot of the perpendicular from toProject onto the (unbounded) line through lineStart and
	 * lineEnd. A line of zero length gives lineStart.
	 */
	public static Point interpolateToPointAtRightAngle(Point lineStart, Point lineEnd, Point toProject) {
		final double dx = lineEnd.x - lineStart.x;
		final double dy = lineEnd.y - lineStart.y;
		final double lenSq = dx * dx + dy * dy;
		if (lenSq == 0d) {
			return lineStart;
		}
		final double t = ((toProject.x - lineStart.x) * dx + (toProject.y - lineStart.y) * dy) / lenSq;
		return new Point(lineStart.x + t * dx, lineStart.y + t * dy);
	}

	private TrigUtil() {
	}
}
