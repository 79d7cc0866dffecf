/*
 * Draws a vertical column of short strings, one per cell, and reports the cell the user picks
 * through a listener. setIndices and onLayout both call update, which derives cell height, text
 * size and top margin from the view's size and the number of strings. onDraw and onTouchEvent use
 * those same values, so the rows that are touched match the rows that are drawn. Touches and drags
 * report a row only when it differs from prevIndex. With keys, D-pad center toggles an editing
 * mode in which up and down step prevIndex and report it; any focus change ends that mode.
 */
package be.teltadex.tetsuki;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;

// A vertical list with the letters of the alphabet that can be touched by the user.
// Dragging over the list is also possible.

public class IndexView extends View
{
	/**
	 * Callback for a chosen row; index is a position in the list given to setIndices.
	 */
	public static abstract class OnIndexClickedListener
	{
		public abstract void onIndexClicked(int index);
	}

	private OnIndexClickedListener listener;
	private ArrayList<String>      indices;
	private int                    topMargin;
	private int                    cellHeight;
	private int                    textSize;
	/**
	 * Row last chosen by touch or key; touch reports only when the row differs from it, and onDraw
	 * colours this row while editingInFocus is set.
	 */
	private int                    prevIndex = 0;
	/**
	 * Set by D-pad center while focused; only then do the up and down keys move prevIndex.
	 */
	private boolean				   editingInFocus = false;

	public IndexView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		this.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Only key-down events are handled; every other action returns false.
				if ( event.getAction() != KeyEvent.ACTION_DOWN )
					return false;

				if ( editingInFocus ) {
					
					if ( event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP )
					{
						// Stops at the first row, but the listener is still told, so pressing up
						// on row 0 reports 0 again.
						if ( prevIndex > 0 )						
							prevIndex--;
						if ( listener != null )
							listener.onIndexClicked(prevIndex);
						return true;
					}
					else if ( event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN )
					{
						// Needs indices to be set; at the last row the index stays and is reported
						// again.
						if ( prevIndex < indices.size()-1 )
							prevIndex++;
						if ( listener != null )
							listener.onIndexClicked(prevIndex);
						return true;
					}
					else if ( event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER )
					{
						// Leaving editing mode; invalidate brings back the focus ring and drops
						// the highlight colour.
						editingInFocus = false;
						invalidate();
						return true;
					}
				} else {
					if ( event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER )
					{
						editingInFocus = true;
						invalidate();
						return true;
					}
				}
				
				// Returning false lets the framework handle other keys, such as moving focus away.
				return false;
			}
		});

		this.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				editingInFocus = false;
			}
		});
	}

	public void setIndices(ArrayList<String> indices)
	{
		this.indices = indices;

		update();
		invalidate();
	}

	public void setOnIndexClickedListener(OnIndexClickedListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Turns screen coordinates into this view's coordinates in place by walking up the parent
	 * chain and subtracting each View's left and top offset; parents that are not Views are
	 * stepped over without changing the point.
	 */
	public void convertRawToLocal(Point point)
	{
		Object current = this; // could be View or ViewParent.
		while (current != null)
		{
			if (current instanceof View)
			{
				View view = (View)current;
				point.x -= view.getLeft();
				point.y -= view.getTop();

				current = view.getParent();
			}
			else if (current instanceof ViewParent)
			{
				ViewParent par = (ViewParent)current;
				current = par.getParent();
			}
			else
				break;
		}
	}

	@Override
	public boolean onTouchEvent (MotionEvent event)
	{
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN :
			case MotionEvent.ACTION_MOVE :
			{
				Point point = new Point();
				point.x = (int)event.getRawX();
				point.y = (int)event.getRawY();

				this.convertRawToLocal(point);

				// With topMargin 16 and cellHeight 18, a touch at local y 100 gives (100-16)/18 =
				// 4; points above or below the list are clamped to the first or last row.
				int index = (point.y-topMargin)/cellHeight;
				if (index < 0) index = 0;
				if (index >= indices.size()) index = indices.size()-1;

				// A drag within one cell, or a new touch on the current row, fires nothing.
				if ( index != prevIndex )
					if ( listener != null )
						listener.onIndexClicked(index);
				prevIndex = index;

				break;
			}
		}
		// Consuming every event, ACTION_DOWN included, keeps the drag's move events coming to this
		// view.
		return true;
	}

	@Override
	public void onLayout (boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		// Cell sizes depend on the view's bounds, so they are recomputed after each layout.
		update();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if ( indices == null ) return;

		Paint paint = new Paint();
		paint.setColor(0x30000000);
		paint.setTextSize(textSize);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);

		Paint allTheWindsPaint = paint;
		// Only in editing mode does the chosen row get a separate opaque colour; otherwise every
		// row uses the faint shared paint.
		if ( editingInFocus ) {
			allTheWindsPaint = new Paint(paint);
			allTheWindsPaint.setARGB(0xFF,0xFF,0x58,0x00);
		}

		if ( this.hasFocus() && !editingInFocus )
		{
			int width = getRight()-getLeft();
			int height = getBottom()-getTop();

			Paint focusRingPaint = new Paint();
			focusRingPaint.setARGB(0xFF,0xFF,0x58,0x00);
			focusRingPaint.setStyle(Paint.Style.STROKE);
			focusRingPaint.setStrokeWidth(3.0f);

			RectF focusRing = new RectF(2, 2, width-4, height-4);
			// A corner radius of about half the width rounds the ends of the narrow ring into
			// semicircles.
			canvas.drawRoundRect(focusRing, width/2-2, width/2-2, focusRingPaint);
		}

		int centerX = (getRight()-getLeft())/2;

		for ( int index = 0; index < indices.size(); index++ )
		{
			String text = indices.get(index);
			// The baseline sits at the bottom of each cell, so row index fills the band from
			// topMargin+index*cellHeight to topMargin+(index+1)*cellHeight, the same band
			// onTouchEvent maps back to index.
			canvas.drawText(text, centerX, topMargin+(index+1)*cellHeight, prevIndex == index ? allTheWindsPaint : paint);
		}
	}

	private void update()
	{
		if ( indices == null ) return;

		int width = getRight()-getLeft();
		int height = getBottom()-getTop();

		// For a 40 by 500 view with 26 entries: (500-24)/26 = 18, under the cap (int)(28+0.5) =
		// 28; text size is min(18, 18) = 18; topMargin is (500-468)/2 = 16.
		cellHeight = (height-24)/indices.size(); // keep a 12 pixel margin

		int maxCellHeight = (int)(0.7d*width+0.5);
		cellHeight = Math.min(cellHeight, maxCellHeight); // 0.7 times the width of the view: gives nice spacing between the letters
		textSize   = Math.min(cellHeight, (int)(0.45d*width+0.5)); // 0.45 times the width of the view: large number of letters 

		// center the letters vertically

		topMargin = (height - indices.size()*cellHeight)/2;
	}
}
