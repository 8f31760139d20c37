package com.brinotro.tilesbypost;

import java.util.Comparator;

/**
 * Compares arg1 to arg0, which puts the newest LastMoveDate first.
 */
public class GameOverComparer implements Comparator<Game> {
    @Override
    public int compare(Game arg0, Game arg1) {
        // Compare by last move date so recently moved items are first.
        return arg1.LastMoveDate.compareTo(arg0.LastMoveDate);
    }
}
