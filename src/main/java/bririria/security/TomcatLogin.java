package bririria.security;

/**
 * Signs a user in to the servlet container for the current request; TomcatValve stores one in
 * the request attribute "tomcat.container".
 */
public interface TomcatLogin
{
	/**
	 * Returns true when the name and password are accepted; the user is then the request's user.
	 */
	public boolean login(String username, String password);
}
