/*
 * Carries the difficulty menu's preset choices between client and server using three string-only
 * payloads. The client asks the server to apply either one preset or a preset for a wild or boss
 * scope. The server checks for permission level 2, resolves the string ids, applies the preset
 * through WildBattleAPIConfigManager and replies in chat. In the other direction the server sends
 * the currently selected wild and boss preset ids, and the client opens its difficulty screen with
 * them. Registering payloads and receivers is left to NetworkHelper, with guards so that each side
 * registers only once.
 */
package com.github.ralvivel.wildbattleapi.network;

import com.github.ralvivel.wildbattleapi.client.WildBattleAPIClient;
import com.github.ralvivel.wildbattleapi.config.WildBattleAIPreset;
import com.github.ralvivel.wildbattleapi.config.WildBattleAPIConfigManager;
import com.github.ralvivel.wildbattleapi.platform.NetworkHelper;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * Client/server networking for the difficulty menu.
 * <p>
 * Registers payload types and codecs, registers server receivers + client
 * handlers, and exposes client send helpers.
 */
public final class WildBattleNetwork {

    /**
     * Selector used to decide which preset-scope a request targets.
     * The wire-string identifiers are used inside
     * {@link ApplyProfilePresetPayload#scopeId()}.
     */
    public enum ProfileScope {
        /** Targets the preset used for wild encounters. */
        WILD("wild"),
        /** Targets the preset used for boss encounters. */
        BOSS("boss");

        /**
         * Wire string placed in ApplyProfilePresetPayload.scopeId; it is compared
         * case-insensitively when read back.
         */
        private final String id;

        ProfileScope(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        /**
         * Returns null for unknown text and for null input, because equalsIgnoreCase(null) is
         * false; for example, "BOSS" and "boss" both give BOSS.
         */
        public static ProfileScope fromId(String value) {
            for (ProfileScope scope : values()) {
                if (scope.id.equalsIgnoreCase(value)) {
                    return scope;
                }
            }
            return null;
        }
    }

    /**
     * Separate flags for the server and client registration paths; together with the synchronized
     * init methods, each path delegates to NetworkHelper at most once.
     */
    private static volatile boolean packetsRegistered = false;
    private static volatile boolean clientPacketsRegistered = false;

    /**
     * One identifier per payload, all in the wild_battle_api namespace; each is wrapped in the
     * matching type object below.
     */
    public static final class_2960 APPLY_PRESET_ID =
            class_2960.method_60655("wild_battle_api", "apply_preset");
    public static final class_2960 APPLY_PROFILE_PRESET_ID =
            class_2960.method_60655("wild_battle_api", "apply_profile_preset");
    public static final class_2960 OPEN_CONFIG_SCREEN_ID =
            class_2960.method_60655("wild_battle_api", "open_config_screen");

    /**
     * Each payload record returns one of these from method_56479, which ties a decoded payload to
     * its identifier.
     */
    public static final class_8710.class_9154<ApplyPresetPayload> APPLY_PRESET_TYPE =
            new class_8710.class_9154<>(APPLY_PRESET_ID);
    public static final class_8710.class_9154<ApplyProfilePresetPayload> APPLY_PROFILE_PRESET_TYPE =
            new class_8710.class_9154<>(APPLY_PROFILE_PRESET_ID);
    public static final class_8710.class_9154<OpenConfigScreenPayload> OPEN_CONFIG_SCREEN_TYPE =
            new class_8710.class_9154<>(OPEN_CONFIG_SCREEN_ID);

    /**
     * The single string field is the whole payload: presetId is written, and read back into the
     * record constructor.
     */
    public static final class_9139<class_9129, ApplyPresetPayload> APPLY_PRESET_CODEC =
            class_9139.method_56434(
                    class_9135.field_48554,
                    ApplyPresetPayload::presetId,
                    ApplyPresetPayload::new);

    /**
     * Writes scopeId and then presetId, and reads them back in the same order, so changing the
     * field order changes the wire format on both sides.
     */
    public static final class_9139<class_9129, ApplyProfilePresetPayload> APPLY_PROFILE_PRESET_CODEC =
            class_9139.method_56435(
                    class_9135.field_48554,
                    ApplyProfilePresetPayload::scopeId,
                    class_9135.field_48554,
                    ApplyProfilePresetPayload::presetId,
                    ApplyProfilePresetPayload::new);

    /**
     * Wild preset id first, then boss preset id, in the same order as the record's components.
     */
    public static final class_9139<class_9129, OpenConfigScreenPayload> OPEN_CONFIG_SCREEN_CODEC =
            class_9139.method_56435(
                    class_9135.field_48554,
                    OpenConfigScreenPayload::wildPresetId,
                    class_9135.field_48554,
                    OpenConfigScreenPayload::bossPresetId,
                    OpenConfigScreenPayload::new);

    private WildBattleNetwork() {
    }

    /**
     * Synchronized and guarded by the flag, so repeated calls during startup return without
     * registering twice.
     */
    public static synchronized void init() {
        if (packetsRegistered) {
            return;
        }
        packetsRegistered = true;
        NetworkHelper.registerPackets();
    }

