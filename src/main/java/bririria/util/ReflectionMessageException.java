package bririria.util;

import java.lang.reflect.Field;
import java.util.Properties;

/**
 * This class provides a base for exceptions to construct their
 * message dynamically using reflection.
 *
 * The public fields are retrieved from the actual exception and then
 * stored as an internal property set.  This is used to expand the
 * property values during the message contruction, which are done using
 * PropertiesUtil.expandDynamicVariables.
 *
 * The exceptions are defined using a resource bundle.  The resource bundle
 * itself is derived from the namespace of the exception class minus the
 * package.  However, if the class has inner classes, the $ found in the
 * class name is replaced in favor of a .
 */
public class ReflectionMessageException extends Exception{

    /**
     * This method retrieves the mapped resource bundle key
     * &quot;message&quot; and creates the string using any fields found
     * as part of the class type.
     */
    public String getMessage(){

        // The message comes from a resource lookup, not from a stored string.
        return getMessage(this);

    }


    /**
     * This static method allows any object to be passed to it and a
     * resource will be located using the classname without its package
     * (with dots instead of $ for inner classes) and the resulting
     * string will be constructed.
     */
    public static String getMessage(Object exception){

        String message = getMessageString(exception);
        Properties properties = getExceptionProperties(exception);

        return PropertiesUtil.expandDynamicVariables(message, null, properties);

    }


    private static String getMessageString(Object exception){

        // The resource name is the simple class name with $ turned into a dot. For example,
        // a.b.Outer$Inner becomes Outer.Inner.
        String resource = exception.getClass().getName();
        resource = resource.substring(resource.lastIndexOf('.') + 1);
        resource = resource.replace('$', '.');

        RB rb = new RB(exception, resource);
        return rb.getString("message");

    }


    private static Properties getExceptionProperties(Object exception){

        Properties properties = new Properties();
        // Only public fields, including inherited ones, become expansion variables, under their
        // field names.
        Field[] fields = exception.getClass().getFields();

        for( int i = 0; i < fields.length; ++i ){

            Field field = fields[i];
            String name = field.getName();
            String value = null;

            try{

                Object o = field.get(exception);
                // A Throwable field contributes its message. A null field or message contributes
                // the text "null".
                if( o instanceof Throwable )
                    value = String.valueOf(((Throwable)o).getMessage());
                else if( o != null )
                    value = o.toString();
                else
                    value = "null";

            }catch(IllegalAccessException e){

                /**
                 * Rethrow as an error that keeps the original exception as its root cause.
                 */
                throw new IllegalAccessError(){

                    public Throwable getRootCause(){
                        return e;
                    }

                };

            }

            // Properties rejects null values, so value must never be left null here.
            properties.put(name, value);

        }

        return properties;

    }


}//End of class
