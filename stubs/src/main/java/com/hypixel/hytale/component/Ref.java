// Stand-in for the Hytale server: a reference to one entity, valid while it is in its world.
package com.hypixel.hytale.component;

public class Ref<ECS_TYPE> {
    private final Object component;
    private volatile boolean valid = true;

    public Ref(Object component) { this.component = component; }

    public boolean isValid() { return valid; }
    public Object getComponent() { return component; }
    public void invalidate() { valid = false; }
}
