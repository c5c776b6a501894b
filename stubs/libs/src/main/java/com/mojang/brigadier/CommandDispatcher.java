// Stand-in for brigadier's CommandDispatcher, for building and running the mod outside the game.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the registered command trees and runs a typed command: words are separated by single
 * spaces, each word must be read by a child the source may use (a literal of that name, else an
 * argument), and the last node must have a command.
 */
public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /**
     * Registering a literal twice keeps two separate trees here; brigadier merges them into one
     * node.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Failure failure = new Failure();
        Parsed<S> parsed = parse(roots, reader, source, Map.of(), failure);
        if (parsed == null) {
            throw failure.toException(input);
        }
        return parsed.command().run(new CommandContext<>(source, parsed.arguments()));
    }

    private record Parsed<S>(Command<S> command, Map<String, Object> arguments) {
    }

    /** The failure that got furthest into the input, as brigadier reports it. */
    private static final class Failure {
        private int cursor = -1;
        private String message;

        void note(int at, String why) {
            if (at > cursor || at == cursor && message == null && why != null) {
                cursor = at;
                message = why;
            }
        }

        CommandSyntaxException toException(String input) {
            String what = message != null ? message : "Unknown or incomplete command, see below for error";
            // This shows all input before the cursor, where brigadier shows at most the last ten
            // characters, after "...".
            return new CommandSyntaxException(what + " at position " + cursor + ": "
                    + input.substring(0, cursor) + "<--[HERE]");
        }
    }

    private Parsed<S> parse(List<ArgumentBuilder<S, ?>> nodes, StringReader reader, S source,
                            Map<String, Object> arguments, Failure failure) {
        int start = reader.getCursor();
        int space = reader.getString().indexOf(' ', start);
        String word = reader.getString().substring(start, space < 0 ? reader.getString().length() : space);
        // A word naming a literal child goes to that literal only; any other word to the arguments.
        List<ArgumentBuilder<S, ?>> candidates = new ArrayList<>();
        for (ArgumentBuilder<S, ?> node : nodes) {
            if (node instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word)) {
                candidates = List.of(node);
                break;
            }
            if (node instanceof RequiredArgumentBuilder) {
                candidates.add(node);
            }
        }
        for (ArgumentBuilder<S, ?> node : candidates) {
            if (!node.getRequirement().test(source)) {
                continue;
            }
            reader.setCursor(start);
            Map<String, Object> read = new HashMap<>(arguments);
            try {
                Object value = node.parse(reader);
                if (node instanceof RequiredArgumentBuilder<?, ?> argument) {
                    read.put(argument.getName(), value);
                }
            } catch (CommandSyntaxException e) {
                failure.note(start, e.getMessage());
                continue;
            }
            // A node must read a whole, non-empty word.
            if (reader.getCursor() == start || reader.canRead() && reader.peek() != ' ') {
                failure.note(start, null);
                continue;
            }
            if (!reader.canRead()) {
                if (node.getCommand() != null) {
                    return new Parsed<>(node.getCommand(), read);
                }
                failure.note(reader.getCursor(), null);
                continue;
            }
            reader.skip();
            Parsed<S> parsed = parse(node.getArguments(), reader, source, read, failure);
            if (parsed != null) {
                return parsed;
            }
        }
        failure.note(start, null);
        return null;
    }
}
