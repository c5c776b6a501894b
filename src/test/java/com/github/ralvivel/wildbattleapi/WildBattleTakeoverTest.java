/*
 * Checks that wild AI actors have their battle AI replaced by the mod's delegating AI on both
 * paths that can do it, while an NPC actor keeps its own. Each test builds pokemon that know only
 * tackle, starts a battle and reads each actor's current AI through the bridge interface the mixin
 * adds. The first test goes through the battle registry so the start event fires. The second
 * builds the battle directly so only the choice-request hook can act, and it checks that a second
 * request reuses the installed AI instead of wrapping it again.
 */
package com.github.ralvivel.wildbattleapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.AIBattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.ActorType;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.moves.categories.DamageCategories;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.MoveActionResponse;
import com.cobblemon.mod.common.battles.MoveTarget;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.actor.PokemonBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.github.ralvivel.wildbattleapi.access.AIBattleActorBridge;
import com.github.ralvivel.wildbattleapi.impl.WildDelegatingBattleAI;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The mod taking over wild AI actors: through the battle-start listener {@link WildBattleAPIMod#init()}
 * subscribes, and through the mixin (applied by the test agent) at the head of
 * {@code AIBattleActor.onChoiceRequested}.
 */
class WildBattleTakeoverTest {
    /** The actors' own AI, which would answer this. */
    private static final ShowdownActionResponse ORIGINAL_ANSWER = new MoveActionResponse("splash", null, null);
    /**
     * Always answers splash. If the takeover failed, the wild actor would answer with this and the
     * tackle assertion would fail. assertSame against this field tells an untouched AI from a
     * wrapped one.
     */
    private final BattleAI originalAI = (active, battle, side, moveset, forceSwitch) -> ORIGINAL_ANSWER;

    @BeforeAll
    static void initMod() {
        // init has to run before any battle starts so that its battle-start listener is
        // subscribed. Tackle is registered once for all tests, because pokemon() looks it up by
        // name.
        WildBattleAPIMod.init();
        Moves.register(new MoveTemplate("tackle", ElementalTypes.NORMAL, DamageCategories.INSTANCE.getPHYSICAL(),
            40, 100, 35, 0, MoveTarget.normal));
    }

    /**
     * Builds a level 20 pokemon of a normal-type test species with 80 in every stat and only
     * tackle in its move set, so the smart AI has exactly one move to choose.
     */
    private static BattlePokemon pokemon(String name) {
        Pokemon pokemon = new Pokemon(new Species(name, ElementalTypes.NORMAL, null, Map.of(Stats.HP, 80,
            Stats.ATTACK, 80, Stats.DEFENCE, 80, Stats.SPECIAL_ATTACK, 80, Stats.SPECIAL_DEFENCE, 80, Stats.SPEED, 80), 300), 20);
        pokemon.getMoveSet().add(Moves.getByName("tackle").create());
        return new BattlePokemon(pokemon);
    }

    /**
     * The cast works only because the mixin makes AIBattleActor implement the bridge.
     */
    private static BattleAI aiOf(AIBattleActor actor) {
        return ((AIBattleActorBridge) actor).wildbattleapi$getBattleAI();
    }

    @Test
    void startingABattleWrapsOnlyTheWildActor() {
        // An anonymous subclass makes getType report NPC, a kind of actor that must not be taken
        // over.
        AIBattleActor npc = new AIBattleActor(UUID.randomUUID(), List.of(pokemon("machop")), originalAI) {
            @Override
            public ActorType getType() {
                return ActorType.NPC;
            }
        };
        PokemonBattleActor wild = new PokemonBattleActor(UUID.randomUUID(), pokemon("rattata"), originalAI);

        PokemonBattle battle = BattleRegistry.startBattle(new BattleSide(npc), new BattleSide(wild));
        // Before any choice: the start event installed it.
        assertInstanceOf(WildDelegatingBattleAI.class, aiOf(wild));

        battle.requestChoices();
        // requestChoices runs the choice hook for both actors, and the NPC must still hold the
        // very same original AI afterwards.
        assertSame(originalAI, aiOf(npc));
    }

    @Test
    void aChoiceRequestWrapsAWildActorOnceAndTheSmartAIAnswers() {
        PokemonBattleActor wild = new PokemonBattleActor(UUID.randomUUID(), pokemon("rattata"), originalAI);
        PlayerBattleActor player = new PlayerBattleActor(UUID.randomUUID(), List.of(pokemon("eevee")));
        // Made without the registry, so with no start event: only the mixin's hook can install the AI.
        PokemonBattle battle = new PokemonBattle(new BattleSide(player), new BattleSide(wild));
        assertSame(originalAI, aiOf(wild));

        battle.requestChoices();
        BattleAI installed = aiOf(wild);
        assertInstanceOf(WildDelegatingBattleAI.class, installed);
        // "move tackle p1a" targets the player's active slot, which shows that the delegating AI
        // chose the move rather than the original splash answer.
        assertEquals("move tackle p1a", wild.getResponses().getFirst().toShowdownString());

        // Getting the same instance after a second request means the hook leaves an actor alone
        // once its AI is already wrapped.
        battle.requestChoices();
        assertSame(installed, aiOf(wild));
    }
}
