/*
 * Acts as a singleton front for four per-language word lists, chosen by numeric language ID 0 to
 * 3. Each query maps the ID to its TilesLanguage through SelectDictionary, and returns an empty
 * string, false or 0 for unknown IDs. GenerateTilesStringForRound draws ten random 16-tile boards
 * from the language's tile bag and keeps the one on which Game.FindAllWords counts the most good
 * words. It adds blank markers for rounds 1 and 2 and returns the board as dot-separated letter
 * IDs. A dictionary is loaded only when InitWithPreferredLanguage is called for its ID.
 */
package com.brinotro.tilesbypost;

import android.util.Log;

import java.util.ArrayList;
import java.util.Random;

public class TilesDictionary {
    /**
     * Created eagerly; the constructor builds all four language objects but loads none of them.
     */
    private static TilesDictionary ourInstance = new TilesDictionary();

    private TilesLanguageEnglish englishDictionary;
    private TilesLanguageFrench frenchDictionary;
    private TilesLanguageSpanish spanishDictionary;
    private TilesLanguageNorwegian norwegianDictionary;

    private Random random;

    public static TilesDictionary getInstance() {
        return ourInstance;
    }

    /**
     * Loads only the dictionary for the given ID: 0 English, 1 Spanish, 2 French, 3 Norwegian. Any
     * other ID loads nothing.
     */
    public void InitWithPreferredLanguage(int languageID) {

        if (languageID == 0) {
            englishDictionary.LoadDictionary();
        } else if (languageID == 1) {
            spanishDictionary.LoadDictionary();
        } else if (languageID == 2) {
            frenchDictionary.LoadDictionary();
        } else if (languageID == 3) {
            norwegianDictionary.LoadDictionary();
        }
    }

    private TilesDictionary() {
        englishDictionary = new TilesLanguageEnglish();
        frenchDictionary = new TilesLanguageFrench();
        spanishDictionary = new TilesLanguageSpanish();
        norwegianDictionary = new TilesLanguageNorwegian();

        random = new Random();
    }

    /**
     * Returns null for any ID outside 0 to 3; every public query checks for that null.
     */
    private TilesLanguage SelectDictionary(int languageID) {

        TilesLanguage tilesLanguage = null;

        if (languageID == 0) {
            tilesLanguage = englishDictionary;
        } else if (languageID == 1) {
            tilesLanguage = spanishDictionary;
        } else if (languageID == 2) {
            tilesLanguage = frenchDictionary;
        } else if (languageID == 3) {
            tilesLanguage = norwegianDictionary;
        }

        return tilesLanguage;
    }

    public String GetPercentileAnnotation(int percentile, int languageID) {

        TilesLanguage tilesLanguage = SelectDictionary(languageID);

        if (tilesLanguage == null) {
            return "";
        }

        return tilesLanguage.GetPercentileAnnotation(percentile);
    }

    public boolean IsLanguageLoaded(int languageID) {

        TilesLanguage tilesLanguage = SelectDictionary(languageID);

        if (tilesLanguage == null) {
            return false;
        }

        return tilesLanguage.IsLoaded;
    }

    public boolean IsLanguagePrefixesLoaded(int languageID) {
        TilesLanguage tilesLanguage = SelectDictionary(languageID);

        if (tilesLanguage == null) {
            return false;
        }

        return tilesLanguage.IsPrefixLoaded;
    }

    public boolean IsValidWord(String word, int languageID) {

        // Words shorter than two letters are rejected before any lookup, as are empty prefixes
        // below.
        if (word.length() < 2) {
            return false;
        }

        TilesLanguage tilesLanguage = SelectDictionary(languageID);

        if (tilesLanguage == null) {
            return false;
        }

        return tilesLanguage.IsValidWord(word);
    }

    public boolean IsValidPrefix(String prefix, int languageID) {

        if (prefix.length() < 1) {
            return false;
        }

        TilesLanguage tilesLanguage = SelectDictionary(languageID);

        if (tilesLanguage == null) {
            return false;
        }

        return tilesLanguage.IsValidPrefix(prefix);
    }

    public int GetScoreForLetterString(String letterString, int languageID) {

        TilesLanguage tilesLanguage = SelectDictionary(languageID);

        if (tilesLanguage == null) {
            return 0;
        }

        return tilesLanguage.GetScoreForLetterString(letterString);
    }

    public int GetScoreForLetterID(int letterID, int languageID) {

        TilesLanguage tilesLanguage = SelectDictionary(languageID);

        if (tilesLanguage == null) {
            return 0;
        }

        return tilesLanguage.GetScoreForLetterID(letterID);
    }

    public String GetLetterStringForLetterID(int letterID, int languageID) {
        TilesLanguage tilesLanguage = SelectDictionary(languageID);

        if (tilesLanguage == null) {
            return "";
        }

        return tilesLanguage.GetLetterStringForLetterID(letterID);
    }

