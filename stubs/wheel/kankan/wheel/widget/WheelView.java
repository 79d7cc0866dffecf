// Stand-in for the wheel widget library, written for this project from its callers.
package kankan.wheel.widget;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * A vertical wheel that shows the current item in a white band with its neighbours above and
 * below. Dragging turns it item by item; a tap above or below the band steps to the tapped item.
 */
public class WheelView extends View {
	private static final int VISIBLE_ITEMS = 5;

	private ArrayWheelAdapter<?> adapter;
	private int current;
	private boolean cyclic;
	private final List<OnWheelChangedListener> listeners = new ArrayList<OnWheelChangedListener>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float itemHeight;
	private final int touchSlop;
	private float downY, lastY, offset;
	private boolean dragging;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		itemHeight = 36 * density;
		paint.setTextSize(18 * density);
		paint.setTextAlign(Paint.Align.CENTER);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
		this.adapter = adapter;
		// The current item is kept where the new items allow it, without telling the listeners.
		current = clamp(current);
		requestLayout();
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		listeners.add(listener);
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public int getCurrentItem() {
		return current;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/**
	 * Listeners hear only of real changes, so a listener may set the wheel's own value again.
	 * The wheel is not animated.
	 */
	public void setCurrentItem(int index, boolean animated) {
		index = clamp(index);
		if (index == current) {
			return;
		}
		int old = current;
		current = index;
		invalidate();
		for (OnWheelChangedListener listener : listeners) {
			listener.onChanged(this, old, index);
		}
	}

	private int count() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	/** Out-of-range indices wrap on a cyclic wheel and stop at the ends on another one. */
	private int clamp(int index) {
		int count = count();
		if (count == 0) {
			return index;
		}
		if (cyclic) {
			return ((index % count) + count) % count;
		}
		return Math.max(0, Math.min(index, count - 1));
	}

	private boolean canStep(int step) {
		int index = current + step;
		return cyclic || (index >= 0 && index < count());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float width = 0;
		for (int i = 0; i < count(); i++) {
			width = Math.max(width, paint.measureText(adapter.getItemText(i)));
		}
		width += 2 * paint.getTextSize();
		setMeasuredDimension(resolveSize((int) width, widthMeasureSpec),
				resolveSize((int) (itemHeight * VISIBLE_ITEMS), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float centerY = getHeight() / 2f;
		canvas.drawColor(0xFFD0D0D0);
		paint.setColor(Color.WHITE);
		canvas.drawRect(0, centerY - itemHeight / 2, getWidth(), centerY + itemHeight / 2, paint);
		int count = count();
		if (count == 0) {
			return;
		}
		int half = (int) (getHeight() / itemHeight / 2) + 1;
		float baseline = -(paint.ascent() + paint.descent()) / 2;
		for (int i = -half; i <= half; i++) {
			int index = current + i;
			if (cyclic) {
				index = clamp(index);
			} else if (index < 0 || index >= count) {
				continue;
			}
			paint.setColor(i == 0 ? Color.BLACK : 0xFF606060);
			canvas.drawText(adapter.getItemText(index), getWidth() / 2f,
					centerY + i * itemHeight + offset + baseline, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (count() == 0) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			getParent().requestDisallowInterceptTouchEvent(true);
			downY = lastY = event.getY();
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(event.getY() - downY) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				// Dragging down brings the items above into the band.
				offset += event.getY() - lastY;
				while (offset > itemHeight / 2 && canStep(-1)) {
					offset -= itemHeight;
					setCurrentItem(current - 1);
				}
				while (offset < -itemHeight / 2 && canStep(1)) {
					offset += itemHeight;
					setCurrentItem(current + 1);
				}
				offset = Math.max(-itemHeight / 2, Math.min(offset, itemHeight / 2));
				invalidate();
			}
			lastY = event.getY();
			return true;
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				int steps = Math.round((event.getY() - getHeight() / 2f) / itemHeight);
				setCurrentItem(current + steps);
			}
			offset = 0;
			invalidate();
			return true;
		case MotionEvent.ACTION_CANCEL:
			offset = 0;
			invalidate();
			return true;
		}
		return super.onTouchEvent(event);
	}
}
