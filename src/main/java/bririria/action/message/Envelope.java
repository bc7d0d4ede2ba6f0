package bririria.action.message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * The Envelope object is a MessageBody that can contain a list of MessageHeaders in addition to
 * the data associated with its MessageBody sibling.
 *
 */

public class Envelope extends MessageBody {

	/**
	 * Both fields stay null until the first addHeader call, so getHeaders returns null rather than
	 * an empty list.
	 */
	private List headers;
	private Map headersByName;


	/**
	 * Returns the number of message headers
	 *
	 * @return	int	Number of message headers.
	 */
	public int getHeaderCount() {
		if( headers != null )
			return headers.size();
		else
			return 0;
	}

	/**
	 * Returns a MessageHeader object at index.
	 *
	 * @param pos Index at which to retrieve the MessageHeader.
	 * @return	MessageHeader	MessageHeader object
	 */
	public MessageHeader getHeader(int pos) {
		// A pos at or past the header count throws IndexOutOfBoundsException; only negative values
		// return null.
		if( pos >= 0 && headers != null )
			return (MessageHeader) headers.get(pos);
		else
			return null;
	}

	/**
	 * Returns a MessageHeader object with specified name
	 *
	 * @param name name of MessageHeader to be retrieved
	 * @return	MessageHeader	MessageHeader object
	 */
	public MessageHeader getHeader(String name) {
		if( name != null && headersByName != null )
			return (MessageHeader) headersByName.get(name);
		else
			return null;
	}

	/**
	 * Returns a list of MessageHeaders objects in this Envelope.
	 *
	 * @return	List	MessageHeader List object
	 */
	public List getHeaders() {
		return headers;
	}

	/**
	 * Adds MessageHeader object to this Envelope.
	 *
	 * @param h MessageHeader to be added
	 */
	public void addHeader(MessageHeader h) {
		if( h != null ) {
			if( headers == null )
				headers = new ArrayList();
			headers.add(h);
			if( headersByName == null )
				headersByName = new HashMap();
			// A second header with the same name replaces the first in the name map, but both stay
			// in the list.
			headersByName.put(h.getName(), h);
		}
	}


}
