// Stand-in for Minecraft's ServerWorld / ServerLevel (intermediary class_3218), for building and running the mod outside the game.
package net.minecraft;

/** A world on the server, in one biome, with the time and weather set by whoever builds it. */
public class class_3218 extends class_1937 {
    private final class_6880<class_1959> biome;
    private long timeOfDay;
    private boolean raining;
    private boolean thundering;

    public class_3218(class_6880<class_1959> biome) {
        this.biome = biome;
    }

    /** getBiome: the biome at a position. */
    public class_6880<class_1959> method_23753(class_2338 pos) {
        // The position is ignored here; the game looks up that position.
        return biome;
    }

    /** getTimeOfDay: ticks since the world began, 24000 a day. */
    public long method_8532() {
        return timeOfDay;
    }

    /** isThundering */
    public boolean method_8546() {
        return thundering;
    }

    /** isRaining */
    public boolean method_8419() {
        return raining;
    }

    /** Stand-in only: sets the time of day in ticks. */
    public void setTimeOfDay(long timeOfDay) {
        this.timeOfDay = timeOfDay;
    }

    /** Stand-in only: sets the weather. */
    public void setWeather(boolean raining, boolean thundering) {
        this.raining = raining;
        this.thundering = thundering;
    }
}
