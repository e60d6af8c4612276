/*
 * Holds a cell's column and row, set by the two-argument constructor, plus a public edges table.
 */
package com.galmelix.view.map;

public final class GridNode {

    private int column,row;

    public int[][]  edges;

    public GridNode() {

    }
    public GridNode(int column,int row)
    {
        this.column = column;
        this.row = row;
    }

}
