/*
 * Holds one word game's state (players, scores, per-round tile strings, moves and messages) and
 * turns it into a comma-separated text line and back. toString writes values in the same
 * positional order that GenerateGameFromValues reads from a 33-element array, and then adds MOVES
 * and MESSAGES sections that GenerateGameFromValues does not read. Tile strings are dot-separated
 * letter IDs, where an A suffix marks a double letter and a B suffix a double word.
 * LoadAllGameWordCharacters and FindAllWords turn those IDs into letters through TilesDictionary.
 * FindAllWords searches the grid for dictionary words and scores each one, adding a length bonus
 * from GetAdditionalScoreForWordLength.
 */
package com.brinotro.tilesbypost;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Game {
    public static int MoveDurationTotalSeconds = 120;

    /**
     * The same pattern both formats dates in toString and parses them in GenerateGameFromValues,
     * so a change here affects both directions; Locale.US keeps day and month names fixed whatever
     * the device locale.
     */
    private static SimpleDateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US);

    public int ID;
    public GameType Type = GameType.Online;
    public int LanguageID;
    public String TilesRound0;
    public String TilesRound1;
    public String TilesRound2;
    public String WhitePlayer = "";
    public String BlackPlayer = "";
    public boolean PlayerIsWhite;
    public int WhiteScore;
    public int BlackScore;
    public int OpponentRank;
    public int PlayerRank;
    public int PlayerPreRank;
    public boolean GameOver;
    public boolean GameOverResultSeen;
    public boolean IsRanked;
    public boolean Rejected;
    public boolean GameWasAccepted;
    public Date FirstMoveDate = new Date();
    public Date LastMoveDate = new Date();
    public int LastMessageViewedIndex = -1;
    public int LastMoveResultViewedIndex;

    /**
     * The index in this list fixes a move's colour and round: even indices are black and odd
     * indices white, and each round spans two moves (0-1, 2-3, then 4 onward).
     */
    public ArrayList<Move> AllMoves = new ArrayList<Move>();
    public ArrayList<Message> Messages = new ArrayList<Message>();
    // Helper properties.
    public boolean IsActivelyPlaying;
    public boolean IsArchived;

    public boolean IsVsEveryone;
    public int VsEveryoneGameID;
    public boolean VsEveryoneResultScoresIsFinished;
    public int VsEveryoneResultPlayerCount;
    public int VsEveryonePlayerRank;
    public String VsEveryoneScores = "";

    public boolean IsPractice;
    public int PracticeGameID;

    // Point and word totals for the game.
    public int TotalPointsAvailable;
    public int TotalPointsFound;
    public int TotalWordsAvailable;
    public int TotalWordsFound;

    // Helper for determining if the next move is white's.
    public boolean IsWhiteMove() {
        // Black moves first, so an odd count means white is next: with 1 move it is white's turn,
        // and an empty list gives black's turn.
        return AllMoves.size() % 2 == 1;
    }

    // Helper for returning the opponent name.
    public String GetOpponentName() {
        // Returns empty when WhitePlayer is null, the literal text "null" or blank; only
        // WhitePlayer is tested, even when the opponent is the black player.
        if (WhitePlayer == null || WhitePlayer.equals("null")
                || WhitePlayer.trim().equals("")) {
            return "";
        }
        return PlayerIsWhite ? BlackPlayer : WhitePlayer;
    }

    // Helper to determine if it is the players move or not.
    public boolean IsPlayersMove() {
        // True when the last move is the player's own colour and not yet submitted (for a white
        // player, IsBlack false != true), or when the move parity gives the player's colour; e.g.
        // a white player facing one submitted black move gets true through IsWhiteMove.
        return (GetLastMove() != null && GetLastMove().IsBlack != PlayerIsWhite && !GetLastMove().WasSubmitted)
                || (IsWhiteMove() && PlayerIsWhite) || (!IsWhiteMove() && !PlayerIsWhite);
    }

    public Move GetLastMove() {
        if (AllMoves.size() == 0) {
            return null;
        }
        return AllMoves.get(AllMoves.size() - 1);
    }

    /**
     * Fills LettersString for each found word that has none, rebuilding it from the word's grid
     * indices into the tile string of that move's round; words that already have letters are left
     * as they are.
     */
    public void LoadAllGameWordCharacters() {
        for (int i = 0; i < AllMoves.size(); i++) {
            // Get the tiles string for this move's round.
            String tiles;
            // Two moves share each round's tiles: moves 0-1 use round 0, moves 2-3 round 1, and
            // every later move round 2.
            if (i == 0 || i == 1) {
                tiles = TilesRound0;
            } else if (i == 2 || i == 3) {
                tiles = TilesRound1;
            } else {
                tiles = TilesRound2;
            }
            String[] tilesStringArray = tiles.split("\\.");

            Move move = AllMoves.get(i);
            StringBuilder wordBuilder = new StringBuilder();
            for (Word word : move.FoundWords) {
                if (word.LettersString == null) {
                    // One builder is reused across words, so it is cleared before each word is
                    // rebuilt.
                    wordBuilder.setLength(0);
                    for (Integer foundGridIndex : word.GridIndicies) {
                        String tileString = tilesStringArray[foundGridIndex];
                        // Strips the modifier markers so only the numeric letter ID is parsed,
                        // e.g. "12A" becomes 12.
                        tileString = tileString.replace("A", "").replace("B", "");
                        int letterId = Integer.parseInt(tileString);
                        String letter = TilesDictionary.getInstance().GetLetterStringForLetterID(letterId, this.LanguageID);
                        wordBuilder.append(letter);
                    }
                    // Set the letters value.
                    word.LettersString = wordBuilder.toString();
                }

            }
        }
    }

    @Override
    public String toString() {
        StringBuilder returnString = new StringBuilder();
        returnString.append(this.ID + ",");
        returnString.append(this.Type.toString() + ",");
        returnString.append(this.LanguageID + ",");
        // Each present round is followed by "-", giving e.g. "r0-r1-r2-"; split("-") in the parser
        // drops the trailing empty piece.
        if (this.TilesRound0 != null) {
            returnString.append(this.TilesRound0);
            returnString.append("-");
        }
        if (this.TilesRound1 != null) {
            returnString.append(this.TilesRound1);
            returnString.append("-");
        }
        if (this.TilesRound2 != null) {
            returnString.append(this.TilesRound2);
            returnString.append("-");
        }
        // This order must match indices 4 to 32 read in GenerateGameFromValues, since the values
        // carry no names and are read only by position.
        returnString.append("," + PlayerIsWhite + "," + WhitePlayer + ","
                + BlackPlayer + "," + WhiteScore + "," + BlackScore + ","
                + OpponentRank + "," + PlayerRank + "," + PlayerPreRank + ","
                + GameOver + "," + GameOverResultSeen + "," + Rejected + ","
                + IsRanked + "," + df.format(FirstMoveDate) + ","
                + df.format(LastMoveDate) + "," + GameWasAccepted + ","
                + LastMessageViewedIndex + "," + IsVsEveryone + ","
                + VsEveryoneGameID + "," + VsEveryoneResultScoresIsFinished
                + "," + VsEveryoneResultPlayerCount + "," + VsEveryonePlayerRank + "," + VsEveryoneScores + ","
                + IsPractice + "," + PracticeGameID + "," + TotalPointsAvailable + "," + TotalPointsFound + ","
                + TotalWordsAvailable + "," + TotalWordsFound + "," + LastMoveResultViewedIndex + ",");
        // Marker lines enclose one line per move and one per message, each written by that
        // object's own toString.
        returnString.append("\nMOVES:\n");

        for (int i = 0; i < AllMoves.size(); i++) {
            returnString.append(AllMoves.get(i).toString() + "\n");
        }
        returnString.append("ENDMOVES\n");
        returnString.append("MESSAGES:\n");
        for (int i = 0; i < Messages.size(); i++) {
            returnString.append(Messages.get(i).toString() + "\n");
        }
        returnString.append("ENDMESSAGES\n");

        return returnString.toString();
    }

    /**
     * Requires exactly 33 values in toString order. Null input or a wrong count throws Error, and
     * any other parse failure is logged and rethrown as Error, except bad dates, which fall back
     * to the current time.
     */
    public static Game GenerateGameFromValues(String[] gameValues) {
        if (gameValues == null) {
            throw new Error("gameValues was null.");
        }
        if (gameValues.length != 33) {
            throw new Error("gameValues length (" + gameValues.length + ") was not correct.");
        }

        Game returnGame = new Game();

        try {
            returnGame.ID = Integer.parseInt(gameValues[0]);
            // Any type other than "Local", compared ignoring case, becomes Online.
            if (gameValues[1].compareToIgnoreCase("Local") == 0) {
                returnGame.Type = GameType.Local;
            } else {
                returnGame.Type = GameType.Online;
            }
            returnGame.LanguageID = Integer.parseInt(gameValues[2]);
            // "r0-r1-r2" fills all three rounds; fewer pieces leave the later rounds null.
            String roundTiles[] = gameValues[3].split("-");
            if (roundTiles.length > 0) {
                returnGame.TilesRound0 = roundTiles[0];
            }
            if (roundTiles.length > 1) {
                returnGame.TilesRound1 = roundTiles[1];
            }
            if (roundTiles.length > 2) {
                returnGame.TilesRound2 = roundTiles[2];
            }
            // Only "true", ignoring case, yields true; every other text, including "1" or "yes",
            // yields false.
            returnGame.PlayerIsWhite = (gameValues[4].compareToIgnoreCase("true") == 0) ? true : false;
            returnGame.WhitePlayer = gameValues[5];
            returnGame.BlackPlayer = gameValues[6];
            returnGame.WhiteScore = Integer.parseInt(gameValues[7]);
            returnGame.BlackScore = Integer.parseInt(gameValues[8]);
            returnGame.OpponentRank = Integer.parseInt(gameValues[9]);
            returnGame.PlayerRank = Integer.parseInt(gameValues[10]);
            returnGame.PlayerPreRank = Integer.parseInt(gameValues[11]);
            returnGame.GameOver = (gameValues[12].compareToIgnoreCase("true") == 0) ? true : false;
            returnGame.GameOverResultSeen = (gameValues[13].compareToIgnoreCase("true") == 0) ? true : false;
            returnGame.Rejected = (gameValues[14].compareToIgnoreCase("true") == 0) ? true : false;
            returnGame.IsRanked = (gameValues[15].compareToIgnoreCase("true") == 0) ? true : false;
            // A separate try lets a bad date reset both dates to now, even if only the second one
            // fails, without failing the whole load.
            try {
                returnGame.FirstMoveDate = df.parse(gameValues[16]);
                returnGame.LastMoveDate = df.parse(gameValues[17]);
            } catch (Exception e) {
                returnGame.FirstMoveDate = new Date();
                returnGame.LastMoveDate = new Date();
            }
            returnGame.GameWasAccepted = (gameValues[18].compareToIgnoreCase("true") == 0) ? true : false;
            returnGame.LastMessageViewedIndex = Integer.parseInt(gameValues[19]);
            returnGame.IsVsEveryone = (gameValues[20].compareToIgnoreCase("true") == 0) ? true : false;
            returnGame.VsEveryoneGameID = Integer.parseInt(gameValues[21]);
            returnGame.VsEveryoneResultScoresIsFinished = (gameValues[22].compareToIgnoreCase("true") == 0) ? true : false;
            returnGame.VsEveryoneResultPlayerCount = Integer.parseInt(gameValues[23]);
            returnGame.VsEveryonePlayerRank = Integer.parseInt(gameValues[24]);
            returnGame.VsEveryoneScores = gameValues[25];
            returnGame.IsPractice = (gameValues[26].compareToIgnoreCase("true") == 0) ? true : false;
            returnGame.PracticeGameID = Integer.parseInt(gameValues[27]);
            returnGame.TotalPointsAvailable = Integer.parseInt(gameValues[28]);
            returnGame.TotalPointsFound = Integer.parseInt(gameValues[29]);
            returnGame.TotalWordsAvailable = Integer.parseInt(gameValues[30]);
            returnGame.TotalWordsFound = Integer.parseInt(gameValues[31]);
            returnGame.LastMoveResultViewedIndex = Integer.parseInt(gameValues[32]);
        } catch (Exception e) {
            Log.e("TilesByPost", "Failure to load game from values.");
            throw new Error("Error reading a gameValue: " + e.toString());
        }
        return returnGame;
    }

    public enum GameOverResult {
        Win, Draw, Loss,
    }

    public GameOverResult GetGameOverResult() {
        // A resignation decides the result regardless of score: the player wins when the opponent resigned.
        Move lastMove = GetLastMove();
        if (lastMove != null && lastMove.Resign) {
            // IsBlack equal to PlayerIsWhite means the resigning move was the opponent's colour: a
            // white player against a black resignation (IsBlack true) gets Win, and the player's
            // own resignation gets Loss.
            if (lastMove.IsBlack == this.PlayerIsWhite) {
                return Game.GameOverResult.Win;
            } else {
                return Game.GameOverResult.Loss;
            }
        }
        // Without a resignation the stored WhiteScore and BlackScore decide the result, not totals
        // recomputed from AllMoves.
        if (WhiteScore == BlackScore) {
            return Game.GameOverResult.Draw;
        } else if (WhiteScore > BlackScore) {
            return this.PlayerIsWhite ? Game.GameOverResult.Win : Game.GameOverResult.Loss;
        } else {
            return this.PlayerIsWhite ? Game.GameOverResult.Loss : Game.GameOverResult.Win;
        }
    }

    // Finds every word in the tile grid, allowing the same word at different scores.
    public static ArrayList<Word> FindAllWords(String tiles, int languageID, FindAllWordsResult outParams) {
        // Both out counters are reset before use, so outParams holds only this grid's totals
        // afterwards; the returned list holds one Word for each distinct word-and-score pair.
        outParams.goodWordCount = 0;
        outParams.totalPointsAvailable = 0;
        // Each dot-separated piece is one grid cell in order, so a cell's position here is the
        // grid index used by the search nodes.
        String[] tilesStringArray = tiles.split("\\.");

        // Get letter for each tile. These letters are indexed the same as the tiles.
        ArrayList<String> letters = new ArrayList<String>();
        ArrayList<Tile.TileScoreModifier> tileScoreModifiers = new ArrayList<Tile.TileScoreModifier>();

        // Seed word nodes list with one letter prefixes, at each index. Keep a list of word/score pairs so that we don't report them again.
        ArrayList<WordSearchNode> wordNodes = new ArrayList<WordSearchNode>();
        ArrayList<String> seenWords = new ArrayList<String>();

        ArrayList<Word> foundWords = new ArrayList<Word>();

        // Prepopulate the word nodes list with a node for each character in a tile grid.
        int i = 0;
        // An A marks a double-letter cell and a B a double-word cell; the marker is removed before
        // parsing, and a piece with neither marker is parsed as it is.
        for (String tileString : tilesStringArray) {
            Tile.TileScoreModifier tsm = Tile.TileScoreModifier.None;
            int letterID = 0;
            if (tileString.contains("A")) {
                tsm = Tile.TileScoreModifier.DoubleLetter;
                tileString = tileString.replace("A", "");
                letterID = Integer.parseInt(tileString);
            } else if (tileString.contains("B")) {
                tsm = Tile.TileScoreModifier.DoubleWord;
                tileString = tileString.replace("B", "");
                letterID = Integer.parseInt(tileString);
            } else {
                letterID = Integer.parseInt(tileString);
            }
            String letter = TilesDictionary.getInstance().GetLetterStringForLetterID(letterID, languageID);

            letters.add(letter);
            tileScoreModifiers.add(tsm);

            // Each cell seeds a one-letter search node at its own index, so words can start
            // anywhere in the grid.
            WordSearchNode wordNode = new WordSearchNode();
            wordNode.AddLetter(letter, i);
            wordNodes.add(wordNode);
            i++;
        }

        // Nodes are taken from the end of the list, making the search depth-first: each node is
        // tested as a whole word and then extended only to neighbours whose letters still form a
        // valid dictionary prefix.
        while (wordNodes.size() > 0) {
            WordSearchNode currentNode = wordNodes.get(wordNodes.size() - 1);
            wordNodes.remove(wordNodes.size() - 1);

            if (TilesDictionary.getInstance().IsValidWord(currentNode.curWordPrefix.toString(), languageID)) {
                // The current prefix is a word.
                Word foundWord = new Word();
                foundWord.LettersString = currentNode.curWordPrefix.toString();

                // Example: three cells scoring 1, 2 (double letter) and 1 (double word) give
                // tilePoints 1+4+1 = 6 and multiplier 2, and with the 3-tile bonus of 3 the score
                // is 2*6+3 = 15.
                int multiplier = 1;
                int tilePoints = 0;
                for (Integer gridIndex : currentNode.gridIndices) {
                    // Get the letters and multipliers based on the grid index.
                    String gridLetters = letters.get(gridIndex);
                    Tile.TileScoreModifier gridTsm = tileScoreModifiers.get(gridIndex);
                    int gridScore = TilesDictionary.getInstance().GetScoreForLetterString(gridLetters, languageID);
                    if (gridTsm == Tile.TileScoreModifier.DoubleLetter) {
                        gridScore *= 2;
                    } else if (gridTsm == Tile.TileScoreModifier.DoubleWord) {
                        multiplier *= 2;
                    }
                    tilePoints += gridScore;
                }
                foundWord.ScoreTilePoints = tilePoints;
                foundWord.ScoreMultiplier = multiplier;
                foundWord.ScoreTileCountBonus += GetAdditionalScoreForWordLength(currentNode.gridIndices.size());
                int wordScore = multiplier * tilePoints + foundWord.ScoreTileCountBonus;

                // Set the grid indices value.
                foundWord.GridIndicies = new ArrayList<Integer>(currentNode.gridIndices);
                foundWord.Score = wordScore;

                // Add on to our running points available.
                outParams.totalPointsAvailable += wordScore;

                // The seenWords list compares on word and score.
                String findWordText = currentNode.curWordPrefix + Integer.toString(foundWord.Score);

                if (false == seenWords.contains(findWordText)) {
                    seenWords.add(findWordText);
                    foundWords.add(foundWord);
                    // For language 0, words ending in "S" are returned but left out of
                    // goodWordCount.
                    if (languageID == 0 && currentNode.curWordPrefix.toString().endsWith("S")) {
                        // We won't count this "S" pluralized words in our good word count.
                    } else {
                        // We'll count all other words in our good word count.
                        outParams.goodWordCount += 1;
                    }
                }
            }

            // Get next neighbor nodes for this node.
            for (WordSearchNode neighborWordNode : currentNode.GetNextNeighborNodesWithLettersArray(letters)) {
                // Check if this neighbor is a valid prefix of a word before adding it to the wordNodes list.
                if (TilesDictionary.getInstance().IsValidPrefix(neighborWordNode.curWordPrefix.toString(), languageID)) {
                    wordNodes.add(neighborWordNode);
                }
            }
        }

        return foundWords;
    }

    // This method looks in the Moves array to find out how many actual moves have been completed.
    // The last move is not counted if it has not been submitted yet.
    public int GetFinishedMovesCount() {
        // The count includes an unsubmitted last move only once it is submitted: 3 moves with an
        // unsubmitted last one give 2.
        if (AllMoves == null) {
            return 0;
        }
        if (AllMoves.size() == 0) {
            return 0;
        }

        int movesCount = AllMoves.size();
        Move lastMove = GetLastMove();
        if (lastMove != null) {
            if (lastMove.WasSubmitted == false) {
                movesCount--;
            }
        }

        return movesCount;
    }

    // Totals the white score over all moves in the game.
    public int CalculateTotalWhiteScoreIncludingUnSubmittedMove() {
        // Every white move's Score counts here, including an unsubmitted last move.
        int whiteTotalScore = 0;

        for (int i = 0; i < AllMoves.size(); i++) {
            Move move = AllMoves.get(i);
            if (move.IsBlack == false) {
                whiteTotalScore += move.Score;
            }
        }

        return whiteTotalScore;
    }

    // Totals the black score over all moves in the game.
    public int CalculateTotalBlackScoreIncludingUnSubmittedMove() {
        // Every black move's Score counts here, including an unsubmitted last move.
        int blackTotalScore = 0;

        for (int i = 0; i < AllMoves.size(); i++) {
            Move move = AllMoves.get(i);
            if (move.IsBlack == true) {
                blackTotalScore += move.Score;
            }
        }

        return blackTotalScore;
    }

    public int CalculateBlackScoreForAllCompletedRounds() {
        int total = 0;
        // Round i is move 2i (black) and move 2i+1 (white). A round counts only once white's move
        // in it IsFinished.
        for (int i = 0; i < 3; i++) { // For each round.
            // The size check ensures the white move of round i exists; since only three rounds are
            // checked, moves beyond index 5 are never read.
            if (AllMoves.size() > (2 * i) + 1) {
                Move black = AllMoves.get(2 * i);
                Move white = AllMoves.get((2 * i) + 1);
                if (white.IsFinished) {
                    total += black.Score;
                }
            }
        }
        return total;
    }

    /**
     * Adds a bonus by tile count: under 3 tiles gives 0, 3 to 7 tiles give 3, 6, 12, 20 and 30,
     * and longer words give (n-5)*15, e.g. 8 tiles give 45.
     */
    public static int GetAdditionalScoreForWordLength(int wordTileCount) {
        int returnAdditionalWordScore = 0;

        if (wordTileCount == 3) {
            returnAdditionalWordScore = 3;
        } else if (wordTileCount == 4) {
            returnAdditionalWordScore = 6;
        } else if (wordTileCount == 5) {
            returnAdditionalWordScore = 12;
        } else if (wordTileCount == 6) {
            returnAdditionalWordScore = 20;
        } else if (wordTileCount == 7) {
            returnAdditionalWordScore = 30;
        } else {
            if (wordTileCount > 7) {
                returnAdditionalWordScore = ((wordTileCount - 5) * 15);
            }
        }
        return returnAdditionalWordScore;
    }
}
