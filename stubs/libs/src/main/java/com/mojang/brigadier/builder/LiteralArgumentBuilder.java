// Stand-in for brigadier's LiteralArgumentBuilder, for building and running the mod outside the game.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.StringReader;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    protected LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    public String getLiteral() {
        return literal;
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    /** The dispatcher hands a literal only the word that names it. */
    @Override
    public Object parse(StringReader reader) {
        // Skips without checking; brigadier's literal node throws unless the text matches.
        reader.setCursor(reader.getCursor() + literal.length());
        return literal;
    }
}
