/*
 * A min-priority queue of graph nodes keyed by a cost supplied on insert. It returns the cheapest
 * node first and breaks cost ties by the nodes' own ordering. Adding the same node twice keeps two
 * separate entries.
 */
package quasalix.wf.node.path;

import quasalix.common.util.SafeAscendingComparator;
import quasalix.wf.node.graph.Node;

import checkers.nullness.quals.NonNull;
import checkers.nullness.quals.Nullable;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.Queue;

public final class UnvisitedNodesQueue {
	private static final Comparator<NodeWithCost> comp;
	static {
		comp = new SafeAscendingComparator<NodeWithCost>() {
			private static final long serialVersionUID = 7709871146186785804L;
	
			@Override
			protected int compareNonNullAsc(@NonNull NodeWithCost o1, @NonNull NodeWithCost o2) {
				// Casting the signum instead of the raw difference keeps large differences from
				// overflowing int. A NaN cost gives signum NaN, which casts to 0, so node order
				// then decides.
				int costComp = (int) Math.signum(o1.getCost() - o2.getCost());
				if (costComp == 0) 
					costComp = o1.getNode().compareTo(o2.getNode()); 
				return costComp;
			}
		};
	}
	
	private final Queue<NodeWithCost> _nodeQueueA = new PriorityQueue<NodeWithCost>(50, comp);
	
	public UnvisitedNodesQueue() {}
	
	public void addNode(Node node, double cost) {
		_nodeQueueA.add(new NodeWithCost(node, cost));
	}
	
	/**
	 * Returns null when the queue is empty. The cost is dropped, so callers needing it must keep
	 * their own record.
	 */
	public @Nullable Node popCheapest() { 
		NodeWithCost front = _nodeQueueA.poll();
		return front != null ? front.getNode() : null;
	}
	
	public boolean isEmpty() {
		return _nodeQueueA.isEmpty();
	}
	
	public int size() {
		return _nodeQueueA.size();
	}
}
