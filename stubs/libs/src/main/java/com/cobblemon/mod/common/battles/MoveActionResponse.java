// Stand-in for Cobblemon's MoveActionResponse, for building and running the mod outside the game.
package com.cobblemon.mod.common.battles;

import org.jetbrains.annotations.Nullable;

/** Uses a move, on a target position when the move takes one, with a gimmick (e.g. "terastal") when given. */
public class MoveActionResponse extends ShowdownActionResponse {
    private final String moveName;
    @Nullable private final String targetPnx;
    @Nullable private final String gimmickID;

    public MoveActionResponse(String moveName, @Nullable String targetPnx, @Nullable String gimmickID) {
        this.moveName = moveName;
        this.targetPnx = targetPnx;
        this.gimmickID = gimmickID;
    }

    public String getMoveName() {
        return moveName;
    }

    @Override
    public String toShowdownString() {
        return "move " + moveName + (targetPnx != null ? " " + targetPnx : "") + (gimmickID != null ? " " + gimmickID : "");
    }
}
