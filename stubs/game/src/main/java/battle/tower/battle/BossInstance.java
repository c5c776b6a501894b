// Stand-in for the Battle Tower addon's BossInstance, for running the mod outside the game.
package battle.tower.battle;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The tower's boss fights in progress, by battle. */
public final class BossInstance {
    private static final Set<UUID> BOSS_BATTLES = ConcurrentHashMap.newKeySet();

    private BossInstance() {
    }

    /** Stand-in only: a boss fight starts in that battle. */
    static void start(UUID battleId) {
        BOSS_BATTLES.add(battleId);
    }

    public static boolean isBossBattle(UUID battleId) {
        return BOSS_BATTLES.contains(battleId);
    }
}
