package bririria.io;

import bririria.util.CaseInsensitiveMap;

import java.util.Iterator;

/**
 * The default way that untyped Objects are deserialized. The name of the class
 * is a property of the ASObject class. 
 */
public class ASObject extends CaseInsensitiveMap
{
    /** named type */
    String _namedType = null;
    
    /** ctor */
    public ASObject() {
        super();
    }

    /** ctor */
    public ASObject(String name) {
        super();
        _namedType = name;
    }
    
    public ASObject(boolean lowerCaseKeys)
    {
    	super();
    	this.lowerCaseKeys = lowerCaseKeys;
    }
    
    public ASObject(String name, boolean lowerCaseKeys)
    {
    	// Delegates to the named constructor so the type is set before the key-case flag is
    	// applied.
    	this(name);
    	this.lowerCaseKeys = lowerCaseKeys;
    }


    /** 
     * get the name of the AS type that this represents.
     */
    public String getType() {
        return _namedType;
    }

    /** 
     * set the name of the AS type that this represents. 
     */
    public void setType(String namedType) {
        _namedType = namedType;
    }
    
    //override so that recursions in graph are handled
    public int hashCode() {
    	int h = 0;
        if (!inHashCode) {
            // The flag is set per entry so a nested value that leads back to this object
            // contributes 0 instead of recursing forever.
            Iterator entries = entrySet().iterator();
            while (entries.hasNext()) {
                inHashCode = true;
                h += entries.next().hashCode();
                inHashCode = false;
            }
        }
        return h;
    }

    /**
     * Guards hashCode against re-entry through cycles in the object graph; it is per instance and
     * not thread-safe.
     */
    private boolean inHashCode = false;

 }