    public String GenerateTilesStringForRound(int roundCount, int tilesLanguageID) {

        TilesLanguage tilesLanguage = SelectDictionary(tilesLanguageID);
        // Both checks only log and do not return, so callers must pass an installed and loaded
        // language ID.
        if (tilesLanguage == null) {
            Log.d("TilesByPost", "No dictionary exists!");
        }

        if (!IsLanguageLoaded(tilesLanguageID)) {
            Log.d("TilesByPost", "Dictionary is not loaded!");
        }

        // Starting at -1 means the first board always wins, even with zero words, so bestLetterIDs
        // is set after the loop.
        int bestWordCount = -1;

        ArrayList<String> bestLetterIDs = null;

        for (int iter = 0; iter < 10; iter++) {

            StringBuilder stringBuilder = new StringBuilder(48);//16 letters, 3 character spacing for each
            // Letters are drawn without replacement by removing each pick from this bag list, so
            // the bag must hold at least 16 letters.
            ArrayList<String> letters = tilesLanguage.GetTilesBag();
            ArrayList<String> letterIDs = new ArrayList<String>(16);

            for (int i = 0; i < 16; i++) {
                int randomIndex = random.nextInt(letters.size());
                String letterString = letters.get(randomIndex);
                letters.remove(randomIndex);

                int letterID = tilesLanguage.GetLetterIDForLetterString(letterString);
                String letterIDString = String.valueOf(letterID);

                letterIDs.add(letterIDString);

                // Builds the board string used for word counting, for example IDs 5, 12 and 3 give
                // "5.12.3".
                if (i == 0) {
                    stringBuilder.append(letterIDString);
                } else {
                    stringBuilder.append("." + letterIDString);
                }
            }

            FindAllWordsResult findAllWordsResult = new FindAllWordsResult();

            Game.FindAllWords(stringBuilder.toString(), tilesLanguageID, findAllWordsResult);

            // The comparison is strictly greater, so on a tie the earlier board is kept.
            if (findAllWordsResult.goodWordCount > bestWordCount) {
                bestWordCount = findAllWordsResult.goodWordCount;

                bestLetterIDs = letterIDs;
            }
        }

        // Round 1 gets two blank markers and round 2 gets three; any other round gets none.
        if (roundCount == 1) {

            ArrayList<Integer> availableLetterPositions = new ArrayList<Integer>(16);
            for (int i = 0; i < 16; i++) {
                availableLetterPositions.add(i);
            }

            //randomly assign two blank letters
            //blank letter string is "A" and "B"
            int randIndex = random.nextInt(availableLetterPositions.size());
            // Picking a position removes it from availableLetterPositions, so no tile gets two
            // markers. For example, tile "7" at the chosen position becomes "7A".
            int letterPosition = availableLetterPositions.get(randIndex);
            String letterIDString = bestLetterIDs.get(letterPosition);
            letterIDString += "A";

            bestLetterIDs.set(letterPosition, letterIDString);
            availableLetterPositions.remove(randIndex);

            randIndex = random.nextInt(availableLetterPositions.size());
            letterPosition = availableLetterPositions.get(randIndex);
            letterIDString = bestLetterIDs.get(letterPosition);
            letterIDString += "B";

            bestLetterIDs.set(letterPosition, letterIDString);
            availableLetterPositions.remove(randIndex);

        } else if (roundCount == 2) {

            ArrayList<Integer> availableLetterPositions = new ArrayList<Integer>(16);
            for (int i = 0; i < 16; i++) {
                availableLetterPositions.add(i);
            }

            //randomly assign three blank letters
            //blank letter strings are "A", "A" and "B"
            int randIndex = random.nextInt(availableLetterPositions.size());
            int letterPosition = availableLetterPositions.get(randIndex);
            String letterIDString = bestLetterIDs.get(letterPosition);
            letterIDString += "A";

            bestLetterIDs.set(letterPosition, letterIDString);
            availableLetterPositions.remove(randIndex);

            randIndex = random.nextInt(availableLetterPositions.size());
            letterPosition = availableLetterPositions.get(randIndex);
            letterIDString = bestLetterIDs.get(letterPosition);
            letterIDString += "A";

            bestLetterIDs.set(letterPosition, letterIDString);
            availableLetterPositions.remove(randIndex);

            randIndex = random.nextInt(availableLetterPositions.size());
            letterPosition = availableLetterPositions.get(randIndex);
            letterIDString = bestLetterIDs.get(letterPosition);
            letterIDString += "B";

            bestLetterIDs.set(letterPosition, letterIDString);
            availableLetterPositions.remove(randIndex);

        }


        // Rejoins the chosen board with any markers kept, for example "5.12A.3".
        StringBuilder stringBuilder = new StringBuilder(48);
        for (String letterString : bestLetterIDs) {

            if (stringBuilder.length() == 0) {
                stringBuilder.append(letterString);
            } else {
                stringBuilder.append("." + letterString);
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Matches the four IDs that SelectDictionary recognises.
     */
    public boolean IsLanguageInstalled(int languageID) {

        return (languageID == 0) || (languageID == 1) || (languageID == 2) || (languageID == 3);
    }

    /**
     * Returns each language's own name for its ID, or an empty string for an unknown ID.
     */
    public String LanguageTitleStringForLanguageID(int languageID) {
        if (languageID == 0) {
            return "English";
        } else if (languageID == 1) {
            return "Español";
        } else if (languageID == 2) {
            return "Français";
        } else if (languageID == 3) {
            return "Norsk";
        }
        return "";
    }
}
