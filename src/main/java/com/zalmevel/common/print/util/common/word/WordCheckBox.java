/*
 * Writes a check-box symbol into a Word run: ☑ when checked and □ when not.
 */
package com.zalmevel.common.print.util.common.word;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.xwpf.usermodel.XWPFRun;

public class WordCheckBox implements Serializable {

    private static final long serialVersionUID = -3939616021348366297L;

    public WordCheckBox() {
    }

    /**
     * setText writes the symbol into the run as plain text, not as a picture or a form field.
     */
    public static void addCheckBox(XWPFRun run, InputStream is, boolean checked) throws IOException, InvalidFormatException {
        if (checked) {
            run.setText("☑");
        } else {
            run.setText("□");
        }
    }

}
