// Stand-in for the Hytale server: a codec under a document key.
package com.hypixel.hytale.codec;

public class KeyedCodec<T> {
    final String key;
    final Codec<T> codec;

    public KeyedCodec(String key, Codec<T> codec, boolean required) { this.key = key; this.codec = codec; }

    public String getKey() { return key; }
    public Codec<T> getCodec() { return codec; }
}