    /**
     * Uses its own flag, so client registration is unaffected by whether server registration has
     * already run.
     */
    public static synchronized void initClient() {
        if (clientPacketsRegistered) {
            return;
        }
        clientPacketsRegistered = true;
        NetworkHelper.registerClientPackets();
    }

    /**
     * Sends a preset selection request to the server.
     */
    public static void sendApplyPreset(WildBattleAIPreset preset) {
        // A null preset sends nothing and gives no feedback.
        if (preset == null) {
            return;
        }
        NetworkHelper.sendToServer(new ApplyPresetPayload(preset.id()));
    }

    /**
     * Sends a scoped preset selection request to the server, so wild and
     * boss presets can be picked independently.
     */
    public static void sendApplyProfilePreset(ProfileScope scope, WildBattleAIPreset preset) {
        if (scope == null || preset == null) {
            return;
        }
        NetworkHelper.sendToServer(new ApplyProfilePresetPayload(scope.id(), preset.id()));
    }

    public static void sendOpenConfigScreen(class_3222 player) {
        // Reads the current config selection; null or blank ids go out as "custom", so the client
        // always gets a non-blank id.
        String wildPresetId = normalizePresetId(WildBattleAPIConfigManager.get().getSelectedWildPreset());
        String bossPresetId = normalizePresetId(WildBattleAPIConfigManager.get().getSelectedBossPreset());
        NetworkHelper.sendToPlayer(player, new OpenConfigScreenPayload(wildPresetId, bossPresetId));
    }

    public static void handleApplyPreset(class_3222 player, ApplyPresetPayload payload) {
        // The permission check runs before the id is looked up, so a player without OP gets only
        // the permission message and no config is changed.
        if (!player.method_5687(2)) {
            player.method_43496(class_2561.method_43470("[Wild Battle API] You need OP permission to change difficulty presets."));
            return;
        }
        // An unknown id sends back the raw text and leaves the config untouched.
        WildBattleAIPreset preset = WildBattleAIPreset.fromId(payload.presetId());
        if (preset == null) {
            player.method_43496(class_2561.method_43470("[Wild Battle API] Unknown preset: " + payload.presetId()));
            return;
        }
        WildBattleAPIConfigManager.applyPreset(preset);
        player.method_43496(class_2561.method_43470("[Wild Battle API] Applied preset: " + preset.displayName()));
    }

    public static void handleApplyProfilePreset(class_3222 player, ApplyProfilePresetPayload payload) {
        if (!player.method_5687(2)) {
            player.method_43496(class_2561.method_43470("[Wild Battle API] You need OP permission to change difficulty presets."));
            return;
        }
        // Permission, then scope, then preset are checked in that order; each failure sends its
        // own chat message and returns before anything is applied.
        ProfileScope scope = ProfileScope.fromId(payload.scopeId());
        if (scope == null) {
            player.method_43496(class_2561.method_43470("[Wild Battle API] Unknown preset scope: " + payload.scopeId()));
            return;
        }
        WildBattleAIPreset preset = WildBattleAIPreset.fromId(payload.presetId());
        if (preset == null) {
            player.method_43496(class_2561.method_43470("[Wild Battle API] Unknown preset: " + payload.presetId()));
            return;
        }
        // fromId never returns anything but WILD or BOSS, so the else branch handles BOSS only;
        // for example, scopeId "Wild" matches WILD and applies the wild preset.
        if (scope == ProfileScope.WILD) {
            WildBattleAPIConfigManager.applyWildPreset(preset);
            player.method_43496(class_2561.method_43470("[Wild Battle API] Applied wild preset: " + preset.displayName()));
        } else {
            WildBattleAPIConfigManager.applyBossPreset(preset);
            player.method_43496(class_2561.method_43470("[Wild Battle API] Applied boss preset: " + preset.displayName()));
        }
    }

    public static void handleOpenConfigScreenClient(OpenConfigScreenPayload payload) {
        // Runs on the client and hands both ids to the screen as they were received.
        WildBattleAPIClient.openDifficultyScreen(payload.wildPresetId(), payload.bossPresetId());
    }

    /**
     * For example, null or "  " becomes "custom", and any other string passes through unchanged.
     */
    private static String normalizePresetId(String presetId) {
        if (presetId == null || presetId.isBlank()) {
            return "custom";
        }
        return presetId;
    }

    /**
     * Each record's only behaviour is returning its type object; its fields are sent by the codec
     * declared above.
     */
    public record ApplyPresetPayload(String presetId) implements class_8710 {
        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return APPLY_PRESET_TYPE;
        }
    }

    public record ApplyProfilePresetPayload(String scopeId, String presetId) implements class_8710 {
        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return APPLY_PROFILE_PRESET_TYPE;
        }
    }

    public record OpenConfigScreenPayload(String wildPresetId, String bossPresetId) implements class_8710 {
        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return OPEN_CONFIG_SCREEN_TYPE;
        }
    }
}
