/*
 * Holds a decoded AMF packet as lists that keep insertion order. MessageDeserializer sets the
 * version and then adds each header and body as it reads them, so index 0 is the first one in the
 * stream.
 */
package bririria.action.message;

import java.util.ArrayList;

/**
 * An AMF packet: its version, headers and bodies.
 */
public class ActionMessage
{
	private int version;
	private ArrayList headers = new ArrayList();
	private ArrayList bodies = new ArrayList();

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}

	/**
	 * Returns the live list, so changes made through it change the message.
	 */
	public ArrayList getHeaders()
	{
		return headers;
	}

	public int getHeaderCount()
	{
		return headers.size();
	}

	public MessageHeader getHeader(int index)
	{
		return (MessageHeader)headers.get(index);
	}

	public void addHeader(MessageHeader header)
	{
		headers.add(header);
	}

	public int getBodyCount()
	{
		return bodies.size();
	}

	public MessageBody getBody(int index)
	{
		return (MessageBody)bodies.get(index);
	}

	public void setBody(int index, MessageBody body)
	{
		bodies.set(index, body);
	}

	public void addBody(MessageBody body)
	{
		bodies.add(body);
	}

	public void insertBody(int index, MessageBody body)
	{
		// Shifts the body at index, and every body after it, up by one, which changes which body a
		// given message number points at.
		bodies.add(index, body);
	}
}
