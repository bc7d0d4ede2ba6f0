package bririria.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Reads texts from resource bundles kept in the package of their owner. The owner is an object
 * or a Class; its class names the package and gives the class loader.
 */
public class RB{

    /**
     * The bundle that every class of a package shares for getString(owner, key, args).
     */
    private static final String MESSAGES = "messages";

    private ResourceBundle bundle;


    /**
     * Opens the bundle <code>name</code> in the owner's package, for example
     * <code>bririria.filter.messages</code>.
     */
    public RB(Object owner, String name){

        // A Class passed as the owner is used itself, not Class.class.
        Class ownerClass = owner instanceof Class ? (Class)owner : owner.getClass();

        String className = ownerClass.getName();
        // For a class in the default package lastIndexOf gives -1, so the prefix is empty and the
        // base name is just name.
        String baseName = className.substring(0, className.lastIndexOf('.') + 1) + name;

        // Throws MissingResourceException when no bundle of that base name is found.
        bundle = ResourceBundle.getBundle(baseName, Locale.getDefault(), ownerClass.getClassLoader());

    }


    public String getString(String key){

        // Throws MissingResourceException when the key is absent.
        return bundle.getString(key);

    }


    /**
     * Reads the key from the shared messages bundle of the owner's package. When args are given
     * the text is formatted with MessageFormat, so {0} is the first argument.
     */
    public static String getString(Object owner, String key, Object... args){

        String text = new RB(owner, MESSAGES).getString(key);

        // Without args the text skips MessageFormat, so its quotes and braces stay literal.
        if( args != null && args.length > 0 )
            text = MessageFormat.format(text, args);

        return text;

    }


}//End of class
