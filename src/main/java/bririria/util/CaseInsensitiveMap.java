package bririria.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class extends the HashMap so that it can support case-insensitive
 * lookups and insertions.  The simplicity of this abstraction is that
 * each time a key is accessed for lookup, it is modified to lower case.
 * The data model for such a structure is simply a pair of maps.  The
 * inherited data member is the target mapping.  The secondary map is a
 * lowercase to target map, which ensure the characters are stored
 * correctly.
 */
public class CaseInsensitiveMap extends java.util.HashMap{

    /**
     * Case-insensitive key handling is enabled by default.
     */
    protected boolean lowerCaseKeys = true;
    /**
     * secondary maps each lowercase key to the first key stored for it. That first key is the one
     * kept in the inherited map.
     */
    private HashMap secondary;


    public CaseInsensitiveMap(){

        this.secondary = new HashMap();

    }


    public CaseInsensitiveMap(int size){

        super(size);
        this.secondary = new HashMap(size);

    }


    /**
     * Interpret all keys independently of case if the argument b is set to
     * true.  When enabled, keys are looked up through their lowercase form
     * while the first key stored for that form is kept as the actual key.
     */
    public void useCaseInsensitivity(boolean b){

        // Keys stored while this is off are never added to secondary, so they cannot be found
        // case-insensitively afterwards.
        this.lowerCaseKeys = b;

    }


    public boolean containsKey(Object key){

        // The lookup goes through secondary to find the stored spelling. For example, "NAME" finds
        // the entry stored as "Name".
        if( lowerCaseKeys && secondary.containsKey(toLower(key)) )
            key = secondary.get(toLower(key));

        return super.containsKey(key);

    }


    public Object get(Object key){

        if( lowerCaseKeys && secondary.containsKey(toLower(key)) )
            key = secondary.get(toLower(key));

        return super.get(key);

    }


    public Object put(Object key, Object value){

        if( lowerCaseKeys ){

            /**
             * Attempt to retrieve the actual key as it is found in the map, so
             * that differently cased keys map to the same entry.
             */
            Object actKey = secondary.get(toLower(key));
            // A later "NAME" after "Name" overwrites the value but keeps "Name" as the key.
            if( actKey != null )
                key = actKey;
            else
                secondary.put(toLower(key), key);

        }

        return super.put(key, value);

    }


    public Object remove(Object key){

        if( lowerCaseKeys && secondary.containsKey(toLower(key)) ){
            // The lowercase entry is dropped together with the real entry, so the two maps stay in
            // step.
            key = secondary.remove(toLower(key));
        }

        return super.remove(key);

    }


    public void putAll(Map t){

        // Each entry goes through put so the case mapping is kept. The inherited bulk copy would
        // skip it.
        Iterator i = t.entrySet().iterator();
        while( i.hasNext() ){
            Map.Entry e = (Map.Entry)i.next();
            put(e.getKey(), e.getValue());
        }

    }


    private Object toLower(Object o){

        Object key = o;
        if( o != null ){
            // Only String keys are case-folded. Other keys are used as they are.
            if( o instanceof String ){
                key = ((String)o).toLowerCase();
            }
        }

        return key;

    }


}//End of class
