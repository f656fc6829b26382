/*
 * Checks the SQL string builders that need no connection.
 */
package ca.aldevan.util;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class SQLStringsTest {

    @Test
    public void questionMarks() {
        // The marks are joined by commas and followed by one space; zero gives "".
        assertEquals("?,?,? ", SQL.questionMarks(3));
        assertEquals("? ", SQL.questionMarks(1));
        assertEquals("", SQL.questionMarks(0));
    }

    @Test
    public void nvarchar() {
        // Quotes are doubled and an N prefix added. Numbers become quoted text, and null becomes
        // bare NULL.
        assertEquals("N'O''Brien'", SQL.nvarchar("O'Brien"));
        assertEquals("N'12'", SQL.nvarchar(12));
        assertEquals("NULL", SQL.nvarchar(null));
    }

    @Test
    public void listOfNames() {
        assertEquals("a,b", SQL.listOfNames(List.of("a", "b")));
        assertEquals("", SQL.listOfNames(List.of()));
    }
}
