/*
 * Draws a small picture of a stored game's board into this image view. setId loads the board of
 * the document with that id and draws it. onSizeChanged draws again the first time the view gets a
 * nonzero width. Both go through the draw runnable, which renders the grid and stones into a
 * bitmap.
 */
package be.teltadex.tetsuki;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class DocumentThumbnail extends ImageView {
	
	Goban board;
	
	Runnable draw = new Runnable() {
		@Override
		public void run() {
			
			int width = getRight()-getLeft();
			int height = getBottom()-getTop();
			
			if(width == 0) return;
			
			int lineThickness = 1;
			// Grid spacing fits 19 lines into the shorter side whatever the board size: a
			// 192-pixel view gives (192-2)/19 = 10 pixels, and a 19-row board spans 190 pixels,
			// centred by width with startCoordinate 1.
			int stoneRadius = (int) ((Math.min(width,height) - lineThickness*2) / 19);
			
			
			
			int rows = board.getNrOfRows();
			
			int boardSize = stoneRadius * rows;
			
			int startCoordinate = (width - boardSize)/2;
			
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			
			
			
			
			Paint paint = new Paint();
			paint.setARGB(255, 229, 165, 89);    //wood color
			canvas.drawRect(new Rect(0,0,width,height), paint);
			
			// Lines start half a spacing in, so with spacing 10 the grid runs from 5 to 5+18*10+1
			// = 186; the board is treated as square, so rows also counts the columns.
			int boardStart = startCoordinate + (stoneRadius-lineThickness)/2;
			int boardEnd = boardStart + (rows-1)*stoneRadius + lineThickness;
			
			Paint linePaint = new Paint();
			linePaint.setARGB(51, 0, 0, 0);
			
			for(int i = 0; i < rows; i++) {
				canvas.drawRect(new Rect(boardStart, boardStart+i*stoneRadius, boardEnd, boardStart+i*stoneRadius+lineThickness), linePaint);
				canvas.drawRect(new Rect(boardStart+i*stoneRadius, boardStart, boardStart+i*stoneRadius+lineThickness, boardEnd), linePaint);
			}
			
			Paint stonePaint = new Paint();
			Paint stonePaint2 = new Paint();
			stonePaint.setAntiAlias(true);
			stonePaint2.setAntiAlias(true);
			stonePaint.setARGB(255, 0, 0, 0);
			stonePaint2.setARGB(255, 255, 255, 255);
			
			Position p = new Position(0,0);
			
			float actualStoneRadius = (float) (stoneRadius*.45);
			
			for(p.row=0;p.row<rows;p.row++){
				for(p.column=0;p.column<rows;p.column++) {
					int gridpoint = board.getState(p);
					// 0 is an empty point, 1 a black stone
					if (gridpoint != 0) {
						// Row 0 is drawn at the bottom, and any nonzero state other than 1 uses
						// the white paint.
						canvas.drawCircle(boardStart+p.column*stoneRadius+.5f,boardStart+(rows-1-p.row)*stoneRadius+.5f,actualStoneRadius, (gridpoint == 1 ? stonePaint : stonePaint2));
					}
				}
			}
			
			
			setImageBitmap(bitmap);
			
		}
	};

	public DocumentThumbnail(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh){
		super.onSizeChanged(w, h, oldw, oldh);
		// Draws only on the first resize away from zero width.
		if (w == 0 || oldw != 0) return;
		draw.run();
		
	}
	
	@Override
	public void setId(int id){
		board = Document.getDocument(id).getBoard();
		draw.run();
		
	}
}
