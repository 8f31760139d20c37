package com.brinotro.tilesbypost;

import java.util.Comparator;

/**
 * Compares game2 to game1, which puts the newest LastMoveDate first.
 */
public class GameOverComparer implements Comparator<Game> {
    @Override
    public int compare(Game game1, Game game2) {
        // Compare by last move date so recently moved items are first.
        return game2.LastMoveDate.compareTo(game1.LastMoveDate);
    }
}
