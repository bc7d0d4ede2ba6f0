package bririria.util;

import java.util.Properties;

/**
 * Helpers for texts that refer to property values.
 */
public class PropertiesUtil{

    /**
     * Replaces each <code>${name}</code> in the text with the value of that property. A name is
     * looked up in <code>properties</code> and then, when it is not null, in
     * <code>defaults</code>. A name found in neither, and a <code>${</code> without its closing
     * brace, stay as they are. Values are not expanded again.
     */
    public static String expandDynamicVariables(String text, Properties defaults, Properties properties){

        StringBuffer result = new StringBuffer(text.length());
        int position = 0;

        while( true ){

            int start = text.indexOf("${", position);
            if( start < 0 )
                break;

            // The closing brace is searched after the "${", so "${}" looks up the empty name.
            int end = text.indexOf('}', start + 2);
            if( end < 0 )
                break;

            String name = text.substring(start + 2, end);
            // text and properties must not be null; only defaults may be.
            String value = properties.getProperty(name);
            if( value == null && defaults != null )
                value = defaults.getProperty(name);

            result.append(text, position, start);
            if( value != null )
                result.append(value);
            else
                result.append(text, start, end + 1);

            // Scanning resumes after the brace, so "${a}${b}" expands both.
            position = end + 1;

        }

        // Copies the rest, including an unclosed "${" when the loop stopped on it.
        result.append(text.substring(position));
        return result.toString();

    }


}//End of class
