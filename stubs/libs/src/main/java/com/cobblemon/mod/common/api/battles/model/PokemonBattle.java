// Stand-in for Cobblemon's PokemonBattle, for building and running the mod outside the game.
package com.cobblemon.mod.common.api.battles.model;

import com.cobblemon.mod.common.api.battles.interpreter.BattleContextManager;
import com.cobblemon.mod.common.api.battles.model.actor.AIBattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.ActorType;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.ShowdownActionRequest;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * A singles battle between two sides, with the contexts on the whole field (weather, terrain, rooms). When made, it
 * gives the actors their Showdown ids (side 1: p1, p3; side 2: p2, p4) and sends out each actor's first Pokémon that
 * can fight, unless the actor already has a slot on the field.
 */
public class PokemonBattle {
    private final UUID battleId = UUID.randomUUID();
    private final BattleSide side1;
    private final BattleSide side2;
    private final BattleContextManager contextManager = new BattleContextManager();
    /**
     * The turn stays 1 in this stub, while Cobblemon's battle counts turns up as the battle goes
     * on.
     */
    private int turn = 1;

    public PokemonBattle(BattleSide side1, BattleSide side2) {
        this.side1 = side1;
        this.side2 = side2;
        side1.setBattle(this);
        side2.setBattle(this);
        for (int side = 0; side < 2; side++) {
            BattleActor[] actors = (side == 0 ? side1 : side2).getActors();
            for (int index = 0; index < actors.length; index++) {
                BattleActor actor = actors[index];
                actor.setShowdownId("p" + (side + 1 + 2 * index));
                if (actor.getActivePokemon().isEmpty()) {
                    actor.getPokemonList().stream().filter(pokemon -> pokemon.getHealth() > 0).findFirst()
                        .ifPresent(lead -> actor.getActivePokemon().add(new ActiveBattlePokemon(actor, lead)));
                }
            }
        }
    }

    public UUID getBattleId() {
        return battleId;
    }

    public BattleSide getSide1() {
        return side1;
    }

    public BattleSide getSide2() {
        return side2;
    }

    public Iterable<BattleActor> getActors() {
        List<BattleActor> actors = new ArrayList<>(Arrays.asList(side1.getActors()));
        actors.addAll(Arrays.asList(side2.getActors()));
        return actors;
    }

    public BattleContextManager getContextManager() {
        return contextManager;
    }

    public int getTurn() {
        return turn;
    }

    /**
     * Asks every actor for the turn's choices, as the battle engine does: each gets the request for its active
     * Pokémon, and AI actors answer it at once (their answers are then in {@link BattleActor#getResponses()}).
     */
    public void requestChoices() {
        for (BattleActor actor : getActors()) {
            actor.setRequest(ShowdownActionRequest.forActor(actor));
            if (actor instanceof AIBattleActor aiActor) {
                aiActor.onChoiceRequested();
            }
        }
    }

    /** Player versus wild: a player on one side, only wild actors on the other. */
    public boolean isPvW() {
        return (has(side1, ActorType.PLAYER) && only(side2, ActorType.WILD))
            || (has(side2, ActorType.PLAYER) && only(side1, ActorType.WILD));
    }

    private static boolean has(BattleSide side, ActorType type) {
        return Arrays.stream(side.getActors()).anyMatch(actor -> actor.getType() == type);
    }

    private static boolean only(BattleSide side, ActorType type) {
        return Arrays.stream(side.getActors()).allMatch(actor -> actor.getType() == type);
    }
}
