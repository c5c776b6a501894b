// Stand-in for Cobblemon's ShowdownActionRequest, for building and running the mod outside the game.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * What the battle asks of an actor for a turn: per active slot the moves it may use, or that it must switch out (its
 * Pokémon fainted; no moves are offered then), and the actor's team.
 */
public class ShowdownActionRequest {
    @Nullable private final List<ShowdownMoveset> active;
    private final List<Boolean> forceSwitch;
    private final ShowdownSide side;

    public ShowdownActionRequest(@Nullable List<ShowdownMoveset> active, List<Boolean> forceSwitch, ShowdownSide side) {
        this.active = active;
        this.forceSwitch = List.copyOf(forceSwitch);
        this.side = side;
    }

    /** The request the battle engine sends an actor, built from its active Pokémon's moves and its team. */
    public static ShowdownActionRequest forActor(BattleActor actor) {
        List<ShowdownMoveset> active = new ArrayList<>();
        List<Boolean> forceSwitch = new ArrayList<>();
        for (ActiveBattlePokemon slot : actor.getActivePokemon()) {
            BattlePokemon battlePokemon = slot.getBattlePokemon();
            forceSwitch.add(battlePokemon == null || battlePokemon.getHealth() <= 0);
            List<InBattleMove> moves = new ArrayList<>();
            if (battlePokemon != null) {
                for (Move move : battlePokemon.getEffectedPokemon().getMoveSet().getMoves()) {
                    // Moves here never come disabled; a Showdown request flags moves that Disable
                    // or Taunt block.
                    moves.add(new InBattleMove(move.getName(), move.getCurrentPp(), move.getMaxPp(),
                        move.getTemplate().getTarget(), false));
                }
            }
            // Never trapped here, whereas a Showdown request marks trapped slots.
            active.add(new ShowdownMoveset(moves, false));
        }
        List<ShowdownPokemon> team = new ArrayList<>();
        for (BattlePokemon battlePokemon : actor.getPokemonList()) {
            Pokemon pokemon = battlePokemon.getEffectedPokemon();
            team.add(new ShowdownPokemon(battlePokemon.getUuid(), typeNames(pokemon.getTypes()),
                typeNames(pokemon.getSpecies().getTypes())));
        }
        return new ShowdownActionRequest(forceSwitch.contains(true) ? null : active, forceSwitch, new ShowdownSide(team));
    }

    private static List<String> typeNames(List<ElementalType> types) {
        return types.stream().map(ElementalType::getName).toList();
    }

    @Nullable
    public List<ShowdownMoveset> getActive() {
        return active;
    }

    public List<Boolean> getForceSwitch() {
        return forceSwitch;
    }

    public ShowdownSide getSide() {
        return side;
    }
}
