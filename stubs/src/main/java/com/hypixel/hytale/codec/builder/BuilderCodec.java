// Stand-in for the Hytale server: decodes a BSON document into a new object, field by field.
package com.hypixel.hytale.codec.builder;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import org.bson.BsonDocument;
import org.bson.BsonValue;

public class BuilderCodec<T> implements Codec<T> {
    private final Supplier<T> factory;
    private final List<BiConsumer<T, BsonDocument>> fields;

    private BuilderCodec(Supplier<T> factory, List<BiConsumer<T, BsonDocument>> fields) { this.factory = factory; this.fields = fields; }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> factory) { return new Builder<>(factory); }

    @Override
    public T decode(BsonValue value) {
        T t = factory.get();
        for (BiConsumer<T, BsonDocument> f : fields) f.accept(t, value.asDocument());
        return t;
    }

    public static class Builder<T> {
        private final Supplier<T> factory;
        private final List<BiConsumer<T, BsonDocument>> fields = new ArrayList<>();

        Builder(Supplier<T> factory) { this.factory = factory; }

        /** a field: a key absent from the document leaves it as the factory made it. */
        public <F> Builder<T> append(KeyedCodec<F> key, BiConsumer<T, F> setter, Function<T, F> getter) {
            fields.add((t, doc) -> { if (doc.containsKey(key.getKey())) setter.accept(t, key.getCodec().decode(doc.get(key.getKey()))); });
            return this;
        }
        public Builder<T> add() { return this; }
        public BuilderCodec<T> build() { return new BuilderCodec<>(factory, fields); }
    }
}
