/*
 * Holds one header's name, its must-understand flag and its value. For a header value of an
 * unreadable type, MessageDeserializer stores the UnknownTypeException itself as the data.
 */
package bririria.action.message;

/**
 * A header of an AMF packet or of an Envelope.
 */
public class MessageHeader
{
	private String name;
	private boolean mustUnderstand;
	private Object data;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean getMustUnderstand()
	{
		return mustUnderstand;
	}

	public void setMustUnderstand(boolean mustUnderstand)
	{
		this.mustUnderstand = mustUnderstand;
	}

	public Object getData()
	{
		return data;
	}

	public void setData(Object data)
	{
		this.data = data;
	}
}
