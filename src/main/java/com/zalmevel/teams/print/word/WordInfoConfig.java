package com.zalmevel.teams.print.word;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;

/**
 * Where the filling stands inside one table: the table, the row and cell being filled, how many
 * rows the current row already spans (addRow, 1 = only itself), the runs a split placeholder
 * occupies, and the cells of the row that hold single values (cellMerge).
 */
public class WordInfoConfig {

    private XWPFTable handleTable;

    private int rowIndex;

    private int cellIndex;

    private XWPFTableCell currentCell;

    private int addRow = 1;

    private int startRun;

    private int endRun;

    private List<Integer> cellMerge = new ArrayList<>();

    /**
     * Records the current cell as one holding a single value.
     */
    public void addCellMerge() {
        if (!cellMerge.contains(cellIndex)) {
            cellMerge.add(cellIndex);
        }
    }

    public XWPFTable getHandleTable() {
        return handleTable;
    }

    public void setHandleTable(XWPFTable handleTable) {
        this.handleTable = handleTable;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getCellIndex() {
        return cellIndex;
    }

    public void setCellIndex(int cellIndex) {
        this.cellIndex = cellIndex;
    }

    public XWPFTableCell getCurrentCell() {
        return currentCell;
    }

    public void setCurrentCell(XWPFTableCell currentCell) {
        this.currentCell = currentCell;
    }

    public int getAddRow() {
        return addRow;
    }

    public void setAddRow(int addRow) {
        this.addRow = addRow;
    }

    public int getStartRun() {
        return startRun;
    }

    public void setStartRun(int startRun) {
        this.startRun = startRun;
    }

    public void setEndRun(int endRun) {
        this.endRun = endRun;
    }

    public void setCellMerge(List<Integer> cellMerge) {
        this.cellMerge = cellMerge;
    }
}
