package bririria.util;

/**
 * Marker interface for types that need to be translated.
 */
public interface Translatable{
}
