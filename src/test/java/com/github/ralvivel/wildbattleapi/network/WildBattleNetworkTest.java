/*
 * Checks the mod's networking from the payload codecs to the server-side handlers: each payload
 * must encode and decode its string fields in order, and each request sent from a connected player
 * must change the selected presets and send that player a chat reply. Packets are registered once
 * for the class, and the config is reset to its defaults before each test. The assertions that
 * follow each send expect the request to have been handled before the send returns.
 */
package com.github.ralvivel.wildbattleapi.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.github.ralvivel.wildbattleapi.config.WildBattleAIPreset;
import com.github.ralvivel.wildbattleapi.config.WildBattleAPIConfig;
import com.github.ralvivel.wildbattleapi.config.WildBattleAPIConfigManager;
import com.github.ralvivel.wildbattleapi.network.WildBattleNetwork.ProfileScope;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Payloads go from the client to the server through the Fabric receivers the mod registers. */
class WildBattleNetworkTest {
    /**
     * Every expected chat reply starts with this prefix.
     */
    private static final String PREFIX = "[Wild Battle API] ";

    @BeforeAll
    static void registerPackets() {
        // Registers the codecs and receivers once for the whole class; the tests rely on this
        // running before any connect or send.
        WildBattleNetwork.init();
    }

    @BeforeEach
    void freshConfig() throws Exception {
        // With the file gone, load falls back to defaults: the refusal test still reads "hard" for
        // both scopes after all its requests fail, so both defaults are hard.
        Files.deleteIfExists(Path.of("config", "wild_battle_api.json"));
        WildBattleAPIConfigManager.load();
    }

    @Test
    void payloadsSurviveTheirCodecsInFieldOrder() {
        assertWire(WildBattleNetwork.APPLY_PRESET_CODEC,
                new WildBattleNetwork.ApplyPresetPayload("hard"), "hard");
        // Field order is part of the check: this payload must write "boss" before "easy".
        assertWire(WildBattleNetwork.APPLY_PROFILE_PRESET_CODEC,
                new WildBattleNetwork.ApplyProfilePresetPayload("boss", "easy"), "boss", "easy");
        assertWire(WildBattleNetwork.OPEN_CONFIG_SCREEN_CODEC,
                new WildBattleNetwork.OpenConfigScreenPayload("medium", "custom"), "medium", "custom");
    }

    @Test
    void operatorAppliesPresetsAndIsAnswered() {
        class_3222 operator = connect(2);
        WildBattleNetwork.sendApplyPreset(WildBattleAIPreset.EXTREME);
        // A whole preset sets both scopes at once, wild and boss to extreme.
        assertSelected("extreme", "extreme");
        WildBattleNetwork.sendApplyProfilePreset(ProfileScope.WILD, WildBattleAIPreset.EASY);
        // A scoped preset changes only its own scope and leaves boss at extreme.
        assertSelected("easy", "extreme");
        WildBattleNetwork.sendApplyProfilePreset(ProfileScope.BOSS, WildBattleAIPreset.MEDIUM);
        assertSelected("easy", "medium");
        // One reply per request, in order, with the scope named and the preset name capitalised.
        assertEquals(List.of(PREFIX + "Applied preset: Extreme", PREFIX + "Applied wild preset: Easy",
                PREFIX + "Applied boss preset: Medium"), chat(operator));
    }

    @Test
    void refusesNonOperatorsAndReportsUnknownPresetsAndScopes() {
        // Level 0 is refused; the operator in the other tests connects at level 2.
        class_3222 player = connect(0);
        WildBattleNetwork.sendApplyPreset(WildBattleAIPreset.EASY);
        WildBattleNetwork.sendApplyProfilePreset(ProfileScope.BOSS, WildBattleAIPreset.EASY);
        assertEquals(List.of(PREFIX + "You need OP permission to change difficulty presets.",
                PREFIX + "You need OP permission to change difficulty presets."), chat(player));

        class_3222 operator = connect(2);
        // Raw payloads carry names that no preset or scope value has, which the send helpers
        // cannot produce.
        ClientPlayNetworking.send(new WildBattleNetwork.ApplyPresetPayload("legendary"));
        ClientPlayNetworking.send(new WildBattleNetwork.ApplyProfilePresetPayload("trainer", "easy"));
        ClientPlayNetworking.send(new WildBattleNetwork.ApplyProfilePresetPayload("wild", "legendary"));
        // An unknown scope is reported as a scope, and an unknown preset is reported the same way
        // whether it is global or scoped.
        assertEquals(List.of(PREFIX + "Unknown preset: legendary", PREFIX + "Unknown preset scope: trainer",
                PREFIX + "Unknown preset: legendary"), chat(operator));
        // Neither the refused nor the unknown requests moved the selections off their defaults.
        assertSelected("hard", "hard");
    }

    /**
     * Encodes the payload twice because reading the fields back consumes the buffer: one copy is
     * read as plain strings to check order and length, the other is decoded whole by the codec.
     */
    private static <T> void assertWire(class_9139<class_9129, T> codec, T payload, String... fields) {
        class_9129 buf = new class_9129();
        codec.encode(buf, payload);
        class_9129 wire = new class_9129();
        codec.encode(wire, payload);
        for (String field : fields) {
            // Each field is read back as a string in turn, so swapped fields fail on the first
            // mismatch.
            assertEquals(field, class_9135.field_48554.decode(wire));
        }
        // No bytes left over means the codec writes nothing beyond the listed fields.
        assertEquals(0, wire.readableBytes());
        // The round trip relies on the payload type's equals comparing its fields.
        assertEquals(payload, codec.decode(buf));
    }

    private static class_3222 connect(int permissionLevel) {
        class_3222 player = new class_3222("Player" + permissionLevel, permissionLevel);
        // The most recently connected player is the one that sends; in the refusal test the second
        // connect is what switches the replies to the operator.
        ClientPlayNetworking.connect(player);
        return player;
    }

    private static List<String> chat(class_3222 player) {
        // Turns each received message into its plain string so it can be compared with the
        // expected lines.
        return player.getReceivedMessages().stream().map(class_2561::getString).toList();
    }

    private static void assertSelected(String wild, String boss) {
        WildBattleAPIConfig config = WildBattleAPIConfigManager.get();
        assertEquals(wild, config.getSelectedWildPreset());
        assertEquals(boss, config.getSelectedBossPreset());
    }
}
