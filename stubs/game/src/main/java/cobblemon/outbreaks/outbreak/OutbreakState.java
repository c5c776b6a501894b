// Stand-in for the Outbreaks addon's OutbreakState, for running the mod outside the game.
package cobblemon.outbreaks.outbreak;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_3218;

/** The outbreaks of one world: which of its Pokémon an outbreak spawned. */
public final class OutbreakState {
    private static final Map<class_3218, OutbreakState> STATES = new ConcurrentHashMap<>();

    private final Set<UUID> outbreakPokemon = ConcurrentHashMap.newKeySet();

    private OutbreakState() {
    }

    /** The state of that world, made when first asked for. */
    public static OutbreakState get(class_3218 level) {
        return STATES.computeIfAbsent(level, key -> new OutbreakState());
    }

    /** Stand-in only: an outbreak in this world spawned that Pokémon. */
    public void addPokemon(UUID pokemonUuid) {
        outbreakPokemon.add(pokemonUuid);
    }

    public boolean isPokemonFromOutbreak(UUID pokemonUuid) {
        return outbreakPokemon.contains(pokemonUuid);
    }
}
