package bririria.util;

/**
 * String helpers used by the servlet and the configuration.
 */
public class StringUtils{

    /**
     * Replaces every occurrence of <code>from</code> in the text with <code>to</code>.
     */
    public static String substitute(String text, String from, String to){

        return text.replace(from, to);

    }


    /**
     * Tells whether the whole name matches the pattern. A <code>*</code> in the pattern matches
     * any run of characters, the empty one included; every other character matches only itself.
     * For example, "a.b.*" matches "a.b.C" and "a.b." but not "a.bC".
     */
    public static boolean findMatchWithWildcard(String name, String pattern){

        int first = pattern.indexOf('*');
        if( first < 0 )
            return name.equals(pattern);

        int last = pattern.lastIndexOf('*');
        String head = pattern.substring(0, first);
        String tail = pattern.substring(last + 1);

        // The head and the tail must not overlap in the name.
        if( name.length() < head.length() + tail.length() )
            return false;

        if( !name.startsWith(head) || !name.endsWith(tail) )
            return false;

        /**
         * Each literal piece between two stars is taken at its first place after the previous
         * piece, and must end before the tail begins.
         */
        int position = head.length();
        int end = name.length() - tail.length();
        int start = first + 1;

        while( start <= last ){

            int star = pattern.indexOf('*', start);
            String piece = pattern.substring(start, star);

            if( piece.length() > 0 ){

                int found = name.indexOf(piece, position);
                if( found < 0 || found + piece.length() > end )
                    return false;

                position = found + piece.length();

            }

            start = star + 1;

        }

        return true;

    }


}//End of class
