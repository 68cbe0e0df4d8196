// Stand-in for the Hytale server.
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomUIEventBindingType { Activating }
