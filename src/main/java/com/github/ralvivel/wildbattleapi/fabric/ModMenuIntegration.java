/*
 * Plugs the mod into the Mod Menu config button by building a WildBattleDifficultyScreen from the
 * parent screen it receives.
 */
package com.github.ralvivel.wildbattleapi.fabric;

import com.github.ralvivel.wildbattleapi.client.WildBattleDifficultyScreen;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public class ModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return WildBattleDifficultyScreen::new;
    }
}
