/*
 * A remote EJB interface with one business method, greet, which the proxy made in GreeterHomeBean
 * answers.
 */
package services;

import javax.ejb.EJBObject;

public interface Greeter extends EJBObject
{
	String greet(String name);
}
