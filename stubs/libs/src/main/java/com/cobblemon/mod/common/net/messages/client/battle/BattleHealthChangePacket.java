// Stand-in for Cobblemon's BattleHealthChangePacket, for building and running the mod outside the game.
package com.cobblemon.mod.common.net.messages.client.battle;

/** Tells that the Pokémon at a position changed its health. */
public class BattleHealthChangePacket {
    private final String pnx;
    private final float newHealth;

    public BattleHealthChangePacket(String pnx, float newHealth) {
        this.pnx = pnx;
        this.newHealth = newHealth;
    }

    public String getPnx() {
        return pnx;
    }

    public float getNewHealth() {
        return newHealth;
    }
}
