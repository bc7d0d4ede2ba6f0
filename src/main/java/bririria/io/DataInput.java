package bririria.io;

import bririria.Gateway;
import bririria.util.AMFTrace;
import bririria.util.CaseInsensitiveMap;
import bririria.util.RB;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UTFDataFormatException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** DataInput converts a stream of AMF data to java objects. */
public class DataInput implements DataConstants
{
    private DataInputStream in = null;
    private Gateway gateway;

    /** ctor */
    public DataInput(Gateway gateway)
    {
        this.gateway = gateway;
    }
    
    /** is a debug trace active? */
    private boolean isDebug;    
    
    /** in debugging, all of the data deserialized is archived in this buffer */
    public AMFTrace debugBuffer;

    /** we need to remember sub-objects for reference support */
    private final static int INITIAL_OBJECT_COUNT = 256;
    private Object[] _deserializedObjects = null;
    private int _deserializedObjectCount = 0;
    
    /** 
     * remember everything that happens so that it can be traced to 
     * Flash debugger 
     */
    public void setDebugBuffer(AMFTrace debugBuffer) {
        this.debugBuffer = debugBuffer;
        isDebug = (debugBuffer != null);
    }
    
    /** 
     * Reads an object varying the deserialization algorithm depending on the
     * object type marker. 
     * @return The deserialized object.
     * @throws IOException An I/O error occurred.
     * @throws UnknownTypeException Wrong object type encoded.
     */
    public Object readObject() throws IOException, UnknownTypeException
    {
        int type = in.readByte();
        return readObjectValue(type);
    }

    /** 
     * Reads an object varying the deserialization algorithm depending on the
     * object type marker.
     * @return The deserialized object.
     * @throws IOException An I/O error occurred.
     * @throws UnknownTypeException Wrong object type encoded.
     */
    private Object readObjectValue(int type)
    throws IOException, UnknownTypeException
    {
        Object value = null;

        switch (type)
        {
            case BOOLEAN_TYPE: // boolean
                value = new Boolean(in.readBoolean());
                if (isDebug)
                    debugBuffer.write(value);
            break;
            
            case NUMBER_TYPE: // number
                value = new Double(in.readDouble());
                if (isDebug)
                    debugBuffer.write(value);
            break;
            
            case STRING_TYPE: // string
                value = in.readUTF();
                if (isDebug)
                    debugBuffer.writeString((String)value);
            break;
            
            case LONG_STRING_TYPE: // long string
                value = readLongUTF();
                if (isDebug) {
                    debugBuffer.writeString((String)value);
                }
            break;

            case OBJECT_TYPE: // object
                // An untyped object keeps a null type.
                value = readASObject(null);
            break;
            
            case TYPED_OBJECT_TYPE: // typed object
            {
                String typevalue = in.readUTF();
                // The type name is applied after the properties are read, so properties cannot
                // change it.
                ASObject mapValue = readASObject(typevalue);
                value = mapValue;
                if (mapValue != null)
                    mapValue.setType(typevalue);
            }
            break;

            case NULL_TYPE: // null
                if (isDebug)
                    debugBuffer.writeNull();
            break;

            case 6: // undefined
                if (isDebug)
                    debugBuffer.writeUndefined();
            break;
            
            case DATE_TYPE: // date
                value = readDateValue();
                if (isDebug)
                    debugBuffer.write(value.toString());
            break;
            
            case XML_TYPE: // xml
            {       
                value = readDocumentValue();
                if (isDebug)
                    debugBuffer.write(value);
            }
            break;

            case ECMA_ARRAY_TYPE: // ECMA array
                value = readECMAArrayValue();
            break;

            case STRICT_ARRAY_TYPE: // strict array
                value = readArrayValue();
            break;

            case REFERENCE_TYPE: // reference
            {
                // Reference indexes are read as unsigned 16-bit, so only the first 65536
                // remembered objects can be referenced.
                int refNum = in.readUnsignedShort();
		        if (isDebug)
		            debugBuffer.writeRef(refNum);
                
                // Indexes the remembered table directly; an index at or past the table length
                // throws, and one past the current count but inside it yields null.
                value = _deserializedObjects[refNum];
            }
            break;
                
            case 13: // unsupported
                if (isDebug)
                    debugBuffer.write("UNSUPPORTED");
                throw new UnknownTypeException(RB.getString(getClass(), "DataInput.unsupported"));

            case OBJECT_END_TYPE: // object end
                if (isDebug)
                    debugBuffer.write("UNEXPECTED OBJECT END");
                throw new UnknownTypeException(RB.getString(getClass(), "DataInput.unexpected"));
            
            case 14: // recordset
                if (isDebug)
                    debugBuffer.write("UNEXPECTED RECORDSET");
                throw new UnknownTypeException(RB.getString(getClass(), "DataInput.recordsets"));

            default:
                if (isDebug)
                    debugBuffer.write("UNKNOWN TYPE");
                throw new UnknownTypeException(RB.getString(getClass(), "DataInput.unknownType", "(" + type + ")"));
        }

        return value;
    }

