/*
 * The single marker bytes that DataOutput writes before each AMF0 value to tell the reader its
 * type.
 */
package bririria.io;

/**
 * The AMF0 type markers.
 */
public interface DataConstants
{
    public static final int NUMBER_TYPE = 0;
    public static final int BOOLEAN_TYPE = 1;
    public static final int STRING_TYPE = 2;
    public static final int OBJECT_TYPE = 3;
    public static final int NULL_TYPE = 5;
    /**
     * Followed by the two-byte number of a value already written.
     */
    public static final int REFERENCE_TYPE = 7;
    public static final int ECMA_ARRAY_TYPE = 8;
    public static final int OBJECT_END_TYPE = 9;
    public static final int STRICT_ARRAY_TYPE = 10;
    public static final int DATE_TYPE = 11;
    public static final int LONG_STRING_TYPE = 12;
    public static final int XML_TYPE = 15;
    public static final int TYPED_OBJECT_TYPE = 16;
}
