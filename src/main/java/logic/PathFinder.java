package logic;

import java.util.Vector;

/**
 * A* pathfinding on a 2D grid.
 *
 * Fields:
 * {@link #grid} - Terrain passability grid (tileSize pixel cells).
 * {@link #goalX}, {@link #goalY} - Target end-point grid coords. Access: written {@link #findPath}, read {@link #heuristic}.
 * {@link #freeValue} - Grid cell value marking a walkable tile (-1 = walkable). Access: read {@link #isWalkable}.
 * {@link #tileSize} - Tile size in pixels for world-to-grid conversion.
 * {@link #gridHeight}, {@link #gridWidth} - Grid bounds. Access: written {@link #setGrid}, read {@link #isWalkable}.
 * {@link #stepCost} - Movement cost per step. Access: read {@link #relaxNeighbor}.
 * {@link #maxIterations} - Iteration cap for {@link #findPath}. Access: read {@link #findPath}.
 * {@link #closedList} - Explored nodes, grows during {@link #findPath}, cleared at start. Access: read/write {@link #relaxNeighbor}, {@link #findPath}.
 * {@link #openList} - Frontier nodes, grows during {@link #findPath}, cleared at start. Access: read/write {@link #relaxNeighbor}, {@link #findPath}.
 * {@link #pathList} - Resulting [row, col] grid coordinate pairs built by {@link #findPath}. Access: read/write {@link #findPath}.
 */
public final class PathFinder {

    private int goalX;
    private int goalY;
    private byte freeValue = -1;
    private byte tileSize = 20;
    private int gridHeight = 0;
    private int gridWidth = 0;
    private final byte stepCost = 1;
    private final int maxIterations = 500;
    private short[][] grid;
    Vector closedList = new Vector();
    Vector openList = new Vector();
    Vector pathList = new Vector();

    /**
     * @param previousNode Node from which the neighbor is reached.
     * @param neighborX    Neighbor grid column.
     * @param neighborY    Neighbor grid row.
     */
    private final void relaxNeighbor(PathNode previousNode, int neighborX, int neighborY) {
        // Every move costs the same, so costFromStart counts steps.
        int pathCost = previousNode.costFromStart + stepCost;

        int i;
        // Closed cells are never reopened; this relies on the Manhattan heuristic with unit steps.
        for(i = 0; i < this.closedList.size(); ++i) {
            if(((PathNode)this.closedList.elementAt(i)).x == neighborX && ((PathNode)this.closedList.elementAt(i)).y == neighborY) {
                return;
            }
        }

        for(i = 0; i < this.openList.size(); ++i) {
            PathNode treeNode = (PathNode)this.openList.elementAt(i);
            if(treeNode.x == neighborX && treeNode.y == neighborY) {
                // A cheaper route re-parents the existing node instead of adding a duplicate, so
                // each cell is in openList at most once.
                if(treeNode.costFromStart > pathCost) {
                    treeNode.parent = previousNode;
                    treeNode.costFromStart = pathCost;
                    treeNode.totalCost = treeNode.estimate + pathCost;
                }
                return;
            }
        }

        PathNode newNode = new PathNode();
        newNode.parent = previousNode;
        newNode.costFromStart = pathCost;
        newNode.estimate = this.heuristic(neighborX, neighborY);
        newNode.totalCost = newNode.costFromStart + newNode.estimate;
        newNode.x = neighborX;
        newNode.y = neighborY;
        this.openList.addElement(newNode);
    }

    /**
     * @param gridX   Grid column.
     * @param gridY   Grid row.
     */
    private final boolean isWalkable(int gridX, int gridY) {
        // The grid is indexed [x][y], so its first dimension must hold gridWidth entries.
        return gridX >= 0 && gridX < this.gridWidth && gridY >= 0 && gridY < this.gridHeight && this.grid[gridX][gridY] == this.freeValue;
    }


    /**
     * @param gridX   Grid column.
     * @param gridY   Grid row.
     */
    private final int heuristic(int gridX, int gridY) {
        // Manhattan distance, matching the four-direction moves below.
        return Math.abs(this.goalX - gridX) + Math.abs(this.goalY - gridY);
    }

