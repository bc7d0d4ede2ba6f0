package bririria.action.message;

import bririria.GatewayConstants;

import java.io.Serializable;
import java.util.List;

/**
 *
 * The MessageBody is a concrete class that represents the information sent to
 * and from a Flash Remoting client.  The body contains a pointer to a remote
 * operation, along with data to be used (or returned) in the operation.
 * <p>
 * If the operation returns data and a response is expected, the the
 * flash remoting client would expect its <em>onResult()</em> to be
 * called with the data being returned.  Conversely, when
 * errors occur in the remote side, the flash remoting client would have
 * its <em>onStatus()</em> invoked instead.
 *
 */

public class MessageBody implements Serializable, GatewayConstants {

	/**
	 * Stores the location of the remote operation that should be invoked.
	 */
	private String targetURI;

	/**
	 * When a response is expected, the responseID links the operation to the
	 * data being returned.
	 */
	private String responseURI;

	/**
	 * User defined data stored in the MessageBody.
	 */
	protected Object data;

	/**
	 * The name of the adapter
	 */
	public String adapterName;

	/**
	 * The name of the RemoteService
	 */
	public String serviceName;

	/**
	 * The name of the service function
	 */
	public String functionName;

	/**
	 * The parameters for service function
	 */
	public List parameters;

	/**
	 * The roles for service
	 */
	public List roles;

	/**
	 * The service type
	 */
	public String serviceType;

	/**
	 * Set to true if the service has basic authentication enabled
	 */
	public boolean useBasicAuthentication;

	/**
	 * Set to true if the service has custom authentication enabled
	 */
	public boolean useCustomAuthentication;



	/**
	 * Creates a new empty MessageBody.
	 */
	public MessageBody() {}

	/**
	 * Creates a new MessageBody
	 */
	public MessageBody(String targetURI, String responseURI, Object data) {
		this.targetURI = targetURI;
		this.responseURI = responseURI;
		this.data = data;
	}

	/**
	 * Returns the targetURI.
	 *
	 * @return String the targetURI
	 */
	public String getTargetURI() {
		return targetURI;
	}

	/**
	 * Sets the targetURI.
	 *
	 * @param targetURI The targetURI to set
	 */
	public void setTargetURI(String targetURI) {
		this.targetURI = targetURI;
	}

	/**
	 * This is a convenience method that sets the reply method of the
	 * this MessageBody.
	 */
	public void setReplyMethod(String methodName) {
        // Only one trailing reply segment is stripped. For example "/1/onResult" becomes "/1"
        // here.
        if ((targetURI.endsWith("/onStatus")) || (targetURI.endsWith("/onResult"))) {
          targetURI = targetURI.substring(0, targetURI.lastIndexOf("/"));
        }
		// methodName is appended as given, so it needs its own leading "/". For example "/1" plus
		// "/onStatus" gives "/1/onStatus". A null targetURI throws NullPointerException.
		targetURI = targetURI + methodName;
	}

	/**
	 * Returns the reply method, the part of the targetURI after the last "/"
	 *
	 * @return String the reply method
	 */
	public String getReplyMethod() {
		// For example "/1/onResult" gives "onResult". With no "/", lastIndexOf returns -1, so the
		// whole URI is returned.
		return targetURI.substring(targetURI.lastIndexOf("/") + 1, targetURI.length());
	}

	/**
	 * Returns the responseURI.
	 *
	 * @return String the responseURI
	 */
	public String getResponseURI() {
		return responseURI;
	}

	/**
	 * Sets the responseURI
	 *
	 * @param responseURI The responseURI to set
	 */
	public void setResponseURI(String responseURI) {
		this.responseURI = responseURI;
	}

	/**
	 * Gets the data portion of the MessageBody.
	 *
	 * @return Object the user defined data of the MessageBody
	 */
	public Object getData() {
		return data;
	}

	/**
	 * Sets the data portion of the MessageBody
	 *
	 * @param data The object to set
	 */
	public void setData(Object data) {
		this.data = data;
	}

}
