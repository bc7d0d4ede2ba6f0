/*
 * Encodes Java values as AMF0. writeObject picks a marker from the value's class through a fixed
 * order of checks. It writes primitives, strings, dates and XML itself, and hands result sets,
 * throwables and other objects to helper serializers that receive this instance. Objects, maps and
 * arrays get numbers as they are written, so a repeated or cyclic value becomes a short reference,
 * and resetReferences starts that numbering again. When a debug buffer is set, each write is
 * mirrored to it.
 */
package bririria.io;

import bririria.sql.PageableResultSet;
import bririria.util.AMFTrace;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/** DataOutput converts java objects to a stream of AMF data. */
public class DataOutput implements DataConstants
{
    private DataOutputStream out;
    /**
     * Passed on to ResultSetSerializer and SerializableSerializer with each value they write.
     */
    private boolean lowerCaseKeys;
    private boolean stacktrace;
    /** "Classic" or "Flex"; both are written alike. */
    private String serialization;

    /**
     * Cached by setDebugBuffer so that each write only tests a boolean; it is true exactly when
     * debugBuffer is not null.
     */
    private boolean isDebug;
    private AMFTrace debugBuffer;

    /**
     * Objects, typed objects, ECMA arrays and strict arrays already written, by identity, with
     * their reference numbers: the order in which DataInput remembers them.
     */
    private IdentityHashMap references = new IdentityHashMap();
    /** The object whose fields SerializableSerializer is about to write as an ASObject. */
    private Object serializing;

    public DataOutput(boolean lowerCaseKeys, String serialization, boolean stacktrace)
    {
        this.lowerCaseKeys = lowerCaseKeys;
        this.serialization = serialization;
        this.stacktrace = stacktrace;
    }

    public void setDebugBuffer(AMFTrace debugBuffer)
    {
        this.debugBuffer = debugBuffer;
        isDebug = debugBuffer != null;
    }

    /**
     * Must be set before any write, because every marker and value goes to this stream. Replacing
     * it does not clear the remembered references.
     */
    public void setOutputStream(DataOutputStream out)
    {
        this.out = out;
    }

    /**
     * After this call the next remembered object gets number 0, and values written earlier are no
     * longer sent as references.
     */
    public void resetReferences()
    {
        references.clear();
    }

    public void writeObject(Object value) throws IOException
    {
        // Null is tested first because the later checks call methods on the value. writeReference
        // then turns a value that is already remembered into a reference before its type is looked
        // at. In this class only objects, maps, arrays and the objects handed to
        // SerializableSerializer are remembered, so Booleans, numbers and strings are always
        // written in full.
        if (value == null)
            writeNull();
        else if (writeReference(value))
            return;
        else if (value instanceof Boolean)
        {
            out.writeByte(BOOLEAN_TYPE);
            out.writeBoolean(((Boolean)value).booleanValue());
            if (isDebug)
                debugBuffer.write(value);
        }
        else if (value instanceof Number)
        {
            out.writeByte(NUMBER_TYPE);
            // Every Number becomes an 8-byte double, so a Long of 2^53 + 1 arrives as 2^53.
            out.writeDouble(((Number)value).doubleValue());
            if (isDebug)
                debugBuffer.write(value);
        }
        else if (value instanceof String || value instanceof Character)
            writeString(value.toString());
        else if (value instanceof char[])
            writeString(new String((char[])value));
        else if (value instanceof Date)
        {
            out.writeByte(DATE_TYPE);
            // getTime gives milliseconds since the epoch, and they are written as a double.
            out.writeDouble(((Date)value).getTime());
            // time zone offset, which DataInput reads but does not apply
            out.writeShort(0);
            if (isDebug)
                debugBuffer.write(value.toString());
        }
        else if (value instanceof Document)
            writeXML(toXMLString((Document)value));
        else if (value instanceof ASXMLString)
            writeXML(((ASXMLString)value).getValue());
        else if (value instanceof ASObject)
            writeASObject((ASObject)value);
        else if (value instanceof ResultSet || value instanceof PageableResultSet)
            ResultSetSerializer.writeObject(this, value, lowerCaseKeys);
        else if (value instanceof Map)
            writeECMAArray((Map)value);
        else if (value instanceof Collection)
            writeArray(((Collection)value).toArray(), value);
        else if (value.getClass().isArray())
        {
            // Reached only for arrays other than char[], which was already written as one string.
            // Array.get boxes primitive elements, so new int[]{1, 2} is written as a strict array
            // of the numbers 1.0 and 2.0.
            Object[] elements = new Object[Array.getLength(value)];
            for (int i = 0; i < elements.length; i++)
                elements[i] = Array.get(value, i);
            // The original array is remembered, not the copy, so meeting the same array again
            // writes a reference.
            writeArray(elements, value);
        }
        else if (value instanceof Throwable)
            ThrowableSerializer.writeObject(this, value, stacktrace);
        else
        {
            // The first writeASObject after this point takes the object and gives it the same
            // number as the ASObject written for it, so meeting the object again writes a
            // reference.
            serializing = value;
            SerializableSerializer.writeObject(this, value, lowerCaseKeys);
        }
    }

