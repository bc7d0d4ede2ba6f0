/*
 * Builds PagedResultSet over rows from Echo.rows with a page size of 2, and checks the paging of
 * rows and the IDs.
 */
package bririria.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import services.Echo;

class PagedResultSetTest
{
	@Test
	void pagesCountFromOneAndStopAtTheLastRow() throws Exception
	{
		PagedResultSet rows = new PagedResultSet(new Echo().rows(5), 2);
		// With five rows and page size 2 the initial download is 2 rows; with one row it is 1.
		assertEquals(2, rows.getInitialDownloadCount());
		// Asking for 10 records from row 4 gives only rows 4 and 5, so rows count from 1 and stop
		// at the last one; starting at row 9 gives an empty page.
		assertEquals(Arrays.asList(Arrays.asList(4, "row4"), Arrays.asList(5, "row5")), rows.getRecords(4, 10).get("Page"));
		assertEquals(0, ((List)rows.getRecords(9, 2).get("Page")).size());
		assertEquals(1, new PagedResultSet(new Echo().rows(1), 2).getInitialDownloadCount());
	}

	@Test
	void onlyTheTwoArgumentFormGetsAnID() throws Exception
	{
		// Two sets built the same way get different IDs; the three-argument form with false gets
		// none.
		assertNotEquals(new PagedResultSet(new Echo().rows(1), 2).getID(), new PagedResultSet(new Echo().rows(1), 2).getID());
		assertNull(new PagedResultSet(new Echo().rows(1), 2, false).getID());
	}
}
