/*
 * Lists the two ways a game can be played: online or locally.
 */
package com.brinotro.tilesbypost;

public enum GameType {
    Online,
    Local
}
