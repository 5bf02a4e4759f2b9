package com.huawei.avenuesearch.utility;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ReflectBeanUtils {
    /**
     * Builds a clz from its no-argument constructor and sets each field, its own and its
     * superclasses', from the entry whose key equals the field name ignoring case. A value of
     * another type is converted through Gson. Keys with no field are ignored; a null map gives null.
     */
    public static <T> T mapToObject(Map<String, Object> map, Class<T> clz) {
        if (map == null)
            return null;
        Map<String, Object> values = new HashMap<>();
        map.forEach((key, value) -> values.put(key.toLowerCase(Locale.ROOT), value));
        try {
            T obj = clz.getDeclaredConstructor().newInstance();
            for (Class<?> c = clz; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int mod = field.getModifiers();
                    Object value = values.get(field.getName().toLowerCase(Locale.ROOT));
                    if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || value == null)
                        continue;
                    if (!field.getType().isInstance(value))
                        value = GsonAdapter.getGson().fromJson(GsonAdapter.getGson().toJsonTree(value), field.getGenericType());
                    field.setAccessible(true);
                    field.set(obj, value);
                }
            }
            return obj;
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }
}
