// Stand-in for the Hytale server: decodes one BSON value.
package com.hypixel.hytale.codec;

import org.bson.BsonValue;

public interface Codec<T> {
    Codec<String> STRING = v -> v.asString().getValue();

    T decode(BsonValue value);
}
