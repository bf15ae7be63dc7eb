// Stand-in for Brigadier's SuggestionsBuilder: only what the mod's suggestion provider names; nothing asks
// for suggestions here, so no builder is ever made.
package com.mojang.brigadier.suggestion;

import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    public SuggestionsBuilder suggest(int value) {
        return this;
    }

    public Suggestions build() {
        return new Suggestions();
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(build());
    }
}
