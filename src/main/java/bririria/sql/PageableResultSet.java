package bririria.sql;

import java.sql.SQLException;
import java.util.Map;

/**
 * This interface should be implemented by
 * ResultSets or any other data holder
 * that needs to stream data in the batches
 * of initialDownloadCount.
 * 
 *
 */
public interface PageableResultSet
{
   /**
    * App Server might choose to serialize PagedResultSet
    * object in the session of another request, hence
    * the ID below so servlet will be able to lookup this
    * ResultSet and get the next spooling of data.
    */
   public static final String PAGE = "Page";
   public static final String CURSOR = "Cursor";
   String[] getColumnNames() throws SQLException;
   /**
    * Returns length records beginning at row start, for sending data in batches after the initial
    * download.
    */
   Map getRecords(int start, int length) throws SQLException;
   int getRowCount();
   /**
    * Size of the first batch sent before further pages are requested.
    */
   int getInitialDownloadCount();
   String getID();
   String getServiceName();
   void setServicename(String servicename);
}
