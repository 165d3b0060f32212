/*
 * Defines a runtime field annotation plus a helper that fills annotated fields with views by
 * reflection. Each init overload walks the fields declared on the target's runtime class. For each
 * annotated field it uses the annotation's id, or, when that is 0, the id resource named like the
 * field in the app package. It then writes the found view into the field. Any reflection error
 * ends the walk and is only logged.
 */
package com.norvolin.rallenor.lib_pre_network;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;

/**
 * フィールドにビューをバインドするためのアノテーション
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PNViewFind {
    /**
     * Zero is the default and means the id is resolved from the field name.
     */
    int value() default 0;

    class Bind {
        /**
         * アノテーション付きフィールドにビューを設定する
         */
        public static void init(Activity act) {
            try {
                Class<? extends Activity> clazz = act.getClass();
                // getDeclaredFields returns only fields declared on the runtime class itself, so
                // annotated fields inherited from a superclass are not bound.
                Field[] fields = clazz.getDeclaredFields();
                if (fields != null) {
                    for (Field field : fields) {
                        if (null == field) continue;
                        PNViewFind annotation = field.getAnnotation(PNViewFind.class);
                        if (null == annotation) continue;
                        // Needed so private fields can be written as well.
                        field.setAccessible(true);
                        int value = annotation.value();
                        if (value == 0) { // object name must be same with control ID
                            Resources res = act.getResources();
                            String pkg = act.getPackageName();
                            // A field named titleText binds to the id resource titleText in the
                            // app package; getIdentifier returns 0 when no such id exists.
                            value = res.getIdentifier(field.getName(), "id", pkg);
                            field.set(act, act.findViewById(value));
                        } else {
                            field.set(act, act.findViewById(value));
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public static void init(View root, Object act) {
            try {
                // Works like the Activity overload, but resolves ids through root's resources and
                // package and searches only under root, so the target object can be any class
                // holding view fields.
                Class<?> clazz = act.getClass();
                Field[] fields = clazz.getDeclaredFields();
                if (fields != null) {
                    for (Field field : fields) {
                        if (null == field) continue;
                        PNViewFind annotation = field.getAnnotation(PNViewFind.class);
                        if (null == annotation) continue;
                        field.setAccessible(true);
                        int value = annotation.value();
                        if (value == 0) { // object name must be same with control ID
                            Resources resources = root.getResources();
                            Context context = root.getContext();
                            String pkgName = context.getPackageName();
                            value = resources.getIdentifier(field.getName(), "id", pkgName);
                            field.set(act, root.findViewById(value));
                        } else {
                            field.set(act, root.findViewById(value));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
