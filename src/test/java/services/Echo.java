/*
 * Gives the gateway tests their methods. echo returns its argument, describe and pick test
 * argument conversion and the choice between overloads, and loop returns a map that holds itself.
 * next counts calls on one instance, fail throws, and rows and pages build in-memory result sets.
 */
package services;

import bririria.sql.PagedResultSet;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

/** A plain service class: the JavaAdapter makes it anew for each call. */
public class Echo
{
	/**
	 * Kept per instance, so next reaches 2 only when the same Echo answers two calls.
	 */
	private int count;

	public Object echo(Object value)
	{
		return value;
	}

	public String describe(int i, double d, boolean b, String s, char c)
	{
		// i + d is added as a double before the concatenation, so describe(2, 1.5, ...) writes
		// 3.5.
		return s + ":" + (i + d) + ":" + b + ":" + c;
	}

	public String pick(double d, String s)
	{
		return d + s;
	}

	/**
	 * An overload taking two ints; a call with 1.5 and "x" ends up in pick(double, String)
	 * instead.
	 */
	public String pick(int i, int j)
	{
		return "int " + i + " " + j;
	}

	/** A map that holds itself. */
	public Map loop()
	{
		Map map = new HashMap();
		map.put("self", map);
		return map;
	}

	public int next()
	{
		return ++count;
	}

	public void fail(String message)
	{
		throw new IllegalStateException(message);
	}

	/** Rows (1, "row1") to (count, "row" + count). */
	public ResultSet rows(double count) throws SQLException
	{
		CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
		// Metadata with two columns, id as INTEGER and name as VARCHAR, is set before any row is
		// inserted.
		RowSetMetaDataImpl metaData = new RowSetMetaDataImpl();
		metaData.setColumnCount(2);
		metaData.setColumnLabel(1, "id");
		metaData.setColumnType(1, Types.INTEGER);
		metaData.setColumnLabel(2, "name");
		metaData.setColumnType(2, Types.VARCHAR);
		rows.setMetaData(metaData);
		// count is a double, and the loop runs for each whole i up to it, so 2.5 gives two rows.
		for (int i = 1; i <= count; i++)
		{
			rows.moveToInsertRow();
			rows.updateInt(1, i);
			rows.updateString(2, "row" + i);
			rows.insertRow();
		}
		// Moves back from the insert row and then before the first row, so a reader's first next
		// lands on row 1.
		rows.moveToCurrentRow();
		rows.beforeFirst();
		return rows;
	}

	public PagedResultSet pages(double count) throws SQLException
	{
		// Pages hold two rows each.
		return new PagedResultSet(rows(count), 2);
	}
}
