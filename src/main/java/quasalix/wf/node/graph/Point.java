package quasalix.wf.node.graph;

import java.io.Serializable;

/**
 * Immutable position on a level's map, in map pixels.
 */
public final class Point implements Serializable {
	private static final long serialVersionUID = 2408185284702517934L;

	public final double x;
	public final double y;

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public String toString() {
		return "(" + x + "," + y + ")";
	}
}
