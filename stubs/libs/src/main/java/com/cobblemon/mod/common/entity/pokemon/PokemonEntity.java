// Stand-in for Cobblemon's PokemonEntity, for building and running the mod outside the game.
package com.cobblemon.mod.common.entity.pokemon;

import com.cobblemon.mod.common.pokemon.Pokemon;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2338;

/** A Pokémon sent out into a world; the Pokémon then knows it as its entity. */
public class PokemonEntity extends class_1297 {
    private final Pokemon pokemon;

    public PokemonEntity(class_1937 world, class_2338 pos, Pokemon pokemon) {
        super(world, pos);
        this.pokemon = pokemon;
        pokemon.setEntity(this);
    }

    public Pokemon getPokemon() {
        return pokemon;
    }
}
