package quasalix.wf.node.path;

import quasalix.wf.node.graph.NeighbourNodeWithDistance;

/**
 * Steps as the graph gives them: pathing and minutes take the cost with level transitions, metres
 * the map distance alone.
 */
public final class NoAdjusting implements IAdjustNodeCosts {

	@Override
	public double getDistanceForPathing(NeighbourNodeWithDistance step) {
		return step.getCost();
	}

	@Override
	public double getDistanceForDistanceMeterCalc(NeighbourNodeWithDistance step) {
		return step.getDistance();
	}

	@Override
	public double getDistanceForDistanceMinutesCalc(NeighbourNodeWithDistance step) {
		return step.getCost();
	}
}
