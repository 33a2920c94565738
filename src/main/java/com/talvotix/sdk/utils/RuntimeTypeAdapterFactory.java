package com.talvotix.sdk.utils;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.talvotix.sdk.core.storage.RuntimeTypeAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Factory for creating type adapters that can serialize and deserialize
 * objects of a particular base type.
 *
 * @param <T> the base type
 */
public final class RuntimeTypeAdapterFactory<T> implements TypeAdapterFactory {
    
    /**
     * Compared by identity with the requested raw type, so subclasses of it are never intercepted.
     */
    public final Class<?> baseType;
    public final String typeFieldName;
    /**
     * Kept in step with subtypeToLabel; insertion order fixes the order delegates are built in
     * create.
     */
    public final LinkedHashMap<String, Class<?>> labelToSubtype = new LinkedHashMap<>();
    public final LinkedHashMap<Class<?>, String> subtypeToLabel = new LinkedHashMap<>();
    
    public RuntimeTypeAdapterFactory(Class<T> baseType, String typeFieldName) {
        this.baseType = baseType;
        this.typeFieldName = typeFieldName;
    }
    
    /**
     * Registers {@code type} identified by {@code label}. Labels are case
     * sensitive.
     *
     * @throws IllegalArgumentException if either {@code type} or {@code label}
     *     have already been registered on this adapter.
     */
    public RuntimeTypeAdapterFactory<T> registerSubtype(Class<? extends T> type, String label) {
        // Only the label is checked here, not the type.
        if (label == null) {
            throw new NullPointerException();
        }
        // Both maps are checked before either is written, so a rejected call leaves them
        // unchanged.
        if (subtypeToLabel.containsKey(type) || labelToSubtype.containsKey(label)) {
            throw new IllegalArgumentException("types and labels must be unique");
        }
        labelToSubtype.put(label, type);
        subtypeToLabel.put(type, label);
        return this;
    }
    
    @Override
    public <R> TypeAdapter<R> create(Gson gson, TypeToken<R> type) {
        // Any other type yields null, letting Gson try the next registered factory.
        if (type.getRawType() != baseType) {
            return null;
        }
        
        final LinkedHashMap<String, TypeAdapter<?>> labelToDelegate = new LinkedHashMap<>();
        final LinkedHashMap<Class<?>, TypeAdapter<?>> subtypeToDelegate = new LinkedHashMap<>();
        for (Map.Entry<String, Class<?>> entry : labelToSubtype.entrySet()) {
            // getDelegateAdapter skips this factory, so a subtype's adapter never loops back into
            // it.
            TypeAdapter<?> delegate = gson.getDelegateAdapter(this, TypeToken.get(entry.getValue()));
            labelToDelegate.put(entry.getKey(), delegate);
            subtypeToDelegate.put(entry.getValue(), delegate);
        }
        
        // nullSafe writes null values as JSON null and reads JSON null as null without reaching
        // the delegates.
        return new RuntimeTypeAdapter<R>(this, labelToDelegate, subtypeToDelegate).nullSafe();
    }
}
