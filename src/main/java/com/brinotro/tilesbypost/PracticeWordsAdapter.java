/*
 * Supplies one grid with the words of a single length: found words first, then words not found,
 * each group in alphabetical order of LettersString. Words not found show as "?" until
 * isShowingNotFound is set; after that they show their letters on red. Cells are plain TextViews
 * built in code, and no cell can be selected or clicked.
 */
package com.brinotro.tilesbypost;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PracticeWordsAdapter extends BaseAdapter
{
	private Context mContext;
	private ArrayList<Word> foundWords;
    private ArrayList<Word> notFoundWords;
    private float dipScalar;
	private int padding = 2;
    private float textSize = 12;

    /**
     * Set from outside; the caller must then call notifyDataSetChanged for the cells to redraw.
     */
    public boolean isShowingNotFound = false;

	
	public PracticeWordsAdapter(Context c, ArrayList<Word> foundWords, ArrayList<Word> notFoundWords)
	{
        // Either list may be null, meaning that group has no words; both lists are sorted in
        // place, so the caller's lists change order too.
        if (foundWords != null)
        {
            Collections.sort(foundWords, new Comparator<Word>() {
                public int compare(Word lhs, Word rhs) {
                    return lhs.LettersString.compareTo(rhs.LettersString);
                }
            });
        }
        if (notFoundWords != null)
        {
            Collections.sort(notFoundWords, new Comparator<Word>() {
                public int compare(Word lhs, Word rhs) {
                    return lhs.LettersString.compareTo(rhs.LettersString);
                }
            });
        }

		mContext = c;
        this.foundWords = foundWords;
        this.notFoundWords = notFoundWords;

        dipScalar = mContext.getResources().getDisplayMetrics().density;
        // Converts 2 dp of padding and 12 dp of text to pixels, e.g. density 2 gives 4 px and 24
        // px; textSize is later applied in pixel units, so it is not scaled twice.
        padding = (int)(padding * dipScalar);
        textSize *= dipScalar;
	}



	@Override
	public int getCount()
	{
        int foundCount = 0;
        if (foundWords != null)
        {
            foundCount = foundWords.size();
        }
        int notFoundCount = 0;
        if (notFoundWords != null)
        {
            notFoundCount = notFoundWords.size();
        }
        // Both groups are counted even while not-found words are hidden, so the placeholders keep
        // the grid the same size.
        return foundCount + notFoundCount;
	}


	@Override
	public Object getItem(int position) {
		// Cells carry no item object or ID; every cell is disabled, so nothing selects them.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}


	@Override
	public View getView(int position, View reusableView, ViewGroup container) {
        TextView textView;

		// A new cell gets its fixed styling once; text and background are set below on every call,
		// so a reused cell shows nothing from its previous word.
		if (reusableView == null)
		{
            textView = new TextView(mContext);
            textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
            textView.setPadding(padding,padding,padding,padding);
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            textView.setGravity(4);
        }
		else
		{
            textView = (TextView) reusableView;
		}

        // Found words come first, followed by the words not yet found
        if (foundWords == null || position >= foundWords.size())
        {
            // Positions past the found words index the not-found list: with 3 found words,
            // position 4 maps to notFoundWords index 1.
            int foundCount = foundWords == null ? 0 : foundWords.size();
            Word notFoundWord = notFoundWords.get(position - foundCount);
            if (isShowingNotFound)
            {
                textView.setText(notFoundWord.LettersString);
                textView.setBackgroundColor(Color.RED);
            }
            else
            {
                textView.setText("?");
                textView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        else
        {
            Word word = foundWords.get(position);
            textView.setText(word.LettersString);
            textView.setBackgroundColor(Color.TRANSPARENT);
        }

		return textView;
	}

    @Override
    public boolean areAllItemsEnabled()
    {
        // Disabling all items keeps taps and selection highlighting off the grid.
        return false;
    }

    @Override
    public boolean isEnabled(int position)
    {
        return false;
    }
	

}
