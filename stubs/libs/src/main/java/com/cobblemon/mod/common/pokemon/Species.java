// Stand-in for Cobblemon's Species, for building and running the mod outside the game.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.types.ElementalType;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/** A kind of Pokémon: its name, types, base stats, weight (in hectograms, 905 = 90.5 kg) and the species it evolves into. */
public class Species {
    private final String name;
    private final ElementalType primaryType;
    @Nullable private final ElementalType secondaryType;
    private final Map<Stat, Integer> baseStats;
    private final float weight;
    private final Set<String> evolutions = new HashSet<>();
    private final FormData standardForm = new FormData(this);

    public Species(String name, ElementalType primaryType, @Nullable ElementalType secondaryType,
                   Map<Stat, Integer> baseStats, float weight) {
        this.name = name;
        this.primaryType = primaryType;
        this.secondaryType = secondaryType;
        this.baseStats = Map.copyOf(baseStats);
        this.weight = weight;
    }

    public String getName() {
        return name;
    }

    public List<ElementalType> getTypes() {
        return secondaryType == null ? List.of(primaryType) : List.of(primaryType, secondaryType);
    }

    public Map<Stat, Integer> getBaseStats() {
        return baseStats;
    }

    public float getWeight() {
        return weight;
    }

    /** The names of the species this one evolves into; whoever builds the species adds them. */
    public Set<String> getEvolutions() {
        return evolutions;
    }

    public FormData getStandardForm() {
        return standardForm;
    }
}
