// Stand-in for the Hytale server: one world's entity store; a Ref holds its entity's component.
package com.hypixel.hytale.component;

public class Store<ECS_TYPE> {
    public final String name;

    public Store(String name) { this.name = name; }

    public <T> T getComponent(Ref<ECS_TYPE> ref, Class<T> type) {
        return type.isInstance(ref.getComponent()) ? type.cast(ref.getComponent()) : null;
    }
}
