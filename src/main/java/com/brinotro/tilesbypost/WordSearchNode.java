package com.brinotro.tilesbypost;

import java.util.ArrayList;

public class WordSearchNode
{
    public int lastGridIndex = -1;
    public StringBuilder curWordPrefix; // for deducing the actual word from
    public ArrayList<Integer> gridIndices; // stores the indexes of the letters in the grid which have already been added to curWordPrefix
    public boolean[] gridPositionUsed = new boolean[16]; // similar to gridIndices but in a checkable array format

    public WordSearchNode()
    {
    	curWordPrefix = new StringBuilder(4);
        gridIndices = new ArrayList<Integer>();
    }
    
    public WordSearchNode(ArrayList<Integer> gridIndices_source, int lastGridIndex_source, String curWordPrefix_source, boolean[] gridPositionUsed_source)
    {
        gridIndices = new ArrayList<Integer>(gridIndices_source);
        lastGridIndex = lastGridIndex_source;
        curWordPrefix = new StringBuilder(curWordPrefix_source);
        for(int i=0;i<16;i++) gridPositionUsed[i] = gridPositionUsed_source[i];
    }
    
    public void AddLetter(String letter, int index)
    {
        gridIndices.add(index);
        lastGridIndex = index;
        curWordPrefix.append(letter);
        gridPositionUsed[index] = true;
    }
    
	public ArrayList<WordSearchNode> GetNextNeighborNodesWithLettersArray(ArrayList<String> letters)
	{
		ArrayList<WordSearchNode> childNodes = new ArrayList<WordSearchNode>();
		
		int i;
		
		if (lastGridIndex > 3) // check if the position was in one of the lower 3 rows
		{
			WordSearchNode theNode;
			
			// #1 up-left
			int indexUpLeft = lastGridIndex - 5;
			if (indexUpLeft >= 0 && lastGridIndex % 4 != 0) // the index is not off the top row & not on left edge column
			{
                if (!gridPositionUsed[indexUpLeft]) // the position has not yet been used
				{
	                theNode = new WordSearchNode(gridIndices, lastGridIndex, curWordPrefix.toString(), gridPositionUsed);
	                theNode.AddLetter(letters.get(indexUpLeft), indexUpLeft);
	                childNodes.add(theNode);
				}
			}
			
			// #2 up
			int indexUp = lastGridIndex - 4;
			if (!gridPositionUsed[indexUp])
			{
                theNode = new WordSearchNode(gridIndices, lastGridIndex, curWordPrefix.toString(), gridPositionUsed);
                theNode.AddLetter(letters.get(indexUp), indexUp);
                childNodes.add(theNode);
			}
			
			// #3 up-right
			i = lastGridIndex - 3;
			if (lastGridIndex % 4 < 3 && !gridPositionUsed[i])
			{
                theNode = new WordSearchNode(gridIndices, lastGridIndex, curWordPrefix.toString(), gridPositionUsed);
                theNode.AddLetter(letters.get(i), i);
                childNodes.add(theNode);
			}
		}
		
		// #4 left
		i = lastGridIndex - 1;
		if (lastGridIndex % 4 != 0 && i >= 0 && !gridPositionUsed[i])
		{
            WordSearchNode theNode = new WordSearchNode(gridIndices, lastGridIndex, curWordPrefix.toString(), gridPositionUsed);
            theNode.AddLetter(letters.get(i), i);
            childNodes.add(theNode);
		}
		
		// #5 right
		i = lastGridIndex + 1;
		if (lastGridIndex % 4 < 3 && i <= 15 && !gridPositionUsed[i])
		{
            WordSearchNode theNode = new WordSearchNode(gridIndices, lastGridIndex, curWordPrefix.toString(), gridPositionUsed);
            theNode.AddLetter(letters.get(i), i);
            childNodes.add(theNode);
		}
		
		if (lastGridIndex < 12) // check if the position was in one of the upper 3 rows
		{
			WordSearchNode theNode;
			
			// #6 down-left
			int indexDownLeft = lastGridIndex + 3;
			if (indexDownLeft < 16 && lastGridIndex % 4 != 0) // the index is not off the bottom row & not on left edge column
			{
				if (!gridPositionUsed[indexDownLeft])
				{
		            theNode = new WordSearchNode(gridIndices, lastGridIndex, curWordPrefix.toString(), gridPositionUsed);
		            theNode.AddLetter(letters.get(indexDownLeft), indexDownLeft);
		            childNodes.add(theNode);
				}
			}
			
			// #7 down
			int indexDown = lastGridIndex + 4;
			if (indexDown < 16 && !gridPositionUsed[indexDown])
			{
                theNode = new WordSearchNode(gridIndices, lastGridIndex, curWordPrefix.toString(), gridPositionUsed);
                theNode.AddLetter(letters.get(indexDown), indexDown);
                childNodes.add(theNode);
			}
			
			// #8 down-right
			i = lastGridIndex + 5;
			if (lastGridIndex % 4 < 3 && !gridPositionUsed[i])
			{
                theNode = new WordSearchNode(gridIndices, lastGridIndex, curWordPrefix.toString(), gridPositionUsed);
                theNode.AddLetter(letters.get(i), i);
                childNodes.add(theNode);
			}
		}

		return childNodes;
	}
}