    /** 
     * Sets the stream to read from, wrapped in a <tt>DataInputStream</tt>.
     * @param in The stream to use.
     */
    public void setInputStream(InputStream in){
        this.in = new DataInputStream(in);
        
        // when ever we have a new in stream reset references
        resetReferences();
    }

    public void resetReferences() {
        if (_deserializedObjects != null) {
            // Only slots in use are cleared, releasing references while reusing the grown table.
            for (int i = 0; i < _deserializedObjectCount; i++) {
                _deserializedObjects[i] = null;
            }
        } else {
            // The table starts at 63 slots and doubles in rememberObject as needed: 63, 126, 252.
            _deserializedObjects = new Object[63];
        }
        _deserializedObjectCount = 0;
    }


    /** 
     * Reads a Date object. 
     * @return The <tt>Date</tt> read.
     * @throws IOException An I/O error occurred.
     */
    private Date readDateValue() throws IOException
    {
        // The first 8 bytes are the milliseconds, encoded as a double.
        long time = (long)in.readDouble();
                    
        // The last two bytes are a timezone offset in minutes;
        // it is read but not applied to the date.
        in.readShort();

        // Create and fill the date.
        return new Date(time);
    }

    private ArrayList readArrayValue() throws IOException, UnknownTypeException
    {
        // Collection length.
        int size = in.readInt();
        // A negative length is rejected; zero gives an empty list that is still remembered.
        if (size < 0)
            throw new IOException("Invalid array length: " + size);

        // Construct the collection; it grows as elements are actually read.
        ArrayList list = new ArrayList(Math.min(size, INITIAL_OBJECT_COUNT));

        // The array is remembered before its elements are read so an element can reference its own
        // container.
        rememberObject(list);

        if (isDebug)
            debugBuffer.startArray(_deserializedObjectCount-1);
        
        int type;
        // Fill the collection with values.
        for (int i=0; i<size; i++)
        {
            type = in.readByte();
            if (isDebug)
                debugBuffer.arrayElement(i);
            list.add(readObjectValue(type));
        }
        
        if (isDebug)
            debugBuffer.endArray();        
        
        return list;
    }

    private Map readECMAArrayValue() throws IOException, UnknownTypeException
    {
        int size = in.readInt();
        CaseInsensitiveMap map;
        
        // A zero or negative count is treated only as a sizing hint; the entries are read until
        // the end marker regardless.
        if (size <= 0)
            map = new CaseInsensitiveMap();
        else
            map = new CaseInsensitiveMap(Math.min(size, INITIAL_OBJECT_COUNT));

        // Remembered before reading entries so nested values can refer back to this map.
        rememberObject(map);

        if (isDebug)
            debugBuffer.startECMAArray(_deserializedObjectCount-1);

        int type;
        // Each key is read before its type byte; the end marker is preceded by an empty-key name,
        // consumed here or at the loop's end.
        String name = in.readUTF();
         
        // 9 marks the object end
        while ((type = in.readByte()) != OBJECT_END_TYPE)
        {
            if (type != OBJECT_END_TYPE)
            {
                if (isDebug)
                    debugBuffer.namedElement(name);            

                Object value = readObjectValue(type);
                map.put(name, value);
            }
            name = in.readUTF();
        }
        
        if (isDebug)
            debugBuffer.endArray();        
        
        return map;
    }


    /** 
     * Reads the name/value pairs of an object. 
     * @return The <tt>ASObject</tt> read.
     * @throws IOException An I/O error occurred.
     */
    private ASObject readASObject(String typeName)
    throws IOException, UnknownTypeException
    {
        // Construct the object.
        ASObject object = new ASObject(gateway.getConfig().forceLowerCaseObjectKeys());

        // Registered before its properties are read so self references resolve to this same
        // instance.
        rememberObject(object);

        if (isDebug)
            debugBuffer.startObject(typeName, _deserializedObjectCount-1);
        
        int type;
        
        // Fill the object with name/value pairs.
        String name = in.readUTF();
         
        // 9 marks the object end
        while ((type = in.readByte()) != OBJECT_END_TYPE)
        {
            if (isDebug)
                debugBuffer.namedElement(name);            

            object.put(name, readObjectValue(type));
            name = in.readUTF();
        }
        
        
        if (isDebug)
            debugBuffer.endObject();
        
        return object;
    }

