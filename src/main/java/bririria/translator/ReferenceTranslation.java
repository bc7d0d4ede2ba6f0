package bririria.translator;

/**
 * This class provides a mapping for object references that have
 * already been translated.  In a sense, it provides substance
 * for the AMF reference syntax of ActionScript.
 */
public class ReferenceTranslation{

    /**
     * keys and values are parallel arrays: the value for keys[i] is values[i]. Both always have
     * the same length.
     */
    private Object[] keys;
    private Object[] values;
    private int index;

    public ReferenceTranslation(int initialCount){

        // A zero or negative count falls back to 10 slots, so the arrays are never empty.
        if( initialCount <= 0 )
            initialCount = 10;

        keys = new Object[initialCount];
        values = new Object[initialCount];
    
    }


    public synchronized void put(Object key, Object value){

        if( key != null ){

            // index is raised before the write, so it always names the last filled slot.
            ++index;
            ensureCapacity();

            keys[index] = key;
            values[index] = value;

        }

    }


    public synchronized Object get(Object key){

        // Keys are matched by identity, not equals(), so equal but distinct objects stay separate
        // entries.
        for( int i = 0; i <= index; ++i ){
            if( keys[i] == key ){
                return values[i];
            }
        }

        return null;

    }


    private synchronized void ensureCapacity(){

        // The arrays double once index reaches their length. For example, 255 slots grow to 510
        // when index becomes 255.
        if( index >= keys.length || index >= values.length ){

            Object[] temp = new Object[2 * keys.length];
            System.arraycopy(keys, 0, temp, 0, keys.length);
            keys = temp;

            temp = new Object[2 * values.length];
            System.arraycopy(values, 0, temp, 0, values.length);
            values = temp;

        }

    }


}
