/*
 * Asserts how DelimitedTable splits text into newline-ended rows and tab-separated cells, how it
 * and its static unescape turn escape sequences into characters, and how CiplResult maps labels
 * and numeric codes to results and judges success or failure.
 */
package com.soldalio.cipl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The table and result-code rules that every reply of the middleware goes through. */
public class DelimitedTableTest {

    @Test
    public void rowsAndCells() {
        // In "a\t\tb\t\nc\n" the first row has three tabs, so it holds a, "", b and "": empty
        // cells, including the last one, are kept, and the final newline adds no third row.
        DelimitedTable table = new DelimitedTable("a\t\tb\t\nc\n", '\0');
        assertEquals(2, table.getRowCount());
        assertEquals(4, table.getColumnCount(0));
        assertEquals("", table.getCell(0, 1));
        assertEquals("", table.getCell(0, 3));
        assertEquals("c", table.getLine(1));
        // Asking for a row that is not there gives a null cell and zero columns, not an exception.
        assertNull(table.getCell(2, 0));
        assertEquals(0, table.getColumnCount(5));
        // Empty text and null text both give zero rows.
        assertEquals(0, new DelimitedTable("", '\0').getRowCount());
        assertEquals(0, new DelimitedTable(null, '\0').getRowCount());
        // All 70000 rows are counted, which is more than 65535.
        assertEquals(70000, new DelimitedTable("x\n".repeat(70000), '\0').getRowCount());
    }

    @Test
    public void escapeSequences() {
        // The escape sequence is the escape character itself, read as a regular expression.
        DelimitedTable table = new DelimitedTable("x\\ty\\nz\tplain", '\\');
        assertEquals(1, table.getRowCount());
        // The escaped \t and \n become a tab and a newline inside the cell, and only the raw tab
        // ends that cell.
        assertEquals("x\ty\nz", table.getCell(0, 0));
        assertEquals("plain", table.getCell(0, 1));
        assertEquals("a\tb", DelimitedTable.unescape("a\\tb", '\\'));
        // With '\0' as the escape character, nothing is unescaped.
        assertEquals("a\\tb", DelimitedTable.unescape("a\\tb", '\0'));
        // A doubled escape character is one escape character, and the one it escapes starts no tab.
        assertEquals("a\\tb\n", DelimitedTable.unescape("a\\\\tb\\n", '\\'));
        assertEquals("\\n", new DelimitedTable("\\\\n", '\\').getCell(0, 0));
    }

    @Test
    public void resultLabelsAndCodes() {
        // Empty and null labels both count as success, and so does CI_SFALSE.
        assertTrue(CiplResult.fromLabel("").isSuccess());
        assertTrue(CiplResult.fromLabel(null).isSuccess());
        assertTrue(CiplResult.CI_SFALSE.isSuccess());
        assertTrue(CiplResult.fromLabel("CI_EFAIL").isFailure());
        // Label lookup is case-sensitive, so an unmatched label becomes CI_EUNKNOWN, as does an
        // unlisted code such as 42.
        assertEquals(CiplResult.CI_EUNKNOWN, CiplResult.fromLabel("ci_efail"));
        assertEquals(CiplResult.CI_EINVALIDARG, CiplResult.fromCode(0x80070057));
        assertEquals(CiplResult.CI_EUNKNOWN, CiplResult.fromCode(42));
        // CI_EPENDING does not count as success.
        assertFalse(CiplResult.CI_EPENDING.isSuccess());
        assertEquals("CI_ELICENSE", CiplResult.CI_ELICENSE.getLabel());
    }
}
