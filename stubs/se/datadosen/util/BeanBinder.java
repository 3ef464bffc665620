// Stand-in for the album host's bean binder: the host application can't be had from any registry.
package se.datadosen.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

/** Sets a bean's properties from text, as the host does for a filter's saved parameters. */
public class BeanBinder {

    /**
     * For each key with a public one-argument setter (frWidth: setFrWidth) converts the text to the
     * setter's type (String, int, boolean) and calls it. Keys with no such setter are passed over; a
     * value that does not convert leaves that property as it was.
     */
    public static void setProperties(Object bean, Map props) {
        for (Object o : props.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            String key = String.valueOf(e.getKey());
            if (key.isEmpty() || e.getValue() == null)
                continue;
            String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
            for (Method m : bean.getClass().getMethods()) {
                if (!m.getName().equals(setter) || m.getParameterCount() != 1 || Modifier.isStatic(m.getModifiers()))
                    continue;
                try {
                    Object value = convert(e.getValue().toString(), m.getParameterTypes()[0]);
                    if (value != null)
                        m.invoke(bean, value);
                } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException ex) {
                    // the value does not convert: the property stays as it was
                }
                break;
            }
        }
    }

    private static Object convert(String text, Class type) {
        if (type == String.class)
            return text;
        if (type == int.class || type == Integer.class)
            return Integer.valueOf(text.trim());
        if (type == boolean.class || type == Boolean.class)
            return Boolean.valueOf(text.trim());
        return null;
    }
}
