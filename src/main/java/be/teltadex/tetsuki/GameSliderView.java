/*
 * Draws a numbered scale of move indices with a draggable thumb for the current move. The scale
 * runs horizontally when the view is wider than tall and vertically otherwise. updateDimensions
 * derives thumb size, label count and step size from the view size and the total. pointForIndex
 * and indexForPoint convert between indices and pixels on that scale. Drags and D-pad keys move
 * the index within 0..total and report it through IndexListener, with done false during a drag and
 * true for key steps.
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

/**
 @brief Slider control for moving through the moves of a game.
 
 */

public class GameSliderView extends View
{
	public interface IndexListener
	{
		void indexChanged(int index, boolean done);
	}

	IndexListener listener = null;
	
	private int thumbIndex = 0;
	private int maxNumberOfMoves = 0;
	/**
	 * Number of labels and the spacing between them, both recomputed in updateDimensions whenever
	 * size or total changes.
	 */
	private int numberOfLabels;
	private int stepSize;
	
	private int thumbWidth;
	private int thumbHeight;
	/**
	 * A press must land within this distance of the thumb centre on both axes to start a drag.
	 */
	private int touchRadius;
	
	boolean dragging = false;
	/**
	 * Thumb centre minus press point, kept so the thumb keeps the same relative grab while
	 * dragging.
	 */
	Point touchOffset;
	private boolean horizontal;
	
