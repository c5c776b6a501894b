package com.github.ralvivel.wildbattleapi.mixin;

import com.cobblemon.mod.common.api.battles.model.actor.AIBattleActor;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.github.ralvivel.wildbattleapi.WildBattleAPIMod;
import com.github.ralvivel.wildbattleapi.access.AIBattleActorBridge;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Bridges the internal {@code battleAI} field of {@link AIBattleActor}
 * to the {@link AIBattleActorBridge} accessor interface for delegation.
 *
 * <p>Also hooks the choice request to ensure the delegating wrapper
 * is installed.</p>
 */
@Mixin(AIBattleActor.class)
public abstract class AIBattleActorMixin implements AIBattleActorBridge {

    /**
     * Mutable strips final so the setter below can replace the AI instance after construction.
     */
    @Shadow
    @Mutable
    @Final
    private BattleAI battleAI;

    @Override
    public BattleAI wildbattleapi$getBattleAI() {
        return this.battleAI;
    }

    /**
     * Lets the API swap in its delegating AI wrapper through the bridge interface.
     */
    @Override
    public void wildbattleapi$setBattleAI(BattleAI battleAI) {
        this.battleAI = battleAI;
    }

    /**
     * Ensures the delegating wrapper is installed before the actor
     * makes its choice.
     */
    @Inject(method = "onChoiceRequested", at = @At("HEAD"), remap = false)
    private void wildbattleapi$ensureDelegatingAiInstalled(CallbackInfo ci) {
        // Runs at the head of every choice request, so actors created before the API hooked them
        // still get the wrapper before choosing.
        WildBattleAPIMod.ensureDelegatingAI((AIBattleActor) (Object) this);
    }
}
