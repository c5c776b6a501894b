// Stand-in for Cobblemon's Pokemon, for building and running the mod outside the game.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.abilities.Ability;
import com.cobblemon.mod.common.api.moves.MoveSet;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.api.types.tera.TeraType;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.status.PersistentStatus;
import com.cobblemon.mod.common.pokemon.status.PersistentStatusContainer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_2487;

import org.jetbrains.annotations.Nullable;

/**
 * One Pokémon: species (standard form), level, health, ability, status, held item, aspects, tera type, saved data and
 * moves. Its stats come from the form's base stats and its level by the games' formula, with no IVs or EVs and a
 * neutral nature.
 */
public class Pokemon {
    private final UUID uuid = UUID.randomUUID();
    private final Species species;
    private final int level;
    private int currentHealth;
    @Nullable private Ability ability;
    @Nullable private PersistentStatusContainer status;
    private class_1799 heldItem = class_1799.field_8037;
    private final Set<String> aspects = new HashSet<>();
    private final TeraType teraType;
    private final class_2487 persistentData = new class_2487();
    private final MoveSet moveSet = new MoveSet();
    @Nullable private PokemonEntity entity;

    public Pokemon(Species species, int level) {
        this.species = species;
        this.level = level;
        this.currentHealth = getMaxHealth();
        this.teraType = new TeraType(species.getTypes().getFirst().getShowdownId());
    }

    public UUID getUuid() {
        return uuid;
    }

    public Species getSpecies() {
        return species;
    }

    public FormData getForm() {
        return species.getStandardForm();
    }

    public List<ElementalType> getTypes() {
        return getForm().getTypes();
    }

    public int getLevel() {
        return level;
    }

    /** HP: 2 × base × level / 100 + level + 10; the others: 2 × base × level / 100 + 5 (rounded down). */
    public int getStat(Stat stat) {
        int base = getForm().getBaseStats().getOrDefault(stat, 0);
        int scaled = 2 * base * level / 100;
        return stat == Stats.HP ? scaled + level + 10 : scaled + 5;
    }

    public int getMaxHealth() {
        return getStat(Stats.HP);
    }

    public int getCurrentHealth() {
        return currentHealth;
    }

    /** Sets the health, kept between 0 (fainted) and the maximum. */
    public void setCurrentHealth(int health) {
        this.currentHealth = Math.max(0, Math.min(getMaxHealth(), health));
    }

    @Nullable
    public Ability getAbility() {
        return ability;
    }

    public void setAbility(@Nullable Ability ability) {
        this.ability = ability;
    }

    @Nullable
    public PersistentStatusContainer getStatus() {
        return status;
    }

    public void applyStatus(PersistentStatus status) {
        this.status = new PersistentStatusContainer(status);
    }

    public class_1799 heldItem() {
        return heldItem;
    }

    /** Gives the Pokémon a stack to hold; returns the one it held. */
    public class_1799 swapHeldItem(class_1799 stack) {
        class_1799 previous = heldItem;
        heldItem = stack;
        return previous;
    }

    /** Its aspects (e.g. "shiny", "cobblemon:tera_fire"); whoever handles the Pokémon may add or remove some. */
    public Set<String> getAspects() {
        return aspects;
    }

    /** The type it takes when it terastallizes: its first type. */
    public TeraType getTeraType() {
        return teraType;
    }

    public class_2487 getPersistentData() {
        return persistentData;
    }

    public MoveSet getMoveSet() {
        return moveSet;
    }

    /** The entity it is sent out as; null while in its ball. */
    @Nullable
    public PokemonEntity getEntity() {
        return entity;
    }

    public void setEntity(@Nullable PokemonEntity entity) {
        this.entity = entity;
    }
}
