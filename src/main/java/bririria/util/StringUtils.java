package bririria.util;

import java.util.regex.Pattern;

/**
 * String helpers used by the servlet and the configuration.
 */
public class StringUtils{

    /**
     * Replaces every occurrence of <code>from</code> in the text with <code>to</code>.
     */
    public static String substitute(String text, String from, String to){

        // String.replace replaces literally, not as a regular expression.
        return text.replace(from, to);

    }


    /**
     * Tells whether the whole name matches the pattern. A <code>*</code> in the pattern matches
     * any run of characters, the empty one included; every other character matches only itself.
     * For example, "a.b.*" matches "a.b.C" and "a.b." but not "a.bC".
     */
    public static boolean findMatchWithWildcard(String name, String pattern){

        // The limit -1 keeps trailing empty pieces, so "a.*" gives ["a.", ""] and the final star
        // still adds ".*".
        String[] pieces = pattern.split("\\*", -1);
        StringBuffer regex = new StringBuffer();
        for( int i = 0; i < pieces.length; ++i ){
            if( i > 0 )
                regex.append(".*");
            // Quoting makes characters such as "." match only themselves.
            regex.append(Pattern.quote(pieces[i]));
        }
        // DOTALL lets a star cover line breaks; matches() requires the whole name to match.
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(name).matches();

    }


}//End of class