    public void writeNull() throws IOException
    {
        out.writeByte(NULL_TYPE);
        if (isDebug)
            debugBuffer.writeNull();
    }

    /**
     * Writes a typed object when the ASObject has a type, an anonymous object otherwise.
     */
    public void writeASObject(ASObject value) throws IOException
    {
        // Checked here as well as in writeObject, because this method is public and can be called
        // without going through writeObject.
        if (writeReference(value))
            return;
        // Remembered before its properties are written, so a property that points back to this
        // object is written as a reference and does not recurse without end.
        int index = remember(value);
        if (serializing != null)
        {
            references.put(serializing, new Integer(index));
            serializing = null;
        }

        String type = value.getType();
        // A type name gives marker 16 followed by the name as a writeUTF string. Without one, only
        // marker 3 is written. The properties follow in both cases.
        if (type != null)
        {
            out.writeByte(TYPED_OBJECT_TYPE);
            out.writeUTF(type);
        }
        else
            out.writeByte(OBJECT_TYPE);
        if (isDebug)
            debugBuffer.startObject(type, index);
        // The ASObject is passed where a Map is expected, so its entries are written as its
        // properties, in the map's iteration order.
        writeProperties(value);
        if (isDebug)
            debugBuffer.endObject();
    }

    private void writeECMAArray(Map value) throws IOException
    {
        // There is no reference check here because writeObject has already made one. The map is
        // remembered before its entries, so a cycle back to it becomes a reference.
        int index = remember(value);
        out.writeByte(ECMA_ARRAY_TYPE);
        // The count is the map's size at this moment. The entries still end with the empty name
        // and the end marker.
        out.writeInt(value.size());
        if (isDebug)
            debugBuffer.startECMAArray(index);
        writeProperties(value);
        if (isDebug)
            debugBuffer.endArray();
    }

    private void writeProperties(Map value) throws IOException
    {
        // Properties go out in the map's iteration order, so a HashMap gives no fixed order.
        Iterator entries = value.entrySet().iterator();
        while (entries.hasNext())
        {
            Map.Entry entry = (Map.Entry)entries.next();
            // A key of any type becomes a name through String.valueOf, so the key 3 is written as
            // "3" and a null key as "null".
            String name = String.valueOf(entry.getKey());
            // writeUTF adds a two-byte length and throws UTFDataFormatException for a name of more
            // than 65535 encoded bytes.
            out.writeUTF(name);
            if (isDebug)
                debugBuffer.namedElement(name);
            writeObject(entry.getValue());
        }
        // An empty name followed by marker 9 closes the property list, both for objects and for
        // ECMA arrays.
        out.writeUTF("");
        out.writeByte(OBJECT_END_TYPE);
    }

