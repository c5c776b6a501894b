// Stand-in for Cobblemon's MoveTemplate, for building and running the mod outside the game.
package com.cobblemon.mod.common.api.moves;

import com.cobblemon.mod.common.api.moves.categories.DamageCategory;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.battles.MoveTarget;
import com.cobblemon.mod.common.pokemon.Pokemon;

import org.jetbrains.annotations.Nullable;

/** What a move is: its Showdown id, type, category, power, accuracy (-1: never misses), PP, priority, target and effect chances (%). */
public class MoveTemplate {
    private final String name;
    private final ElementalType elementalType;
    private final DamageCategory damageCategory;
    private final double power;
    private final double accuracy;
    private final int pp;
    private final int priority;
    private final MoveTarget target;
    private final double[] effectChances;

    public MoveTemplate(String name, ElementalType elementalType, DamageCategory damageCategory, double power,
                        double accuracy, int pp, int priority, MoveTarget target, double... effectChances) {
        this.name = name;
        this.elementalType = elementalType;
        this.damageCategory = damageCategory;
        this.power = power;
        this.accuracy = accuracy;
        this.pp = pp;
        this.priority = priority;
        this.target = target;
        this.effectChances = effectChances;
    }

    public String getName() {
        return name;
    }

    public ElementalType getElementalType() {
        return elementalType;
    }

    /** The type the move has when this Pokémon uses it: its own type, for every move the stand-in knows. */
    public ElementalType getEffectiveElementalType(@Nullable Pokemon pokemon) {
        return elementalType;
    }

    public DamageCategory getDamageCategory() {
        return damageCategory;
    }

    public double getPower() {
        return power;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public int getPp() {
        return pp;
    }

    public int getPriority() {
        return priority;
    }

    public MoveTarget getTarget() {
        return target;
    }

    public double[] getEffectChances() {
        return effectChances;
    }

    /** A move of this kind with full PP, for a Pokémon's move set. */
    public Move create() {
        return new Move(this, pp);
    }
}
