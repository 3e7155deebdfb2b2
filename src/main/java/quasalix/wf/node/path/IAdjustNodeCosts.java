package quasalix.wf.node.path;

import quasalix.wf.node.graph.NeighbourNodeWithDistance;

/**
 * Gives the length of a step to a neighbour, in pixels, for each of the sums a search keeps.
 */
public interface IAdjustNodeCosts {

	/**
	 * The cost that the search minimises
	 */
	double getDistanceForPathing(NeighbourNodeWithDistance step);

	/**
	 * Summed, then converted to metres
	 */
	double getDistanceForDistanceMeterCalc(NeighbourNodeWithDistance step);

	/**
	 * Summed, then converted to minutes
	 */
	double getDistanceForDistanceMinutesCalc(NeighbourNodeWithDistance step);
}