    private void writeArray(Object[] elements, Object value) throws IOException
    {
        // value is the collection or array as the caller holds it, not the elements copy, so
        // identity matches when the same collection is met again.
        int index = remember(value);
        out.writeByte(STRICT_ARRAY_TYPE);
        // A strict array carries its length as a four-byte count and has no end marker.
        out.writeInt(elements.length);
        if (isDebug)
            debugBuffer.startArray(index);
        for (int i = 0; i < elements.length; i++)
        {
            if (isDebug)
                debugBuffer.arrayElement(i);
            writeObject(elements[i]);
        }
        if (isDebug)
            debugBuffer.endArray();
    }

    private boolean writeReference(Object value) throws IOException
    {
        // The lookup is by identity, so two equal but distinct maps are both written in full.
        Integer index = (Integer)references.get(value);
        if (index == null)
            return false;
        // Marker 7 and the remembered number, in two bytes, take the place of the whole value.
        out.writeByte(REFERENCE_TYPE);
        out.writeShort(index.intValue());
        if (isDebug)
            debugBuffer.writeRef(index.intValue());
        return true;
    }

    private int remember(Object value)
    {
        // The number is the map's size before the put, so the first value remembered after a reset
        // gets 0.
        int index = references.size();
        references.put(value, new Integer(index));
        return index;
    }

    /**
     * A string of more than 65535 UTF-8 bytes is written as a long string.
     */
    private void writeString(String value) throws IOException
    {
        // Encoded once up front so that the exact byte count can choose between the two-byte and
        // the four-byte length form.
        byte[] bytes = toUTF(value);
        // 65535 is the most a two-byte length can hold. 30000 copies of 'é' encode to 60000 bytes
        // and stay a short string; 22000 copies of '€' encode to 66000 bytes and become a long
        // string.
        if (bytes.length > 65535)
        {
            out.writeByte(LONG_STRING_TYPE);
            out.writeInt(bytes.length);
        }
        else
        {
            out.writeByte(STRING_TYPE);
            out.writeShort(bytes.length);
        }
        out.write(bytes);
        if (isDebug)
            debugBuffer.writeString(value);
    }

    private void writeXML(String xml) throws IOException
    {
        // XML always uses a four-byte length, whatever its size.
        byte[] bytes = toUTF(xml);
        out.writeByte(XML_TYPE);
        out.writeInt(bytes.length);
        out.write(bytes);
        if (isDebug)
            debugBuffer.write(xml);
    }

    private static String toXMLString(Document document) throws IOException
    {
        try
        {
            StringWriter xml = new StringWriter();
            // A default Transformer copies the DOM unchanged into the StringWriter, which gives
            // the document's XML text.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(xml));
            return xml.toString();
        }
        catch (Exception e)
        {
            // Any transformer failure comes out as an IOException that carries only the failure's
            // message.
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Encodes in the modified UTF-8 of DataOutputStream.writeUTF, without its length limit.
     */
    private static byte[] toUTF(String value)
    {
        // A first pass counts the bytes so that the array can be allocated at its exact size
        // before the second pass fills it.
        int length = 0;
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            // The character 0 falls outside the one-byte range and takes two bytes, as in modified
            // UTF-8.
            length += (c >= 0x0001 && c <= 0x007F) ? 1 : (c > 0x07FF ? 3 : 2);
        }
        byte[] bytes = new byte[length];
        int count = 0;
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if (c >= 0x0001 && c <= 0x007F)
                bytes[count++] = (byte)c;
            else if (c > 0x07FF)
            {
                // Three bytes cover 0x0800 and above: '€' (0x20AC) gives E2 82 AC. Each half of a
                // surrogate pair is encoded on its own, so a character outside the Basic
                // Multilingual Plane takes six bytes.
                bytes[count++] = (byte)(0xE0 | ((c >> 12) & 0x0F));
                bytes[count++] = (byte)(0x80 | ((c >> 6) & 0x3F));
                bytes[count++] = (byte)(0x80 | (c & 0x3F));
            }
            else
            {
                // Two bytes cover 0x0080 to 0x07FF, and the character 0 as well: 'é' (0xE9) gives
                // C3 A9, and 0 gives C0 80.
                bytes[count++] = (byte)(0xC0 | ((c >> 6) & 0x1F));
                bytes[count++] = (byte)(0x80 | (c & 0x3F));
            }
        }
        return bytes;
    }
}
