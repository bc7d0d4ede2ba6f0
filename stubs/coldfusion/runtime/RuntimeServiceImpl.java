// Stand-in for ColdFusion's runtime service (coldfusion.runtime.RuntimeServiceImpl).
// The allowed EJB lookup names come from the system property bririria.ejb.lookup.names
// (comma separated); none are allowed when it is not set.
package coldfusion.runtime;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's runtime settings that the gateway reads.
 */
public class RuntimeServiceImpl
{
	/**
	 * Returns the EJB lookup names listed in the system property bririria.ejb.lookup.names.
	 */
	public List<String> getAllowedEJBLookupNames()
	{
		List<String> names = new ArrayList<String>();
		String value = System.getProperty("bririria.ejb.lookup.names");
		if (value != null)
		{
			String[] parts = value.split(",");
			for (int i = 0; i < parts.length; i++)
			{
				String name = parts[i].trim();
				if (name.length() > 0)
				{
					names.add(name);
				}
			}
		}
		return names;
	}
}
