/*
 * Maps an arbitrary object to an ASObject by reflection and writes it through DataOutput. Fields
 * are collected from the object's class and every superclass, static and transient ones are
 * dropped, and each remaining field's value is stored under the field's name. An object that
 * already is an ASObject is written unchanged.
 */
package bririria.io;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Writes any object as an ASObject where all non-static and non-transient
 * fields are mapped as members.
 */
public class SerializableSerializer
{
    public static void writeObject(final DataOutput out, final Object obj, final boolean lowerCaseKeys) throws IOException
    {
        ASObject flashObject = null;

        if (!(obj instanceof ASObject))
        {
            flashObject = new ASObject(lowerCaseKeys);
            // Fields arrive subclass first, so when two fields share a name the superclass field
            // is put last.
            List fields = getAllFields(obj);
            Iterator iterator = fields.iterator();
            while (iterator.hasNext())
            {
                Field field = (Field)iterator.next();
                // Lets private fields be read; if access is refused, setAccessible throws outside
                // the try below.
                field.setAccessible(true);
                try
                {
                    flashObject.put(field.getName(), field.get(obj));
                }
                catch (Exception ee)
                {
                    // unreadable fields are skipped
                }
            }
        }
        else
        {
            flashObject = (ASObject)obj;
        }

        out.writeASObject(flashObject);
    }

    private static List getAllFields(Object obj)
    {
        List fields = new ArrayList();
        // obj must be non-null here, since getClass is called on it.
        getAllFieldsHelper(fields, obj.getClass());

        Iterator iterator = fields.iterator();
        while (iterator.hasNext())
        {
            Field field = (Field)iterator.next();
            int mods = field.getModifiers();

            // Remove static and transient fields
            if (Modifier.isStatic(mods) || Modifier.isTransient(mods))
            {
                iterator.remove();
            }
        }

        return fields;
    }

    /**
     * Recurses up the superclass chain; Object's superclass is null, which ends the recursion.
     */
    private static void getAllFieldsHelper(List fields, Class cls)
    {
        if (cls != null)
        {
            fields.addAll(Arrays.asList(cls.getDeclaredFields()));
            getAllFieldsHelper(fields, cls.getSuperclass());
        }
    }
}
