// Stand-in for the game (a server with one player, and the player's client when asked), for running the mod outside the game.
package com.github.ralvivel.standingame;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

import net.minecraft.class_2168;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * {@code StandInGame [--neoforge] [--client]}: loads the mod with the Fabric (default) or NeoForge
 * loader part, starts the server with one player, then plays the session script read from standard
 * input, one line at a time:
 * <ul>
 *   <li>{@code /<command>}: the player types a command;</li>
 *   <li>{@code op true|false}: makes the player an operator or not (an operator from the start);</li>
 *   <li>{@code battle <file.json>}: a wild battle described by the file (see {@link WildBattle});</li>
 *   <li>{@code config}: opens the mod's config screen from the mod list (Mod Menu, NeoForge's mod list);</li>
 *   <li>{@code click <button>}: presses a button of the open screen, by its number or the start of its text.</li>
 * </ul>
 * Blank lines and lines starting with {@code #} are skipped. The working directory is the game folder.
 */
public final class StandInGame {
    private static final String PLAYER_NAME = "Player";

    private final LoaderPart loader;
    private final boolean client;
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    private class_3222 player;
    private boolean op = true;
    private String shownScreen = "";

    private StandInGame(LoaderPart loader, boolean client) {
        this.loader = loader;
        this.client = client;
    }

    public static void main(String[] args) throws Exception {
        boolean neoForge = List.of(args).contains("--neoforge");
        boolean client = List.of(args).contains("--client");
        LoaderPart loader = neoForge ? new NeoForgeLoaderPart() : new FabricLoaderPart();
        System.out.println("[game] Stand-in game on " + loader.name() + (client ? ", client" : ", dedicated server")
                + ", game folder " + Path.of("").toAbsolutePath());
        loader.load(client);

        StandInGame game = new StandInGame(loader, client);
        loader.registerCommands(game.dispatcher);
        game.join();
        game.play(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        System.out.println("[game] Session over");
    }

    /** The player (re)joins, with the permission level of an operator or not. */
    private void join() {
        player = loader.join(PLAYER_NAME, op, client);
        System.out.println("[game] " + PLAYER_NAME + " joined" + (op ? " as an operator" : ""));
    }

    private void play(BufferedReader in) throws Exception {
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println();
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 2);
            String argument = words.length > 1 ? words[1] : "";
            try {
                if (line.startsWith("/")) {
                    command(line.substring(1));
                } else {
                    switch (words[0]) {
                        case "op" -> {
                            op = Boolean.parseBoolean(argument);
                            join();
                        }
                        case "battle" -> WildBattle.start(callerPath(argument));
                        case "config" -> clientOnly(() -> class_310.method_1551().method_1507(
                                loader.configScreen(class_310.method_1551().field_1755)));
                        case "click" -> clientOnly(() -> click(argument));
                        default -> System.out.println("[game] Unknown session line: " + line);
                    }
                }
            } catch (IOException e) {
                System.out.println("[game] Failed: " + e);
            } catch (Exception e) {
                System.out.println("[game] Failed: " + e);
                e.printStackTrace(System.out);
            }
            showScreen();
        }
    }

    /** The command runs as the player, at the player's permission level; a command that cannot be parsed is shown as the game shows it. */
    private void command(String command) {
        class_2168 source = new class_2168(player, op ? 4 : 0);
        try {
            // The game reports any other exception from a command to the player as a failed
            // command. Here such an exception leaves this method, and play prints it with its
            // stack trace.
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            System.out.println("[game] " + e.getMessage());
        }
    }

    private void clientOnly(Runnable action) {
        if (client) {
            action.run();
        } else {
            System.out.println("[game] No client here: start the game with --client");
        }
    }

    private static void click(String which) {
        class_437 screen = class_310.method_1551().field_1755;
        if (screen == null) {
            System.out.println("[game] No screen is open");
            return;
        }
        List<class_4185> buttons = screen.method_25396();
        class_4185 button = which.matches("\\d+") && Integer.parseInt(which) - 1 < buttons.size()
                ? buttons.get(Integer.parseInt(which) - 1)
                : buttons.stream().filter(b -> b.method_25369().getString().toLowerCase().startsWith(which.toLowerCase()))
                        .findFirst().orElse(null);
        if (button == null) {
            System.out.println("[game] No button \"" + which + "\" on the screen");
            return;
        }
        System.out.println("[game] Click: " + button.method_25369().getString());
        button.method_25306();
    }

    /** Prints the client's screen and its buttons whenever they changed. */
    private void showScreen() {
        if (!client) {
            return;
        }
        class_437 screen = class_310.method_1551().field_1755;
        StringBuilder shown = new StringBuilder();
        if (screen != null) {
            shown.append("[screen] ").append(screen.method_25440().getString());
            List<class_4185> buttons = screen.method_25396();
            for (int i = 0; i < buttons.size(); i++) {
                shown.append("\n[screen]   ").append(i + 1).append(". [").append(buttons.get(i).method_25369().getString()).append(']');
            }
        } else if (!shownScreen.isEmpty()) {
            shown.append("[screen] closed");
        }
        if (!Objects.equals(shown.toString(), shownScreen) && !shown.isEmpty()) {
            System.out.println(shown);
        }
        shownScreen = screen == null ? "" : shown.toString();
    }

    /** A path in the session script is taken from the folder the game was started from, not the game folder. */
    private static Path callerPath(String path) {
        return Path.of(System.getProperty("standin.callerDir", "")).resolve(path);
    }
}
