package com.soldalio.cipl;

import java.util.regex.Matcher;

/**
 * A table of rows and columns.
 * <p>
 * A table is parsed at construction time. Each line of the text is a row and
 * each row is split into columns at tab characters.
 * <p>
 * If an escape character is given, the escape sequence built from it
 * ("\\u" followed by its four hex digits, used as a regular expression) is translated
 * back inside the cells: the sequence followed by 't' becomes a tab, followed by 'n'
 * becomes a newline, and the doubled sequence becomes the single sequence.
 */
public class DelimitedTable {

    private String[][] cells;
    private String[] lines;
    @SuppressWarnings("unused")
    private String text;
    @SuppressWarnings("unused")
    private char escapeChar;
    private boolean multiline;
    private int rowCount;

    /**
     * Constructor.
     * <p>
     * The parsing of the text input takes place in this method.
     * And is thus dependent on actual text input size.
     * 
     * @param text data to parse into the table. A trailing newline does not add a row.
     * @param escapeChar the escape character; '\0' disables unescaping.
     */
    public DelimitedTable(String text, char escapeChar) {
        parse(text, escapeChar);
    }

    /**
     * Translate any escape sequences in data back to original text.
     * 
     * @param text data to unescape.
     * @param escapeChar the escape character; '\0' disables unescaping.
     */
    public static String unescape(String text, char escapeChar) {
    	// Text is returned unchanged when unescaping is disabled or the escape character never
    	// appears.
    	if (escapeChar != (char)0 && text.indexOf(escapeChar) >= 0) {
            String escapeBase = String.format("\\u%04x", (int)escapeChar);
            // A sequence is a tab or newline only after an even run of escape characters, as
            // the doubled sequence before it stands for one escape character.
            String evenRun = "(?<!" + escapeBase + ")((?:" + escapeBase + escapeBase + ")*)";
            String tabString = evenRun + escapeBase + "t";
            String newlineString = evenRun + escapeBase + "n";
            String doubledEscapeString = escapeBase + escapeBase;
            // Tab and newline sequences are replaced before the doubled sequence.
            text = text.replaceAll(tabString, "$1\t");
            text = text.replaceAll(newlineString, "$1\n");
            text = text.replaceAll(doubledEscapeString, Matcher.quoteReplacement(String.valueOf(escapeChar)));
        }
    	return text;
    }
    
    /**
     * Split the input text into multiple array of strings, one for each 
     * row of data.
     * 
     * @param text data to split into rows.
     * @param escapeChar the escape character; '\0' disables unescaping.
     * @return the number of rows in text. All lines are stored in private variable {@link #lines}.
     */
    private int parse(String text, char escapeChar) {
        this.text = text;
        this.escapeChar = escapeChar;
        
        if (text == null) {
            // rowCount is left at its initial 0, so the accessors report an empty table.
            lines = null;
            cells = null;
            multiline = false;
            return 0;
        }
        multiline = (text.indexOf('\n') >= 0);
        // A negative limit keeps trailing empty strings. "a\nb\n" splits into ["a", "b", ""],
        // length 3. Every line is a piece, however many there are.
        lines = text.split("\n", -1);
        rowCount = lines.length;
        // Drops the empty piece left by a trailing newline: "a\nb\n" gives 2 rows. Empty text
        // splits into [""], which gives 0 rows.
        if (text.length() == 0 || text.charAt(text.length()-1) == '\n') {
            rowCount--;
        }

        String escapeBase = null;
        String evenRun = null;
        String tabString = null;
        String newlineString = null;
        String doubledEscapeString = null;
        
        // The escape strings are built once per table, and only if the escape character appears
        // anywhere in the text.
        if (escapeChar != (char)0 && text.indexOf(escapeChar) >= 0) {
            escapeBase = String.format("\\u%04x", (int)escapeChar);
            evenRun = "(?<!" + escapeBase + ")((?:" + escapeBase + escapeBase + ")*)";
            tabString = evenRun + escapeBase + "t";
            newlineString = evenRun + escapeBase + "n";
            doubledEscapeString = escapeBase + escapeBase;
        }
        cells = new String[rowCount][];
        for (int i = 0; i < rowCount; ++i) {
            // The same limit keeps empty cells: "a\t\tb\t" gives 4 cells, "a", "", "b" and "".
            cells[i] = lines[i].split("\t", 0xffff);
            // Only rows and cells that contain the escape character pay for the regex
            // replacements.
            if (escapeBase != null && lines[i].indexOf(escapeChar) >= 0) {
                for (int j=0; j < cells[i].length; j++) {
                    if (cells[i][j].indexOf(escapeChar) >= 0) {
                        cells[i][j] = cells[i][j].replaceAll(tabString, "$1\t");
                        cells[i][j] = cells[i][j].replaceAll(newlineString, "$1\n");
                        cells[i][j] = cells[i][j].replaceAll(doubledEscapeString,
                                Matcher.quoteReplacement(String.valueOf(escapeChar)));
                    }
                }
            }
        }
        return rowCount;
    }
    
    /**
     * get number of rows in the table.
     * @return number of rows in table.
     */
    public int getRowCount() {
    	return rowCount;
    }
    
    /**
     * Get the number of columns in the table pointed by the row index.<br>
     * Note that all rows can have different number of columns.
     * 
     * @param row the row index. 
     * @return the number of columns in the row, zero if the row index is out of range.
     */
    public int getColumnCount(int row) {
    	// Row must be non-negative. Only the upper bound is checked.
    	return (cells == null || row >= rowCount ? 0 : cells[row].length);
    }
    
    /**
     * get the data in the cell specified by row index and column index.
     * 
     * @param row the row index.
     * @param column the column index.
     * @return the content of the cell or null if one of the indices are out of range.
     */
    public String getCell(int row, int column) {
        // The short-circuit touches cells[row] only when row < rowCount. With null text rowCount
        // is 0, so any non-negative row returns null. Both indices must be non-negative.
        return row >= rowCount || column >= cells[row].length ? null : cells[row][column];
    }
    
    /**
     * get the unparsed line pointed by row index.
     * 
     * @param row index of the line.
     * @return the line, or null if row index out of range.
     */
    public String getLine(int row) {
        return (row >= rowCount ? null : lines[row]);
    }
    
}
