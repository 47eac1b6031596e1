package com.zalmevel.teams.print.word;

import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STMerge;

/**
 * Row and cell operations on template tables: new rows are copies of a template row, text and
 * formatting included.
 */
public class WordHelper {

    private WordHelper() {
    }

    /**
     * Inserts an empty row at pos; copyTableRow then fills it from the template row.
     */
    public static XWPFTableRow insertNewTableRow(XWPFTableRow tempRow, int pos, XWPFTable table) {
        return table.insertNewTableRow(pos);
    }

    /**
     * Gives target the row properties of source and a copy of each of its cells.
     */
    public static void copyTableRow(XWPFTableRow target, XWPFTableRow source) {
        if (source.getCtRow().isSetTrPr()) {
            target.getCtRow().setTrPr(source.getCtRow().getTrPr());
        }
        for (XWPFTableCell sourceCell : source.getTableCells()) {
            copyTableCell(sourceCell, target.addNewTableCell());
        }
    }

    /**
     * Replaces target's content with a copy of source's cell properties, paragraphs and runs.
     */
    public static void copyTableCell(XWPFTableCell source, XWPFTableCell target) {
        if (source.getCTTc().isSetTcPr()) {
            target.getCTTc().setTcPr(source.getCTTc().getTcPr());
        }
        while (!target.getParagraphs().isEmpty()) {
            target.removeParagraph(0);
        }
        for (XWPFParagraph sourcePara : source.getParagraphs()) {
            XWPFParagraph para = target.addParagraph();
            if (sourcePara.getCTP().isSetPPr()) {
                para.getCTP().setPPr(sourcePara.getCTP().getPPr());
            }
            for (XWPFRun sourceRun : sourcePara.getRuns()) {
                XWPFRun run = para.createRun();
                run.getCTR().set(sourceRun.getCTR().copy());
            }
        }
    }

    /**
     * Merges cells fromCell (inclusive) to toCell (exclusive) of the row into one. The text of
     * every merged cell after the first is cleared, and with clearFirst the first cell's text too.
     */
    public static void mergeCellsHorizontally(XWPFTableRow row, int fromCell, int toCell, boolean clearFirst) {
        List<XWPFTableCell> cells = row.getTableCells();
        for (int i = fromCell; i < toCell; i++) {
            XWPFTableCell cell = cells.get(i);
            if (i > fromCell || clearFirst) {
                clearText(cell);
            }
            if (toCell - fromCell < 2) {
                continue;
            }
            CTTcPr tcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
            if (!tcPr.isSetHMerge()) {
                tcPr.addNewHMerge();
            }
            tcPr.getHMerge().setVal(i == fromCell ? STMerge.RESTART : STMerge.CONTINUE);
        }
    }

    private static void clearText(XWPFTableCell cell) {
        for (XWPFParagraph para : cell.getParagraphs()) {
            for (XWPFRun run : para.getRuns()) {
                for (int t = run.getCTR().sizeOfTArray() - 1; t >= 0; t--) {
                    run.getCTR().removeT(t);
                }
            }
        }
    }
}
