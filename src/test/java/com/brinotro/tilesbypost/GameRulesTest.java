/*
 * Checks that Game.GetGameOverResult settles a resigned game by who resigned, not by score: for
 * all four pairings of the player's colour and the resigning side, the player loses exactly when
 * the resigning move is theirs.
 */
package com.brinotro.tilesbypost;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The game-over result that the summary, the stats and the trimmed-game entries rest on. */
public class GameRulesTest
{
    @Test
    public void resignationLosesForTheSideThatResigned()
    {
        for ( boolean playerIsWhite : new boolean[] { false, true } )
        {
            for ( boolean resignerIsBlack : new boolean[] { false, true } )
            {
                Game game = new Game();
                game.PlayerIsWhite = playerIsWhite;
                game.WhiteScore = 50;
                game.BlackScore = 10;
                Move resign = new Move();
                resign.IsBlack = resignerIsBlack;
                resign.Resign = true;
                game.AllMoves.add(resign);

                // The resigner is the player when the colours match, e.g. white player, black
                // resigner: true != true is false, so a win even though white leads 50 to 10.
                boolean playerResigned = resignerIsBlack != playerIsWhite;
                assertEquals(playerResigned ? Game.GameOverResult.Loss : Game.GameOverResult.Win, game.GetGameOverResult());
            }
        }
    }
}
