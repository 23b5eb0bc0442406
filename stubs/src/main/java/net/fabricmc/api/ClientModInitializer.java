package net.fabricmc.api;

/** Stand-in for Fabric Loader's client entrypoint type: the loader calls it once before the game starts. */
public interface ClientModInitializer {
    void onInitializeClient();
}
