// Stand-in for the Fabric loader's API, which no registry here serves.
package net.fabricmc.loader.api;

import java.nio.file.Path;

/** The loader's view of the running game; the stand-in server sets the game folder it was started in. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private Path gameDir = Path.of("");

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir;
    }
}
