/*
 * Runtime annotation for fields, paired with Bind.init, which scans the declared fields of an
 * activity, or of any object given a root view. For each annotated field it finds the view id and
 * sets an OnListener, which calls the target's onClick(View) by reflection on every click. The
 * field's name and annotation are read, but the field itself is never assigned.
 */
package com.norvolin.rallenor.lib_pre_network;

import android.app.Activity;
import android.view.View;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 可以用这种注解方式兼容按钮事件
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PNClickBindCompat {
    /**
     * 0 means the id is looked up by the field's name.
     */
    int value() default 0;//资源Id,默认自动获取

    class Bind {
        /**
         * For each annotated field, the view id is the annotation's value, or when that is 0, the
         * id named like the field among the app's "id" resources. The click is routed to the activity's onClick(View).
         */
        public static void init(Activity o) {
            try {
                Class<? extends Activity> aClass = o.getClass();
                // getDeclaredFields returns only this class's own fields, so annotated fields in a
                // superclass are not bound.
                Field[] fields = aClass.getDeclaredFields();
                for (Field field : fields) {
                    PNClickBindCompat bindView = field.getAnnotation(PNClickBindCompat.class);
                    if (bindView != null) {
                        int id = bindView.value() != 0 ? bindView.value() : o.getResources().getIdentifier(field.getName(), "id", o.getPackageName());
                        field.setAccessible(true);
                        // If no view has this id, findViewById returns null and the next line
                        // throws; the catch lies outside the loop, so every later field stays
                        // unbound.
                        View view = o.findViewById(id);
                        view.setOnClickListener(new OnListener(o, "onClick"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The method is looked up on every click with getDeclaredMethod, so onClick(View) must be
         * declared in the target's own class with exactly one View parameter; an inherited one is
         * not found, and failures are only printed.
         */
        public static class OnListener implements View.OnClickListener {
            public Object activity;
            public String methodName;

            public OnListener(Object o, String methodName) {
                this.activity = o;
                this.methodName = methodName;
            }

            @Override
            public void onClick(View v) {
                try {
                    Method declaredMethod = activity.getClass().getDeclaredMethod(methodName, View.class);
                    declaredMethod.setAccessible(true);
                    declaredMethod.invoke(activity, v);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Variant for non-activity owners: ids are resolved through root's resources and package,
         * views are searched under root, and clicks go to o.onClick(View).
         */
        public static void init(View root, Object o) {
            try {
                Class<?> aClass = o.getClass();
                Field[] fields = aClass.getDeclaredFields();
                for (Field field : fields) {
                    PNClickBindCompat bindView = field.getAnnotation(PNClickBindCompat.class);
                    if (bindView != null) {
                        int id = bindView.value() != 0 ? bindView.value() : root.getResources().getIdentifier(field.getName(), "id", root.getContext().getPackageName());
                        field.setAccessible(true);
                        View view = root.findViewById(id);
                        view.setOnClickListener(new OnListener(o, "onClick"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }
}