	public GameSliderView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		setOnKeyListener(new View.OnKeyListener()
		{
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				if (event.getAction() != KeyEvent.ACTION_DOWN)
					return false;
				
				int step = 0;
				if (horizontal && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT)
					step = -1;
				if (horizontal && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT)
					step = 1;
				if (!horizontal && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP)
					step = -1;
				if (!horizontal && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN)
					step = 1;
				if (step == 0)
					return false;
				
				// Steps outside 0..total are ignored, but the key is still consumed.
				int newIndex = thumbIndex + step;
				if (newIndex >= 0 && newIndex <= maxNumberOfMoves)
				{
					setIndexAndTotal(newIndex, maxNumberOfMoves);
					if (listener != null)
						listener.indexChanged(newIndex, true);
				}
				return true;
			}
		});
	}

	public void setListener(IndexListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Layout is recomputed only when the total changes, and the view redraws only when something
	 * changed.
	 */
	public void setIndexAndTotal(int index, int total)
	{
		boolean needRedraw = false;
		if (total != maxNumberOfMoves)
		{
			maxNumberOfMoves = total;
			needRedraw = true;
			updateDimensions();
		}
		if (index != thumbIndex)
		{
			thumbIndex = index;
			needRedraw = true;
		}
		if (needRedraw)
			invalidate();
	}

	private void updateDimensions()
	{
		int width = getRight() - getLeft();
		int height = getBottom() - getTop();
		// Before the first layout the size is zero; onLayout calls this again once a size exists.
		if (width == 0 || height == 0)
			return;
		
		horizontal = (width > height);

		// Example: a 400×60 view is horizontal, with thumbWidth 51, thumbHeight 36, touchRadius 77
		// and (349/76.5)+0.5 → 5 labels.
		thumbWidth = (int)(((width > height) ? height : width) * 0.85 + 0.5);
		thumbHeight = (int)(thumbWidth * 0.7 + 0.5);
		touchRadius = (int)(thumbWidth * 1.5 + 0.5);
		
		numberOfLabels = (int)(((width > height) ? width - thumbWidth : height - thumbHeight) / (thumbWidth * 1.5) + 0.5);
		if (numberOfLabels < 3)
			numberOfLabels = 3;
		
		// Continuing with total 123: range = 120+10 = 130, stepSize = (int)(130/20+0.99)*5 = 35,
		// and labels = (int)(130/35+0.99)+1 = 5, giving 0, 35, 70, 105 and 140.
		float range = maxNumberOfMoves / 10 * 10 + 10;
		stepSize = (int)((range / ((numberOfLabels - 1) * 5)) + 0.99) * 5;
		
		numberOfLabels = (int)((range / stepSize) + 0.99) + 1;
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		if (changed)
			updateDimensions();
	}
	
	public Point pointForIndex(float index)
	{
		int width = getRight() - getLeft();
		int height = getBottom() - getTop();
		// One more than the last label, so the last label sits just short of the track end; in the
		// example maxIndex is 141 and index 0 maps to x 25.
		float maxIndex = (numberOfLabels - 1) * stepSize + 1;
		Point point = new Point();
		
		if (horizontal)
		{
			point.x = (int)((width - thumbWidth) * index / maxIndex + thumbWidth / 2.0);
			point.y = height / 2;
		}
		else
		{
			point.x = width / 2;
			point.y = (int)((height - thumbHeight) * index / maxIndex + thumbWidth / 2.0);
		}
		
		return point;
	}

	public int indexForPoint(Point point)
	{
		int maxIndex = (numberOfLabels - 1) * stepSize + 1;

		float fraction;
		if (horizontal)
			fraction = (float)(point.x - thumbWidth / 2) / (float)((getRight() - getLeft()) - thumbWidth);
		else
			fraction = (float)(point.y - thumbHeight / 2) / (float)((getBottom() - getTop()) - thumbHeight);
		// Inverse of pointForIndex: fraction along the track times maxIndex, rounded, then clamped
		// to 0..total, so drags past either end stick there.
		int index = (int)(fraction * maxIndex + 0.5);

		if (index < 0)
			index = 0;
		if (index > maxNumberOfMoves)
			index = maxNumberOfMoves;
		
		return index;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		Paint paint = new Paint();
		paint.setARGB(255, 220, 220, 220);
		paint.setTextSize((int)(thumbHeight * 0.65 + 0.5));
		paint.setStyle(Paint.Style.FILL);
		int textOffset = (int)(thumbHeight * 0.25 + 0.5);
		int shortTickRadius = (int)(thumbHeight * 0.05 + 0.99);
		paint.setTypeface(Typeface.DEFAULT);
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
		
		// Draw marks
		for (int i = 0; i < numberOfLabels * 2 - 1; i++)
		{
			// Half-steps alternate between labels (even i) and dots (odd i); with 5 labels that is
			// 9 marks at 0, 17.5, 35 … 140.
			float index = stepSize * i / 2.0f;
			
			// Alpha is never reset inside the loop, so every mark beyond the total stays faint.
			if (index > maxNumberOfMoves)
				paint.setAlpha(65);
			
			Point point = pointForIndex(index);
			if (i % 2 == 0)
				canvas.drawText(String.valueOf((int)index), point.x, point.y + textOffset, paint);
			else
				canvas.drawCircle(point.x, point.y, shortTickRadius, paint);			
		}
		
		// Draw Thumb
		if (thumbIndex >= 0)
		{
			Paint transparentPaint = new Paint();
			transparentPaint.setARGB(140, 0, 0, 0);

			Point point = pointForIndex(thumbIndex);
			
			RectF rect = new RectF(point.x - thumbWidth / 2, point.y - thumbHeight / 2, point.x + thumbWidth / 2, point.y + thumbHeight / 2);
			canvas.drawRoundRect(rect, shortTickRadius * 2, shortTickRadius * 2, transparentPaint);

			paint.setARGB(255, 255, 255, 255);
			canvas.drawText(
					String.valueOf(thumbIndex),
					point.x, point.y + textOffset, paint);

			if (hasFocus())
			{
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(3);
				paint.setARGB(255, 255, 88, 0);
				canvas.drawRoundRect(rect, shortTickRadius * 2, shortTickRadius * 2, paint);
			}
		}
	}

	/**
	 * Converts screen coordinates to view-local ones by subtracting the left and top of this view
	 * and each ancestor View; non-View parents only pass the walk upward.
	 */
	public void convertRawToLocal(Point point)
	{
		Object node = this;
		while (node != null)
		{
			if (node instanceof View)
			{
				View view = (View)node;
				point.x -= view.getLeft();
				point.y -= view.getTop();
				node = view.getParent();
			}
			else if (node instanceof ViewParent)
			{
				ViewParent viewParent = (ViewParent)node;
				node = viewParent.getParent();
			}
			else
				break;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			Point point = new Point();

			point.x = (int)event.getRawX();
			point.y = (int)event.getRawY();
			convertRawToLocal(point);

			// A press too far from the thumb on either axis returns false and does not start a
			// drag.
			touchOffset = pointForIndex(thumbIndex);
			touchOffset.x -= point.x;
			touchOffset.y -= point.y;
			if (Math.abs(touchOffset.x) > touchRadius)
				return false;
			if (Math.abs(touchOffset.y) > touchRadius)
				return false;
			
			dragging = true;
			return true;
		}
		else if (event.getAction() == MotionEvent.ACTION_MOVE)
		{
			if (!dragging)
				return false;
			
			Point point = new Point();

			point.x = (int)event.getRawX();
			point.y = (int)event.getRawY();
			convertRawToLocal(point);

			// Applies the stored offset so the thumb follows the finger without jumping to it.
			point.x += touchOffset.x;
			point.y += touchOffset.y;
			int newIndex = indexForPoint(point);
			
			if (newIndex != thumbIndex)
			{
				setIndexAndTotal(newIndex, maxNumberOfMoves);
				if (listener != null)
					listener.indexChanged(newIndex, false);
			}
			return true;
		}
		else if (event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL)
			return false;
		
		// Release or cancel only ends the drag; the index was already reported during the moves.
		if (!dragging)
			return false;
		
		dragging = false;
		
		return true;
	}
}
