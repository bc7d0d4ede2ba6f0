/*
 * Implements the home: create returns a proxy Greeter and hello answers directly, while the EJB
 * metadata and handle methods return null and both remove methods do nothing.
 */
package services;

import java.lang.reflect.Proxy;

import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;

/** An EJB home bound in JNDI by Tomcat's BeanFactory; create gives a Greeter. */
public class GreeterHomeBean implements GreeterHome
{
	public Greeter create()
	{
		// The proxy answers greet with "Hi " and its first argument, and returns null for every
		// other method.
		return (Greeter)Proxy.newProxyInstance(Greeter.class.getClassLoader(), new Class[] { Greeter.class },
			(proxy, method, args) -> method.getName().equals("greet") ? "Hi " + args[0] : null);
	}

	public String hello(String name)
	{
		return "Hello " + name;
	}

	public EJBMetaData getEJBMetaData()
	{
		return null;
	}

	public HomeHandle getHomeHandle()
	{
		return null;
	}

	public void remove(Handle handle)
	{
	}

	public void remove(Object primaryKey)
	{
	}
}
