// Stand-in for the Fabric loader's API, which no registry here serves.
package net.fabricmc.api;

/** A mod's main entrypoint, named in fabric.mod.json and started by the host. */
public interface ModInitializer {
    void onInitialize();
}
