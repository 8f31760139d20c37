/*
 * A GridView that, when its height is wrap_content, measures tall enough for all of its rows
 * instead of limiting itself to a scrolling window.
 */
package com.brinotro.tilesbypost;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

public class WrappingGridView extends GridView 
{
	  public WrappingGridView(Context context) 
	  {
	      super(context);
	  }

	  public WrappingGridView(Context context, AttributeSet attrs) 
	  {
	      super(context,attrs);
	  }

	  public WrappingGridView(Context context, AttributeSet attrs, int defStyle) 
	  {
	      super(context,attrs,defStyle);
	  }

	  @Override 
	  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	  {
	      int expandSpec = heightMeasureSpec;
	      ViewGroup.LayoutParams currentLayoutParams = this.getLayoutParams();
	      if (currentLayoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT)
	      {
	          // Integer.MAX_VALUE >> 2 is the largest size that fits in a MeasureSpec, whose top
	          // two bits hold the mode; AT_MOST lets the grid take its full content height.
	          expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
	      }
	      super.onMeasure(widthMeasureSpec, expandSpec);
	  }
}
