package bririria.config;

import java.util.ArrayList;
import java.util.List;

/**
 * A named object of the whitelist: the source it stands for, its type, roles and
 * authentication settings.
 */
public class ObjectConfiguration
{
	public String name;
	public String source;
	public String type;
	/**
	 * Null until the first addRole; null means no role was added.
	 */
	public List roles;
	public boolean useBasicAuthentication;
	public boolean useCustomAuthentication;
	/**
	 * Unnamed access is allowed unless turned off.
	 */
	public boolean allowUnnamedAccess = true;

	public ObjectConfiguration(String name)
	{
		this.name = name;
	}

	public void addRole(String role)
	{
		if (roles == null)
			roles = new ArrayList();
		roles.add(role);
	}
}
