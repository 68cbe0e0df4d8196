// Stand-in for the Hytale server: what the server hands a plugin's constructor.
package com.hypixel.hytale.server.core.plugin;

public class JavaPluginInit {}
