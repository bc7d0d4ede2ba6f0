/*
 * Turns a result set into a RecordSet-typed ASObject and hands it to DataOutput for writing. A
 * plain ResultSet is first wrapped in a PagedResultSet, while a PageableResultSet is used as it is
 * and supplies its own ID. The first records, row count, cursor, service name and column names are
 * gathered into a serverInfo map that is nested under the RecordSet. SQL failures surface as an
 * IOException that carries only the message.
 */
package bririria.io;

import bririria.sql.PageableResultSet;
import bririria.sql.PagedResultSet;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Serializes java.sql.ResultSet and bririria.sql.PageableResultSet as
 * a "RecordSet" typed bririria.io.ASObject.
 */
public class ResultSetSerializer
{
    /**
     * Largest int, used as the page size when a plain ResultSet is wrapped.
     */
    public static final int HUGE_PAGE_SIZE = Integer.MAX_VALUE;

    public static final String AS_TYPE_NAME = "RecordSet";
    public static final String TOTAL_COUNT = "totalCount";
    public static final String COLUMN_NAMES = "columnNames";
    public static final String INITIAL_DATA = "initialData";
    public static final String SERVICE_NAME = "serviceName";
    public static final String SERVER_INFO = "serverInfo";
    public static final String VERSION = "version";
    public static final String CURSOR = "cursor";
    public static final String PAGE = "page";
    public static final String ID = "id";

    public static void writeObject(final DataOutput out, final Object obj, final boolean lowerCaseKeys) throws IOException
    {
        try
        {
            // A null input writes a null marker rather than an empty RecordSet.
            if (obj == null)
            {
                out.writeNull();
                return;
            }

            HashMap serverInfo = new HashMap();

            PageableResultSet prs = null;

            if (obj instanceof PageableResultSet)
            {
                prs = (PageableResultSet)obj;
                serverInfo.put(ID, prs.getID());
            }
            else
            {
                // Any object that is not a PageableResultSet must be a ResultSet, or this cast
                // throws ClassCastException.
                final ResultSet resultSet = (ResultSet)obj;
                prs = new PagedResultSet(resultSet, HUGE_PAGE_SIZE, false);
                // A wrapped ResultSet has no server-side id, so the id entry is present but null.
                serverInfo.put(ID, null);
            }

            // Fetches records from row 1, as many as the initial download count; the returned map
            // supplies the Page and Cursor entries used below.
            final Map pageInfo = prs.getRecords(1, prs.getInitialDownloadCount());

            // Numbers are stored as Double, both the row count and the format version 1.
            serverInfo.put(TOTAL_COUNT, new Double(prs.getRowCount()));
            serverInfo.put(INITIAL_DATA, pageInfo.get("Page"));
            serverInfo.put(CURSOR, pageInfo.get("Cursor"));
            serverInfo.put(SERVICE_NAME, prs.getServiceName());
            serverInfo.put(COLUMN_NAMES, prs.getColumnNames());
            serverInfo.put(VERSION, new Double(1));

            ASObject result = new ASObject(AS_TYPE_NAME, lowerCaseKeys);
            result.put(SERVER_INFO, serverInfo);

            out.writeObject(result);
        }
        catch (SQLException e)
        {
            // Only the SQL message is kept; the SQLException is not chained as a cause.
            throw new IOException(e != null ? e.getMessage() : "SQLException");
        }
    }
}
