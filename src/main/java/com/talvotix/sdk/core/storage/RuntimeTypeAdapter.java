/*
 * Serializes a polymorphic base type through Gson by handing each object to the adapter of its
 * registered subtype, matched by a label kept in a type field. The factory supplies the field
 * name, the base type for error messages and the class-to-label map. The two delegate maps are
 * built once per created adapter. Reading parses the whole object into a tree before choosing a
 * delegate. Writing serializes with the delegate, then rebuilds the object with the label as its
 * first member.
 */
package com.talvotix.sdk.core.storage;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.talvotix.sdk.utils.RuntimeTypeAdapterFactory;

import java.io.IOException;
import java.util.Map;

/**
 * Picks the subtype adapter by the factory's type field: reading looks the label up in
 * labelToDelegate, writing looks the value's class up in subtypeToDelegate and puts the label first.
 */
public final class RuntimeTypeAdapter<R> extends TypeAdapter<R> {
    /**
     * Read for typeFieldName, baseType and subtypeToLabel, so later registrations on it change the
     * labels written.
     */
    private final RuntimeTypeAdapterFactory<?> factory;
    private final Map<String, TypeAdapter<?>> labelToDelegate;
    private final Map<Class<?>, TypeAdapter<?>> subtypeToDelegate;

    public RuntimeTypeAdapter(RuntimeTypeAdapterFactory<?> factory,
                              Map<String, TypeAdapter<?>> labelToDelegate,
                              Map<Class<?>, TypeAdapter<?>> subtypeToDelegate) {
        this.factory = factory;
        this.labelToDelegate = labelToDelegate;
        this.subtypeToDelegate = subtypeToDelegate;
    }

    @Override
    @SuppressWarnings("unchecked")
    public R read(JsonReader in) throws IOException {
        // Buffering the full tree lets the label sit anywhere in the object, not just first.
        JsonElement jsonElement = JsonParser.parseReader(in);
        // The type field stays in the object, so a subtype that declares it as a field reads it too.
        JsonElement labelJsonElement = jsonElement.getAsJsonObject().get(factory.typeFieldName);
        if (labelJsonElement == null) {
            throw new JsonParseException("cannot deserialize " + factory.baseType
                    + " because it does not define a field named " + factory.typeFieldName);
        }
        // A number label such as 3 comes back as "3"; a nested object or array here throws.
        String label = labelJsonElement.getAsString();
        TypeAdapter<R> delegate = (TypeAdapter<R>) labelToDelegate.get(label);
        if (delegate == null) {
            throw new JsonParseException("cannot deserialize " + factory.baseType + " subtype named "
                    + label + "; did you forget to register a subtype?");
        }
        // The delegate reads the buffered tree, so the reader is not consumed twice.
        return delegate.fromJsonTree(jsonElement);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void write(JsonWriter out, R value) throws IOException {
        // Lookup uses the exact runtime class, so a subclass of a registered subtype fails below;
        // value is non-null because create wraps this with nullSafe.
        Class<?> srcType = value.getClass();
        String label = factory.subtypeToLabel.get(srcType);
        TypeAdapter<R> delegate = (TypeAdapter<R>) subtypeToDelegate.get(srcType);
        if (delegate == null) {
            throw new JsonParseException("cannot serialize " + srcType.getName()
                    + "; did you forget to register a subtype?");
        }
        JsonObject jsonObject = delegate.toJsonTree(value).getAsJsonObject();
        // With field name kind and label x, {"a":1,"kind":"y"} is written as {"kind":"x","a":1};
        // the delegate's own type field is dropped so the key appears once.
        JsonObject clone = new JsonObject();
        clone.add(factory.typeFieldName, new JsonPrimitive(label));
        for (Map.Entry<String, JsonElement> e : jsonObject.entrySet()) {
            if (!e.getKey().equals(factory.typeFieldName)) {
                clone.add(e.getKey(), e.getValue());
            }
        }
        Streams.write(clone, out);
    }
}
