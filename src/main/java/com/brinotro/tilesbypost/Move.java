package com.brinotro.tilesbypost;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Represents a Move made by a player on a logical level (not really related to the UI)
 */
public class Move
{
    /**
     * True if the player has started their turn.
     */
    public boolean IsStarted;

    /**
     * True if the player has finished their turn.
     */
    public boolean IsFinished;

    /**
     * True if the player chose to resign.
     */
    public boolean Resign;

    /**
     * True if the player paused the game before the end of their turn.
     */
    public boolean IsPaused;

    /**
     * True if the game was ever paused this turn.
     */
    public boolean WasEverPaused;

    /**
     * True if the player submitted the move to the server.
     */
    public boolean WasSubmitted;

    /**
     * True if this move is played by black.
     */
    public boolean IsBlack;

    /**
     * The date and time when this move turn started.
     */
    public Date StartDateTime;

    /**
     * The time that the player was originally allocated to play this turn.
     */
    public int AllocatedTimeInterval;

    /**
     * The score of the player's turn.
     */
    public int Score;

    /**
     * The words that the player played to make the move.
     */
    public ArrayList<Word> FoundWords;

    /**
     * Locale.US keeps day and month names the same on every device, so strings written on one
     * device parse on another.
     */
    private static SimpleDateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US);

    /**
     * Constructor.
     */
    public Move()
    {
        FoundWords = new ArrayList<Word>();
        StartDateTime = new Date();
    }

    /**
     * Constructor for the Move object. Takes information in the turn-passing string format and transitions it into move structure.
     * Example of full move: "true,true,true,true,true,Tue Jun 19 14:19:01 2012,259200,18,8.0.1.2.3*10.5.4.3.6*"
     * @param turnString The string description of the move.
     * @param isBlack True if the player playing the move is playing black.
     */
    public Move(String turnString, boolean isBlack)
    {
        IsBlack = isBlack;
        // Any string containing "RESIGN" counts as a resignation, the rest is ignored, and the
        // start time becomes now.
        if (turnString.contains("RESIGN"))
        {
            FoundWords = new ArrayList<Word>();
            StartDateTime = new Date();
            IsStarted = true;
            IsFinished = true;
            WasSubmitted = true;
            Resign = true;
        }
        else
        {
            FoundWords = new ArrayList<Word>();
            Resign = false;

            // Fields in order: started, finished, paused, ever paused, submitted, start date,
            // allocated time, score, then optional words. Fewer than eight fields or a non-numeric
            // time or score throws.
            String[] args = turnString.split(",");
            IsStarted = (args[0].compareToIgnoreCase("true") == 0);
            IsFinished = (args[1].compareToIgnoreCase("true") == 0);
            IsPaused = (args[2].compareToIgnoreCase("true") == 0);
            WasEverPaused = (args[3].compareToIgnoreCase("true") == 0);
            WasSubmitted = (args[4].compareToIgnoreCase("true") == 0);

            try
            {
                // An unreadable date falls back to now instead of failing the whole move.
                StartDateTime = df.parse(args[5]);
            }
            catch (Exception ex)
            {
                StartDateTime = new Date();
            }
            AllocatedTimeInterval = Integer.parseInt(args[6]);
            Score = Integer.parseInt(args[7]);

            // With no words, toString ends in a trailing comma, and split drops the trailing empty
            // field, so only eight fields remain.
            if (args.length >= 9)
            {
                // "8.0.1.2.3*10.5.4.3.6*" gives two words: score 8 on tiles 0,1,2,3 and score 10
                // on tiles 5,4,3,6.
                String[] words = args[8].split("\\*");
                for (String word : words)
                {
                    String[] tiles = word.split("\\.");
                    Word w = new Word();
                    w.Score = Integer.parseInt(tiles[0]);
                    for (int i = 1; i < tiles.length; i++)
                        w.GridIndicies.add(Integer.parseInt(tiles[i]));
                    FoundWords.add(w);
                }
            }
        }
    }

    /**
     * Generates a move from local information and string data derrived from the server.
     * Looks like this "0.3.2*7.4.1.6*25.6.5.1.0.2*"
     * @param serverData The string data passed from the server.
     * @param isBlack The generated move's IsBlack is set to the opposite of this value.
     * @return The generated move class.
     */
    public static Move GenerateMoveFromServerData(String serverData, boolean isBlack)
    {
        // Server moves always come back as started, finished and submitted, and IsBlack is the
        // inverse of the argument.
        Move move = new Move();
        move.IsStarted = true;
        move.IsFinished = true;
        move.WasSubmitted = true;
        move.IsBlack = !isBlack;

        // Unlike the string constructor, this resignation check needs the whole string to match,
        // ignoring case.
        if(serverData.equalsIgnoreCase("RESIGN"))
        {
            move.Resign = true;
            return move;
        }

        move.Resign = false;
        String[] words = serverData.split("\\*");
        for(String word : words)
        {
            // This skips empty segments, such as those from "**", or an empty serverData, which
            // splits into one empty string.
            if(word.length() == 0)
                continue;

            String indicies[] = word.split("\\.");
            Word w = new Word();

            w.Score = Integer.parseInt(indicies[0]);
            for(int i = 1; i < indicies.length; i++)
                w.GridIndicies.add(Integer.parseInt(indicies[i]));
            move.FoundWords.add(w);
        }
        return move;
    }

    /**
     * Determines if a word is within the array list of found words for this turn.
     * @param potentialWord The word to check for.
     * @return True if the word exists in the list of found words. Else returns false.
     */
    public boolean IsWordAlreadyPlayed(Word potentialWord)
    {
        for(Word word : FoundWords)
        {
            // What counts as the same word is decided by Word.equals.
            if(potentialWord.equals(word))
                return true;
        }
        return false;
    }

    public String toString()
    {
        // A resigned move writes only "RESIGN"; when read back, StartDateTime becomes the current
        // time.
        if(Resign)
            return "RESIGN";

        StringBuilder s = new StringBuilder();
        // The field order must match the indices the string constructor reads, 0 to 7, with the
        // words last.
        s.append(IsStarted + "," + IsFinished + "," + IsPaused + "," + WasEverPaused + ","
                + WasSubmitted + "," + df.format(StartDateTime) + "," + AllocatedTimeInterval + "," +
                Score + ",");

        for(Word w : FoundWords)
        {
            s.append(w.Score);

            for(int i : w.GridIndicies)
                s.append("." + i);

            s.append('*');
        }
        return  s.toString();
    }

    /**
     * This writes only the words, in the form GenerateMoveFromServerData reads.
     */
    public String GetMoveAsServerString()
    {
        StringBuilder s = new StringBuilder();

        for(Word w : FoundWords)
        {
            s.append(w.Score);

            for(int i : w.GridIndicies)
                s.append("." + i);

            s.append('*');
        }
        return  s.toString();
    }
}
