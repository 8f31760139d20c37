/*
 * Checks the four TilesLanguage classes and the shared TilesDictionary. For each language and
 * round it checks the generated tiles and rescoring every FindAllWords result from the tiles' own
 * letters, points and multipliers. It also checks word and prefix validity, practice game
 * creation, the letter id round trip and English ordinal suffixes. LoadLanguage must run before
 * any dictionary lookup for a language.
 */
package com.brinotro.tilesbypost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The four languages (ids 0 English, 1 Spanish, 2 French, 3 Norwegian): tiles, dictionaries and the games made from them. */
@RunWith(RobolectricTestRunner.class)
public class TilesLanguageTest
{
    /**
     * A singleton: a language loaded by one test stays loaded for the rest of the JVM.
     */
    private static final TilesDictionary dictionary = TilesDictionary.getInstance();

    /** Loads a language's dictionary asset as MainActivity.onStart does, waiting for the background load. */
    private static void LoadLanguage(int languageID) throws InterruptedException
    {
        MainActivity.mainContext = RuntimeEnvironment.getApplication();
        dictionary.InitWithPreferredLanguage(languageID);
        // Polls every 50 ms for up to 120 s. The loop gives up silently at the deadline, so the
        // assert after it supplies the failure with the language id.
        long deadline = System.currentTimeMillis() + 120000;
        while ( !dictionary.IsLanguagePrefixesLoaded(languageID) && System.currentTimeMillis() < deadline )
            Thread.sleep(50);
        assertTrue("dictionary " + languageID + " loaded", dictionary.IsLanguageLoaded(languageID));
    }

    @Test
    public void boardsOfAllRoundsHaveWordsThatFindAllWordsScores() throws Exception
    {
        for ( int languageID = 0; languageID < 4; languageID++ )
        {
            LoadLanguage(languageID);
            for ( int round = 0; round < 3; round++ )
            {
                String tiles = dictionary.GenerateTilesStringForRound(round, languageID);
                String[] tileStrings = tiles.split("\\.");
                // A board is sixteen dot-separated tiles.
                assertEquals(16, tileStrings.length);
                // round 1: one double-letter (A) and one double-word (B) tile; round 2: two A, one B
                assertEquals(round, tiles.length() - tiles.replace("A", "").length());
                assertEquals(round == 0 ? 0 : 1, tiles.length() - tiles.replace("B", "").length());

                ArrayList<Word> words = Game.FindAllWords(tiles, languageID, new FindAllWordsResult());
                assertFalse(languageID + ": " + tiles, words.isEmpty());
                for ( Word word : words )
                {
                    // letters and points as the tiles show them (TileView: by letter id)
                    StringBuilder letters = new StringBuilder();
                    int points = 0;
                    int multiplier = 1;
                    for ( int gridIndex : word.GridIndicies )
                    {
                        String tile = tileStrings[gridIndex];
                        // Drops the suffixes to get the numeric letter id, e.g. "7A" gives 7 and
                        // "7B" gives 7.
                        int letterID = Integer.parseInt(tile.replace("A", "").replace("B", ""));
                        letters.append(dictionary.GetLetterStringForLetterID(letterID, languageID));
                        // With tiles "3A", "5" and "7B" scoring 1, 2 and 3 points, points are
                        // 1*2+2+3 = 7 and the multiplier is 2. That gives 14 plus the length bonus
                        // for three tiles.
                        points += dictionary.GetScoreForLetterID(letterID, languageID) * (tile.endsWith("A") ? 2 : 1);
                        multiplier *= tile.endsWith("B") ? 2 : 1;
                    }
                    assertEquals(letters.toString(), word.LettersString);
                    assertTrue(dictionary.IsValidWord(word.LettersString, languageID));
                    assertEquals(word.LettersString, multiplier * points + Game.GetAdditionalScoreForWordLength(word.GridIndicies.size()), word.Score);
                }
            }
        }
    }

    @Test
    public void isValidWordAcceptsAWordOfTheLanguageAndRejectsAMadeUpOne() throws Exception
    {
        // ECOLE is école with its accent folded; AÑO and BLÅ keep their letters, which are tiles
        String[] words = { "HOUSE", "AÑO", "ECOLE", "BLÅ" };
        String[] madeUp = { "HOUSX", "AÑOZ", "ECOLX", "BLÅK" };
        for ( int languageID = 0; languageID < 4; languageID++ )
        {
            LoadLanguage(languageID);
            // The arrays are indexed by language id, so each word is checked only against its own
            // language.
            assertTrue(words[languageID], dictionary.IsValidWord(words[languageID], languageID));
            // The first two letters, such as "HO", must count as a valid prefix.
            assertTrue(words[languageID], dictionary.IsValidPrefix(words[languageID].substring(0, 2), languageID));
            assertFalse(madeUp[languageID], dictionary.IsValidWord(madeUp[languageID], languageID));
        }
    }

    @Test
    public void practiceGameFirstMoveListsTheBoardsWords() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        for ( int languageID = 0; languageID < 4; languageID++ )
        {
            LoadLanguage(languageID);
            TestServer.PutSettings("languageID", Integer.toString(languageID));

            // CreatePracticeGame returns the new game's id and reads the languageID setting
            // written just above.
            Game game = MainActivity.GetGameWithID(MainActivity.CreatePracticeGame(app));

            assertTrue(game.IsPractice);
            assertEquals(languageID, game.LanguageID);
            ArrayList<Word> boardWords = Game.FindAllWords(game.TilesRound0, languageID, new FindAllWordsResult());
            assertFalse(boardWords.isEmpty());
            // The first move already holds the full word list of the round 0 board, and its size
            // becomes TotalWordsAvailable.
            assertEquals(boardWords, game.AllMoves.get(0).FoundWords);
            assertEquals(boardWords.size(), game.TotalWordsAvailable);
        }
    }

    @Test
    public void letterIDsAndStringsAreInversesAndEnglishOrdinalsFollowTheTeens()
    {
        // Built directly, so no dictionary asset has to be loaded for these checks.
        TilesLanguage[] languages = { new TilesLanguageEnglish(), new TilesLanguageSpanish(), new TilesLanguageFrench(), new TilesLanguageNorwegian() };
        for ( TilesLanguage language : languages )
        {
            ArrayList<String> bag = language.GetTilesBag();
            assertTrue(bag.size() >= 16);
            for ( String letter : bag )
            {
                int letterID = language.GetLetterIDForLetterString(letter);
                assertTrue(letter, letterID >= 0);
                assertEquals(letter, language.GetLetterStringForLetterID(letterID));
                // Every bag letter must already be upper case.
                assertEquals(letter.toUpperCase(), letter);
            }
        }
        String[] english = { "1st", "2nd", "3rd", "4th", "11th", "12th", "13th", "21st", "22nd", "100th", "101st" };
        for ( String ordinal : english )
            assertEquals(ordinal, ordinal.replaceAll("[0-9]", ""), dictionary.GetPercentileAnnotation(Integer.parseInt(ordinal.replaceAll("[a-z]", "")), 0));
    }
}
