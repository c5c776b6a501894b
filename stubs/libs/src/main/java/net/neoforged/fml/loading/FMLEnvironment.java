// Stand-in for FML's FMLEnvironment, for building and running the mod outside the game.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /** The physical side; set by whoever starts the game (the stand-in game or a test), a dedicated server until then. */
    public static Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {
    }
}
