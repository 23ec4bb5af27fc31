package com.belnonia;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public final class EnumUtils {
    private static final Map<Class, Map<String, String>> mEnumDisplayNameCache = new HashMap<>();

    /**
     * Gets the display name of an enum choice as defined in an array resource.  It expects to find a
     * resource called enumName_names, where enumName is the names of the enclosing classes, each
     * followed by a _, followed by the enum name.  So if your class is called Messages with an enum
     * Message, Messages_Message_names would be what is looked for.
     * @param value The enum value
     * @return The display name
     */
    @NonNull
    public static <T extends Enum<T>> String getEnumDisplayName(@NonNull final T value) {
        return getEnumDisplayName(value, Application.getLastInstance());
    }

    /**
     * Gets the display name of an enum choice as defined in an array resource.  It expects to find a
     * resource called enumName_names, where enumName is the names of the enclosing classes, each
     * followed by a _, followed by the enum name.  So if your class is called Messages with an enum
     * Message, Messages_Message_names would be what is looked for.
     * @param value The enum value
     * @param context Optional context if you can't use app context
     * @return The display name
     */
    @NonNull
    public static <T extends Enum<T>> String getEnumDisplayName(@NonNull final T value, @Nullable final Context context) {
        synchronized (mEnumDisplayNameCache) {
            if (!mEnumDisplayNameCache.containsKey(value.getClass())) {
                final Map<String, String> items = new HashMap<>();
                mEnumDisplayNameCache.put(value.getClass(), items);

                if (context != null) {
                    String enumClassNames = value.getDeclaringClass().getSimpleName();
                    Class enumClass = value.getDeclaringClass().getDeclaringClass();
                    while (enumClass != null) {
                        enumClassNames = enumClass.getSimpleName() + "_" + enumClassNames;
                        enumClass = enumClass.getDeclaringClass();
                    }
                    final int arrayResourceId = context.getResources().getIdentifier(enumClassNames + "_names", "array", context.getPackageName());
                    if (arrayResourceId != 0) {
                        final String[] stringArray = context.getResources().getStringArray(arrayResourceId);
                        for (String s : stringArray) {
                            final String[] split = s.split("\\|", 2);
                            if (split.length == 2)
                                items.put(split[0], split[1]);
                        }
                    }
                }
            }
            final Map<String, String> items = mEnumDisplayNameCache.get(value.getClass());
            if (items.containsKey(value.name())) {
                return items.get(value.name());
            }
            else {
                return value.name();
            }
        }
    }

    /**
     * Returns the enum's value for the given name or defaultValue.
     */
    public static <T extends Enum<T>> T valueOf(@NonNull final Class<T> enumClass,
                                                @Nullable final String name,
                                                @Nullable final T defaultValue) {
        T result = defaultValue;
        if (name != null) {
            try {
                result = Enum.valueOf(enumClass, name);
            }
            catch (IllegalArgumentException ignored) {
            }
        }
        return result;
    }
}