    /** 
     * Reads an XML Document. 
     * @return The <tt>Document</tt> read.
     * @throws IOException An I/O error occurred.
     */
    private Object readDocumentValue() 
        throws IOException, UnknownTypeException
    {
        try {
            // read the xml data
            String rawXML = readLongUTF();
            
            if (isDebug)
                debugBuffer.write(rawXML);
                        
            // Create a xml document builder
            StringReader strReader = new StringReader(rawXML);
            InputSource inputSource = new InputSource(strReader);
            DocumentBuilderFactory bdFac = DocumentBuilderFactory.newInstance();
            bdFac.setNamespaceAware(false);
            bdFac.setValidating(false);
            bdFac.setXIncludeAware(false);
            // Refusing DOCTYPE declarations stops external entity and entity expansion processing
            // in the parsed XML.
            bdFac.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            
            DocumentBuilder bd = bdFac.newDocumentBuilder();            

            // Create the dom.
            Object value = bd.parse(inputSource);

            try {
                // if CF then convert DOM into XMLNodeList
                String serverPlatform = gateway.getServerPlatform();
                
                // Any failure here, including a null platform, is ignored and the plain Document
                // is returned.
                if ( serverPlatform.equals("ColdFusion") || 
                     serverPlatform.equals("ColdFusion on J2EE"))
                    value = cfDoc2XmlNodeList((Document)value);
            }
            catch(Exception ignore) {
            }
            return value;
            
        } catch ( ParserConfigurationException pe ) {
			throw new UnknownTypeException( pe.getMessage() );
        } catch ( SAXException se ) {
			throw new UnknownTypeException( se.getMessage() );
        }    
	}
    
    private Object cfDoc2XmlNodeList(Document obj)
    {
        Object nl = null;
        try {
                // trying to create CF specific class here if running on CF.
                Class c  = Class.forName("coldfusion.xml.XmlNodeList");
                Constructor con = c.getConstructor(new Class[] {Document.class, boolean.class});
                nl = con.newInstance(new Object[] {obj, Boolean.TRUE});
        } 
        catch(Exception ex){
            return obj;
        }
        if (nl == null)
            nl = obj;
        return nl;
    }
    
	private void rememberObject(Object obj) {
        // Doubles capacity when full, e.g. 63 grows to 126 on the 64th object.
        if (_deserializedObjectCount >= _deserializedObjects.length) {
            Object[] temp = new Object[_deserializedObjects.length*2];
            System.arraycopy(_deserializedObjects, 0, temp, 0, _deserializedObjects.length);
            _deserializedObjects = temp;
        }
        _deserializedObjects[_deserializedObjectCount++] = obj;
    }

    private String readLongUTF() throws IOException {
    	  // A four-byte length allows strings longer than the 65535-byte limit of readUTF.
    	  int utflen = in.readInt();
    	  if (utflen < 0)
    	    throw new UTFDataFormatException();
    	  // Reads exactly utflen bytes, failing with EOFException if the stream ends first.
    	  byte bytearr[] = readBytes(utflen);
    	  StringBuffer str = new StringBuffer(utflen);
    	  int c, char2, char3;
    	  int count = 0;

    	  while (count < utflen) {
    	    // The high nibble selects the modified-UTF-8 sequence length: 0-7 one byte, 12-13 two,
    	    // 14 three.
    	    c = (int) bytearr[count] & 0xff;
    	    switch (c >> 4) {
    	    case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
    	        /* 0xxxxxxx*/
    	      count++;
    	      str.append((char) c);
    	      break;
    	    case 12: case 13:
    	      /* 110x xxxx   10xx xxxx*/
    	      count += 2;
    	      // Checked after advancing so a sequence truncated at the end of the buffer is
    	      // rejected rather than indexed past.
    	      if (count > utflen)
    	        throw new UTFDataFormatException();
    	      char2 = (int) bytearr[count-1];
    	      if ((char2 & 0xC0) != 0x80)
    	        throw new UTFDataFormatException();
    	      // Example: bytes C3 A9 give ((0x03)<<6)|0x29 = 0xE9.
    	      str.append((char)(((c & 0x1F) << 6) | (char2 & 0x3F)));
    	      break;
    	    case 14:
    	      /* 1110 xxxx  10xx xxxx  10xx xxxx */
    	      count += 3;
    	      if (count > utflen)
    	        throw new UTFDataFormatException();
    	      char2 = (int) bytearr[count-2];
    	      char3 = (int) bytearr[count-1];
    	      if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
    	        throw new UTFDataFormatException();
    	      str.append((char)(((c & 0x0F) << 12) |
    	                            ((char2 & 0x3F) << 6) |
    	                            ((char3 & 0x3F) << 0)));
    	      break;
    	    default:
    	      /* 10xx xxxx,  1111 xxxx */
    	      throw new UTFDataFormatException();
    	    }
    	  }
    	  // The number of chars produced may be less than utflen
    	  return new String(str);
    	}

    private byte[] readBytes(int length) throws IOException {
        // Reading in chunks of at most 8192 bytes means memory grows with data actually received,
        // not with the declared length.
        int chunk = Math.min(length, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
        byte[] buf = new byte[chunk];
        int remaining = length;
        while (remaining > 0) {
            // read may return fewer bytes than asked, so the loop continues until the count is
            // met.
            int n = in.read(buf, 0, Math.min(remaining, buf.length));
            if (n < 0)
                throw new EOFException();
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }
}
