// Stand-in for Cobblemon's ActorType, for building and running the mod outside the game.
package com.cobblemon.mod.common.api.battles.model.actor;

public enum ActorType {
    PLAYER,
    WILD,
    NPC
}
