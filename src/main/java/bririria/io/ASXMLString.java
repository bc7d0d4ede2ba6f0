/*
 * Wraps XML text as a plain string that callers read and replace through accessors.
 */
package bririria.io;

public class ASXMLString
{
	/**
	 * Stored exactly as given; null and malformed XML are accepted unchecked.
	 */
	String _xmlString;

    public ASXMLString(String xmlStr)
    {
        _xmlString = xmlStr;
    }

    public void setValue(String xmlStr)
    {
        _xmlString = xmlStr;
    }

    public String getValue()
    {
        return _xmlString;
    }
}
