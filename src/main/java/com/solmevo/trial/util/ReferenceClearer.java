/*
 * Releases the references an object holds by setting its reference fields to null through
 * reflection. clearFields walks from the runtime class up through its superclasses and clears each
 * class's declared fields. The walk stops at the platform Activity classes or after Object, and
 * then a garbage collection is requested.
 */
package com.solmevo.trial.util;

import android.app.Activity;
import android.app.ListActivity;
import android.app.TabActivity;
import android.graphics.Bitmap;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

public class ReferenceClearer {

    /**
     * Sets the non-static, non-final, non-primitive fields of target to null by reflection,
     * up to the Activity base classes.
     */
    public static void clearFields(Object target) {
        if (target == null) {
            return;
        }

        Class<?> cls = target.getClass();
        // The first of Activity, ListActivity or TabActivity reached ends the walk, so their
        // fields and those of their superclasses are left alone; for other objects the walk ends
        // after Object.
        while (cls != null && cls != Activity.class && cls != ListActivity.class && cls != TabActivity.class) {
            clearFields(target, cls.getDeclaredFields());
            cls = cls.getSuperclass();
        }

        // System.gc only requests a collection, and the runtime may ignore it.
        System.gc();
    }




    private static void clearFields(Object target, Field[] fields) {
        for (Field field : fields) {
            try {
                int modifier = field.getModifiers();
                // Static fields are shared by all instances and final ones cannot be reassigned,
                // so both are skipped.
                if ((Modifier.isStatic(modifier) || Modifier.isFinal(modifier))) {
                    continue;
                }

                Type type = field.getGenericType();
                // Primitive fields cannot hold null, but arrays of primitives are references and
                // do get cleared.
                if (type == int.class ||
                        type == float.class ||
                        type == long.class ||
                        type == double.class ||
                        type == boolean.class ||
                        type == byte.class ||
                        type == short.class ||
                        type == char.class) {
                    continue;
                }

                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }
                field.set(target, null);
            } catch (Exception e) {
                // A field that fails is logged by name, and the loop continues with the rest.
                Logger.error("property name=" + field.getName());
                Logger.error(e);
            }
        }
    }




    public static Bitmap emptyBitmap() {
        // Returns null every time; no Bitmap is created.
        Bitmap bmp = null;
        return bmp;
    }
}
