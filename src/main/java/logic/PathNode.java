/*
 * A plain mutable record that PathFinder fills field by field. Following parent from any node
 * leads back toward the start.
 */
package logic;

/**
 * One grid cell of PathFinder's A* search: its position, the steps from the start, the estimate to
 * the goal, their sum, and the node it was reached from.
 */
public final class PathNode {
    public int x;
    public int y;
    public int costFromStart;
    public int estimate;
    public int totalCost;
    public PathNode parent;
}
