package bririria.sql;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A PageableResultSet over a java.sql.ResultSet. The column names and rows are read when it is
 * made, so the service may close its result set once it returns; pages are asked for in later
 * requests.
 */
public class PagedResultSet implements PageableResultSet
{
    private String[] columnNames;
    /**
     * Each row is a List of column values in column order.
     */
    private List rows = new ArrayList();
    private int pageSize;
    private String id;
    private String serviceName = "PageableResultSet";

    public PagedResultSet(ResultSet resultSet, int pageSize) throws SQLException
    {
        this(resultSet, pageSize, true);
    }

    /**
     * @param hasID whether the set gets an id, under which later pages are asked for
     */
    public PagedResultSet(ResultSet resultSet, int pageSize, boolean hasID) throws SQLException
    {
        this.pageSize = pageSize;
        ResultSetMetaData metaData = resultSet.getMetaData();
        // JDBC columns count from 1, hence i + 1. The label is the alias given with AS, if any.
        columnNames = new String[metaData.getColumnCount()];
        for (int i = 0; i < columnNames.length; i++)
            columnNames[i] = metaData.getColumnLabel(i + 1);
        // Every row is read into memory now, and the result set is left after its last row.
        while (resultSet.next())
        {
            List row = new ArrayList(columnNames.length);
            for (int i = 0; i < columnNames.length; i++)
                row.add(resultSet.getObject(i + 1));
            rows.add(row);
        }
        // Without an id, getID returns null.
        if (hasID)
            id = UUID.randomUUID().toString();
    }

    public String[] getColumnNames()
    {
        return columnNames;
    }

    /**
     * Rows count from 1: getRecords(3, 2) gives rows 3 and 4.
     */
    public Map getRecords(int start, int length)
    {
        // Out-of-range values are clamped. With 10 rows, getRecords(9, 5) gives rows 9 and 10,
        // getRecords(20, 5) gives an empty page, and a start of 0 or less begins at row 1.
        int from = Math.min(Math.max(start - 1, 0), rows.size());
        int to = from + Math.min(Math.max(length, 0), rows.size() - from);
        Map page = new HashMap();
        // A copy, so the page does not share the stored row list.
        page.put(PAGE, new ArrayList(rows.subList(from, to)));
        // The cursor is start as given, not as clamped.
        page.put(CURSOR, new Integer(start));
        return page;
    }

    public int getRowCount()
    {
        return rows.size();
    }

    public int getInitialDownloadCount()
    {
        // A pageSize of 25 with 10 rows gives 10.
        return Math.min(pageSize, rows.size());
    }

    public String getID()
    {
        return id;
    }

    public String getServiceName()
    {
        return serviceName;
    }

    public void setServicename(String servicename)
    {
        serviceName = servicename;
    }
}
