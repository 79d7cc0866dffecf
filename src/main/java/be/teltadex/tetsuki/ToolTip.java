/*
 * Draws a filled, rounded speech-bubble background whose triangular pin points either up or down,
 * and shows it as a positioned Toast next to a target view. The static show inflates the tooltip
 * layout, sets its text, measures it against the display size, then picks a side and a horizontal
 * offset relative to the target. It passes the pin position and side to the ToolTip view inside
 * that layout through setPin, and onDraw then builds the outline from those values. setPin
 * therefore has to run before the Toast is shown, as show does.
 */
package be.teltadex.tetsuki;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

public class ToolTip extends View {
	/**
	 * True puts the pin on the bottom edge pointing down, so the bubble sits above its target;
	 * false puts it on the top edge pointing up.
	 */
	private boolean above=true;
	/**
	 * Pin and corner sizes are in dp and are converted to pixels with the display density on each
	 * draw.
	 */
	private float pinSizeDP=11;
	/**
	 * Pin tip position in pixels from the tooltip's left edge.
	 */
	private float pinX=100;
	private float radiusDP=5;
	private Paint bg;
	
	public ToolTip(Context context, AttributeSet attrs) {
		super(context, attrs);
		bg = new Paint();
		bg.setARGB(245, 0x1f, 0x99, 0xed);
		bg.setStyle(Paint.Style.FILL);
		bg.setAntiAlias(true);
	}
		
	// moves the pin at "x" relative coordinates (x=0 at the left-most side of the tooltip). Can be used to center the pin.
	public void setPin(float x,boolean above) {
		this.above=above;
		pinX=x;
	}
		
	@Override
	protected void onDraw(Canvas canvas) {
		int pinSize=(int)(pinSizeDP * getResources().getDisplayMetrics().density);
		float corner=radiusDP * getResources().getDisplayMetrics().density;
		float w=getRight()-getLeft();
		float h=getBottom()-getTop();
		// Bottom edge of the bubble body; a pinSize band is reserved at both top and bottom
		// whichever side carries the pin, so with density 2 and a height of 100 the body spans y
		// 22 to 78.
		float pinLeft=h-pinSize;
		Path p=new Path();
		// Passing true starts a fresh contour at the top-left corner arc, which the following arcs
		// and lines continue clockwise.
		p.arcTo(new RectF(0,pinSize,corner*2,pinSize+corner*2), 180, 90, true);
		if (!above) {
			// Upward pin with its tip at y 0 and a base two pinSize wide, centered on pinX.
			p.lineTo(pinX-pinSize, pinSize);
			p.lineTo(pinX, pinSize-pinSize);
			p.lineTo(pinX+pinSize, pinSize);
		}
		p.arcTo(new RectF(w-corner*2,pinSize,w,pinSize+corner*2), 270, 90, false);
		p.arcTo(new RectF(w-corner*2,pinLeft-corner*2,w,pinLeft), 0, 90, false);
		if (above) {
			// Downward pin drawn right to left, since the outline runs back along the bottom edge
			// here, with its tip at the view's bottom.
			p.lineTo(pinX+pinSize, pinLeft);
			p.lineTo(pinX, pinLeft+pinSize);
			p.lineTo(pinX-pinSize, pinLeft);
		}
		p.arcTo(new RectF(0,pinLeft-corner*2,corner*2,pinLeft), 90, 90, false);
		p.close();

		canvas.drawPath(p,bg);
	}
	
	public static void show(String text,Activity activity,View coords) {
		final int margin=6;
		
		Rect r=new Rect();
		Window w=activity.getWindow();
		View wv=w.getDecorView();
		// Visible frame excludes system decorations such as the status bar; the target's window
		// location is shifted into this frame.
		wv.getWindowVisibleDisplayFrame(r);
		int[] location=new int[2];		
		coords.getLocationInWindow(location);
		int x=location[0]-r.left;
		int y=location[1]-r.top;
		
		View v=activity.getLayoutInflater().inflate(R.layout.tooltiplayout, null);
		((TextView)v.findViewById(R.id.tooltiptext)).setText(text);

		Toast t=new Toast(activity);
		t.setView(v);
		int width,height;
		try {
			// these sizes might be too big if we're at the edge of the screen, but we can't do much about that...
			DisplayMetrics dm = new DisplayMetrics();
		    activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		    int dw=MeasureSpec.makeMeasureSpec(dm.widthPixels, MeasureSpec.UNSPECIFIED);
		    int dh=MeasureSpec.makeMeasureSpec(dm.heightPixels, MeasureSpec.UNSPECIFIED);
			// Unspecified measure specs let the content take its natural size, so the display size
			// acts only as a hint.
			t.getView().measure(dw, dh);
			width=t.getView().getMeasuredWidth();
			height=t.getView().getMeasuredHeight();
		}
		catch(Exception e) {
			// no tooltip
			return;
		}
		// True when there is more room above the target than below it; the bubble then goes above,
		// pin down.
		boolean top=y>r.height()-y-coords.getHeight();
		int ty;
		// The 12 px overlap lets the pin reach into the target, for example y 500 and height 80
		// give ty 432.
		if (top)  // closer to bottom than top
			ty=y-height+12;
		else
			ty=y+coords.getHeight()-12;
		int tx=x+coords.getWidth()/2-width/2;
		// Centered on the target, then clamped to keep a 6 px margin: frame width 720, bubble 200
		// and target center 700 give 600, clamped to 514.
		if (tx<margin) tx=margin;
		if (tx>r.width()-width-margin) tx=r.width()-width-margin;
		// With the clamp above, the pin ends up at 700 - 514 = 186 px into the tooltip, still over
		// the target's center.
		x=x+coords.getWidth()/2-tx;  // x is pin location in tooltip-local coords
		ToolTip tt=(ToolTip)v.findViewById(R.id.tooltipbackground);
		tt.setPin(x, top);
		t.setGravity(Gravity.TOP|Gravity.LEFT, tx, ty);
		t.setDuration(Toast.LENGTH_LONG);
		t.show();
	}
}
