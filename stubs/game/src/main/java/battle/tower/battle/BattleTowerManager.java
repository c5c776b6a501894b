// Stand-in for the Battle Tower addon's BattleTowerManager, for running the mod outside the game.
package battle.tower.battle;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Runs the tower's battles, and knows which of them are boss encounters. */
public final class BattleTowerManager {
    private static final Set<UUID> BOSS_ENCOUNTERS = ConcurrentHashMap.newKeySet();

    private BattleTowerManager() {
    }

    /** Stand-in only: the tower starts that battle as a boss encounter, with its boss instance. */
    public static void startBossEncounter(UUID battleId) {
        BOSS_ENCOUNTERS.add(battleId);
        BossInstance.start(battleId);
    }

    public static boolean isBossEncounterBattle(UUID battleId) {
        return BOSS_ENCOUNTERS.contains(battleId);
    }
}
