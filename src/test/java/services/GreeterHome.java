/*
 * An EJB home interface whose create returns a Greeter and whose hello answers directly.
 */
package services;

import javax.ejb.EJBHome;

public interface GreeterHome extends EJBHome
{
	Greeter create();

	String hello(String name);
}