    /**
     * Height comes before width here, while grid is indexed [x][y].
     */
    public final void setGrid(short[][] grid, int height, int width) {
        this.grid = grid;
        this.gridHeight = height;
        this.gridWidth = width;
    }

    /**
     * @param startWorldX Start world position (pixels).
     * @param startWorldY Start world position (pixels).
     * @param endWorldX   End world position (pixels).
     * @param endWorldY   End world position (pixels).
     */
    public final int[][] findPath(int startWorldX, int startWorldY, int endWorldX, int endWorldY) {
        // Reset state
        this.closedList.removeAllElements();
        this.openList.removeAllElements();
        this.pathList.removeAllElements();
        // Integer division: with tileSize 20, pixel 45 maps to cell 2, and -5 truncates to cell 0.
        this.goalX = endWorldX / this.tileSize;
        this.goalY = endWorldY / this.tileSize;

        // Seed open list with start node
        PathNode startNode = new PathNode();
        startNode.x = startWorldX / this.tileSize;
        startNode.y = startWorldY / this.tileSize;
        startNode.costFromStart = 0;
        startNode.estimate = this.heuristic(startNode.x, startNode.y);
        startNode.totalCost = startNode.costFromStart + startNode.estimate;
        // The start cell is never checked with isWalkable.
        this.openList.addElement(startNode);

        int iteration = 0;

        // A* search loop
        while(iteration < this.maxIterations) {
            ++iteration;

            // Find node with lowest f-cost in open list
            int lowestF = 999999999;
            PathNode currentNode = null;

            int i;
            for(i = 0; i < this.openList.size(); ++i) {
                // Strict less-than: among equal costs the earliest open node wins.
                if(((PathNode)this.openList.elementAt(i)).totalCost < lowestF) {
                    lowestF = ((PathNode)this.openList.elementAt(i)).totalCost;
                    currentNode = (PathNode)this.openList.elementAt(i);
                }
            }

            // Open list empty: every reachable cell was explored without meeting the goal.
            if(currentNode == null) {
                System.out.println("路径为空");
                return null;
            }

            // Reached goal - reconstruct path
            if(currentNode.x == endWorldX / this.tileSize && currentNode.y == endWorldY / this.tileSize) {
                PathNode parent = currentNode;
                // The start node has no parent, so the path leaves it out; start equal to goal
                // yields an empty array, not null.
                while(parent.parent != null) {
                    // Stored as [row, col], i.e. [y, x].
                    int[] coord = new int[]{parent.y, parent.x};
                    this.pathList.addElement(coord);
                    parent = parent.parent;
                }

                int[][] path = new int[this.pathList.size()][];

                for(i = 0; i < path.length; ++i) {
                    // Collected goal-first, so it is reversed into start-to-goal order.
                    path[i] = (int[])this.pathList.elementAt(this.pathList.size() - i - 1);
                }

                return path;
            }

            if(this.isWalkable(currentNode.x - 1, currentNode.y)) {
                this.relaxNeighbor(currentNode, currentNode.x - 1, currentNode.y);
            }

            if(this.isWalkable(currentNode.x + 1, currentNode.y)) {
                this.relaxNeighbor(currentNode, currentNode.x + 1, currentNode.y);
            }

            if(this.isWalkable(currentNode.x, currentNode.y - 1)) {
                this.relaxNeighbor(currentNode, currentNode.x, currentNode.y - 1);
            }

            if(this.isWalkable(currentNode.x, currentNode.y + 1)) {
                this.relaxNeighbor(currentNode, currentNode.x, currentNode.y + 1);
            }

            this.closedList.addElement(currentNode);

            for(i = 0; i < this.openList.size(); ++i) {
                if(((PathNode)this.openList.elementAt(i)).x == currentNode.x && ((PathNode)this.openList.elementAt(i)).y == currentNode.y) {
                    // Only one entry can match, because relaxNeighbor never adds duplicates.
                    this.openList.removeElementAt(i);
                    break;
                }
            }
        }

        // Gives up after 500 expansions even if a path exists.
        return null;
    }
}
