package bririria.translator;

/**
 * Loads service classes and creates their instances. Every failure is reported as an
 * ASTranslationException that keeps the original failure as its root cause.
 */
public class ClassUtil{

    /**
     * Loads the named class without initializing it, with the class loader of the gateway
     * classes (the same loader JavaAdapter.supportsService uses).
     */
    public static Class loadClass(String name){

        try{

            // Static initializers do not run here; they run when an instance is created or a
            // static member is first used.
            return Class.forName(name, false, ClassUtil.class.getClassLoader());

        }catch(Exception e){

            // ClassNotFoundException lands here.
            throw new ASTranslationException("Cannot load class " + name + ".", e);

        }catch(LinkageError e){

            // LinkageError is an Error, not an Exception, so it needs its own catch; other Errors
            // pass through unwrapped.
            throw new ASTranslationException("Cannot load class " + name + ".", e);

        }

    }


    /**
     * Creates an instance of the class with its public no-argument constructor. An exception
     * thrown by the constructor becomes the root cause as it is.
     */
    public static Object createInstance(Class c){

        try{

            // Class.newInstance passes a checked exception from the constructor through unwrapped,
            // so it becomes the root cause as thrown. An abstract class or interface fails with
            // InstantiationException, and a non-public constructor with IllegalAccessException. A
            // failing static initializer arrives as ExceptionInInitializerError.
            return c.newInstance();

        }catch(Exception e){

            throw new ASTranslationException("Cannot create an instance of class " + c.getName() + ".", e);

        }catch(LinkageError e){

            throw new ASTranslationException("Cannot create an instance of class " + c.getName() + ".", e);

        }

    }


}//End of class
