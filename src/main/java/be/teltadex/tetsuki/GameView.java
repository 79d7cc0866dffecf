package be.teltadex.tetsuki;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class GameView extends View {

	private Rect currentFrame = new Rect(0, 0, 0, 0);
	protected Goban goban;
	protected GameSettings gameSettings;
	Bitmap woodPattern = null;
	Bitmap whiteShadow = null;
	Bitmap blackShadow = null;
	Bitmap whiteStone = null;
	Bitmap blackStone = null;
	int previousWoodStyle = -1;
	int previousStoneStyle = -1;
	public boolean drawMoveNumbers = false;
	// if (score!=null), score contains the score of the position
	private ScoreCount score = null;
	private Position[] ghostStones = null;
	private int ghostColor = 0;
	protected boolean totalView = true;
	protected GobanDimensions gobanDimensions = null;
	protected GobanDimensions totalViewDimensions = null;
	protected GobanDimensions fullSizeDimensions = null;
	protected Game game;
	/*
	 * if we zoom out, we first create a bitmap with the content. The size of the bitmap will be (right-left, bottom-top) of the GameView. We then map this
	 * bitmap to the total view rectangle and animate... Inverted for zoom in.
	 */
	protected Bitmap zoomBitmap = null;
	public int nrOfMovesToShowCommentMarks = 0;
	protected int topMargin;
	protected int bottomMargin;
	protected int leftMargin;
	protected int rightMargin;
	private Point finger = new Point(0, 0);
	private TapListener tapListener = null;
	public boolean allowCoordinates = true;
	public boolean whiteBackground = false;
	private Runnable zoomListener;
	private boolean dragging;
	private Point pointToZoomOn;

	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.fullSizeDimensions = new GobanDimensions();
		this.totalViewDimensions = new GobanDimensions();
		// Shadow layers on shapes, used for the board's drop shadow, need a software layer on
		// hardware-accelerated canvases on many API levels.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	// If the layout of a GameView object is changed, we must not scroll but
	// fully redraw and scroll back to top left. This method just figures out
	// when that must happen.
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		Rect newFrame = new Rect(left, top, right, bottom);
		if (newFrame.equals(this.currentFrame)) {
			return; // do not change anything
		}
		// Same width and a smaller height keeps the zoom; any other change resets it to the total
		// view.
		boolean small_change = (newFrame.width() == this.currentFrame.width() && newFrame.height() < this.currentFrame.height());
		/*
		 * If it's a small change, we can just go with the flow. If it's a big change (like for a rotate), we reset the zoom level.
		 */
		if (this.game != null && !small_change) {
			// The reset happens only when the framework reports the layout as changed.
			if (changed) {
				zoomOut(false);
			}
		}
		this.currentFrame = newFrame;
		initDimensions();
	}

	public void update() {
		this.setGameAndScore(this.game, this.score);
	}

	public void setGameAndScore(Game newGame, ScoreCount newScore) {
		this.score = newScore;
		if (this.whiteBackground) {
			this.setBackgroundResource(R.drawable.white);
		} else if (Main.isTablet()) {
			this.setBackgroundResource(Preferences.getBackgroundStyle() == 0 ? R.drawable.tatamipattern : R.drawable.greennoisepattern);
		}
		// Dimensions and zoom reset only for a different game; the same game keeps the current
		// zoom and scroll.
		if (this.game == null || !this.game.samePointer(newGame)) {
			// We're ready for a new game
			this.game = newGame;
			this.initDimensions();
			if (this.game != null) {
				this.gameSettings = game.getGameSettings();
				this.goban = game.getGoban();
				zoomOut(false);
			} else {
				this.gameSettings = null;
			}
		}
		// While a zoom bitmap is animating, redraws wait for onAnimationEnd.
		if (this.zoomBitmap == null) {
			this.invalidate();
		}
	}

	protected void drawBoard(Canvas canvas) {
		if (this.game == null) {
			return;
		}
		Resources res = getResources();
		Rect full_goban = new Rect(0, 0, 0, 0);
		this.gobanDimensions.getTotalRect(full_goban);
		//
		// Draw the background
		if (Main.isTablet()) {
			Paint shadowPaint = new Paint();
			if (!whiteBackground) {
				shadowPaint.setShadowLayer(32, 0, 10, 0xcc000000);
				canvas.drawRect(full_goban, shadowPaint);
			}
			int wood_style = Preferences.getWoodStyle();
			// The wood bitmap is decoded once and again only when the style preference changes.
			if (this.woodPattern == null || this.previousWoodStyle != wood_style) {
				this.woodPattern = BitmapFactory.decodeResource(res, wood_style == 0 ? R.drawable.oak : R.drawable.kaya);
				this.previousWoodStyle = wood_style;
			}
			Paint wood = new Paint();
			wood.setFilterBitmap(true);
			canvas.drawBitmap(this.woodPattern, null, full_goban, wood);
		} else {
			Paint wood_color = new Paint();
			wood_color.setARGB(255, 229, 166, 89);
			canvas.drawRect(full_goban, wood_color);
		}

		//
		// Draw the lines
		Paint edge_line_color = new Paint();
		// Opacity from 0 to 1 mapped to alpha and rounded, e.g. 0.5 gives 128.
		edge_line_color.setARGB((int) (255 * this.gobanDimensions.getOpacityForLine(true) + 0.5), 0, 0, 0);
		Paint inner_line_color = new Paint();
		inner_line_color.setARGB((int) (255 * this.gobanDimensions.getOpacityForLine(false) + 0.5), 0, 0, 0);
		int last_column_inclusive = gameSettings.getColumns() - 1;
		int last_row_inclusive = gameSettings.getRows() - 1;
		int firstColumn;
		int firstRow;
		int lastColumn;
		int lastRow;
		Position position = new Position(0, 0);
		Rect lineRect = new Rect(0, 0, 0, 0);

		if (!totalView) {
			// visible_goban gives the part of the goban that is visible
			// on the screen.
			Point visible_goban = new Point();
			visible_goban.x = getScrollX();
			visible_goban.y = getScrollY();
			// Rows count upward, so the top-left scroll point gives the last row and the
			// bottom-right corner gives the first.
			firstColumn = (int) (this.gobanDimensions.getFloatColumnOfPoint(visible_goban) + 0.5);
			lastRow = (int) (this.gobanDimensions.getFloatRowOfPoint(visible_goban) + 1.7);
			visible_goban.x = visible_goban.x + (getRight() - getLeft());
			visible_goban.y = visible_goban.y + (getBottom() - getTop());
			lastColumn = (int) (this.gobanDimensions.getFloatColumnOfPoint(visible_goban) + 0.5 + 1);
			firstRow = (int) (this.gobanDimensions.getFloatRowOfPoint(visible_goban) + 0.5);
			if (firstColumn < 0) {
				firstColumn = 0;
			}
			if (firstRow < 0) {
				firstRow = 0;
			}
			if (lastColumn > last_column_inclusive + 1) {
				lastColumn = last_column_inclusive + 1;
			}
			if (lastRow > last_row_inclusive + 1) {
				lastRow = last_row_inclusive + 1;
			}
		} else {
			firstColumn = 0;
			firstRow = 0;
			lastColumn = last_column_inclusive + 1;
			lastRow = last_row_inclusive + 1;
		}

		for (int x = firstColumn; x < lastColumn; x++) {
			this.gobanDimensions.getRectForVerticalLine(x, lineRect);
			canvas.drawRect(lineRect, (x == 0 || x == last_column_inclusive) ? edge_line_color : inner_line_color);
		}
		for (int y = firstRow; y < lastRow; y++) {
			this.gobanDimensions.getRectForHorizontalLine(y, lineRect);
			canvas.drawRect(lineRect, (y == 0 || y == last_row_inclusive) ? edge_line_color : inner_line_color);
		}

		//
		// Draw the stars, if this goban has them:
		Paint star_color = new Paint();
		star_color.setARGB(255, 0, 0, 0);
		star_color.setAntiAlias(true);
		for (int nr = 0; nr < this.goban.getNrOfStars(); nr++) {
			this.goban.getStar(nr, position);
			this.gobanDimensions.getRectForStar(position, lineRect);
			canvas.drawCircle(
					(float) ((lineRect.left + lineRect.right) / 2.0),
					(float) ((lineRect.top + lineRect.bottom) / 2.0),
					(float) ((lineRect.right - lineRect.left) / 2.0),
					star_color);
		}
	}

	protected void drawStones(Canvas canvas) {
		if (this.game == null) {
			return;
		}
		Resources res = getResources();
		int last_column = gameSettings.getColumns() - 1;
		int last_row = gameSettings.getRows() - 1;
		int first_column;
		int last_column_opt;
		int firstRow;
		int lastRow;
		Position position = new Position(0, 0);

		if (!this.totalView) {
			// visible_goban gives the part of the goban that is visible
			// on the screen.
			Point visible_goban = new Point();
			visible_goban.x = getScrollX();
			visible_goban.y = getScrollY();
			first_column = (int) (this.gobanDimensions.getFloatColumnOfPoint(visible_goban) + 0.5);
			lastRow = (int) (this.gobanDimensions.getFloatRowOfPoint(visible_goban) + 1.7);
			visible_goban.x = visible_goban.x + (getRight() - getLeft());
			visible_goban.y = visible_goban.y + (getBottom() - getTop());
			last_column_opt = (int) (this.gobanDimensions.getFloatColumnOfPoint(visible_goban) + 0.5 + 1);
			firstRow = (int) (this.gobanDimensions.getFloatRowOfPoint(visible_goban) + 0.5);
			if (first_column < 0) {
				first_column = 0;
			}
			if (firstRow < 0) {
				firstRow = 0;
			}
			if (last_column_opt <= last_column + 1) {
				// Bounds here are inclusive, unlike drawBoard, so the exclusive value from the
				// corner is turned into the last index, but only while it lies on the board.
				last_column = last_column_opt - 1;
			}
			if (lastRow <= last_row + 1) {
				last_row = lastRow - 1;
			}
		} else {
			first_column = 0;
			firstRow = 0;
		}

		Rect rect = new Rect(0, 0, 0, 0);

		Paint stone_shadow = new Paint();
		stone_shadow.setFilterBitmap(true);
		// Shadow bitmaps do not depend on a preference, so they are decoded only once.
		if (this.blackShadow == null || this.whiteShadow == null) {
			this.blackShadow = BitmapFactory.decodeResource(res, R.drawable.blackshadow);
			this.whiteShadow = BitmapFactory.decodeResource(res, R.drawable.whiteshadow);
		}
		for (int i = firstRow; i <= last_row; i++) {
			for (int j = first_column; j <= last_column; j++) {
				position.row = i;
				position.column = j;
				int stone_state = this.goban.getState(position);
				int ghost_state = this.getGhostState(position);
				// A ghost on an occupied cell hides the real stone's shadow; the stone pass then
				// draws the ghost in its place.
				if (ghost_state != 0) {
					stone_state = 0;
				}
				if (stone_state == -1) {
					this.gobanDimensions.getRectForShadow(position, rect);
					canvas.drawBitmap(this.whiteShadow, null, rect, stone_shadow);
				}
				if (stone_state == 1) {
					this.gobanDimensions.getRectForShadow(position, rect);
					canvas.drawBitmap(this.blackShadow, null, rect, stone_shadow);
				}
			}
		}

		// Shadows are drawn for every cell before any stone, so a neighbour's shadow never covers
		// a stone.
		int stone_style = Preferences.getStonesStyle();
		// Stone bitmaps are reloaded only when the stone style preference changes.
		if (this.blackStone == null || this.whiteStone == null || stone_style != this.previousStoneStyle) {
			this.blackStone = BitmapFactory.decodeResource(res, (stone_style == 0 ? R.drawable.blackstone52 : R.drawable.blackstonepanda52));
			this.whiteStone = BitmapFactory.decodeResource(res, (stone_style == 0 ? R.drawable.whitestone52 : R.drawable.whitestonepanda52));
			this.previousStoneStyle = stone_style;
		}
		Paint black = new Paint();
		black.setARGB(255, 0, 0, 0);
		black.setAntiAlias(true);
		Paint white = new Paint();
		white.setARGB(255, 255, 255, 255);
		white.setAntiAlias(true);

		Paint stone_colour;
		Paint ghost = new Paint();
		// Half alpha; the bitmap takes the paint's alpha, so ghost stones show semi-transparent.
		ghost.setARGB(128, 255, 255, 255);
		ghost.setFilterBitmap(true);
		for (int i = firstRow; i <= last_row; i++) {
			for (int j = first_column; j <= last_column; j++) {
				position.row = i;
				position.column = j;
				int stone_state = this.goban.getState(position);
				int ghost_state = this.getGhostState(position);
				if (ghost_state != 0) {
					stone_state = ghost_state;
					stone_colour = ghost;
				} else {
					stone_colour = stone_shadow;
				}
				if (stone_state == -1) {
					this.gobanDimensions.getRectForStone(position, rect);
					canvas.drawBitmap(this.whiteStone, null, rect, stone_colour);
				}
				if (stone_state == 1) {
					this.gobanDimensions.getRectForStone(position, rect);
					canvas.drawBitmap(this.blackStone, null, rect, stone_colour);
				}
				if (this.score != null) {
					int territory_state = this.score.getState(position);
					// Territory state 2 draws a black dot, -2 a white dot and 4 a cross.
					if (territory_state == 2) {
						this.gobanDimensions.getRectForTerritory(position, rect);
						canvas.drawCircle((float) ((rect.left + rect.right) / 2.0), (float) ((rect.top + rect.bottom) / 2.0), (float) ((rect.right - rect.left) / 2.0),
								black);
					}
					if (territory_state == -2) {
						this.gobanDimensions.getRectForTerritory(position, rect);
						canvas.drawCircle((float) ((rect.left + rect.right) / 2.0), (float) ((rect.top + rect.bottom) / 2.0), (float) ((rect.right - rect.left) / 2.0),
								white);
					}
					if (territory_state == 4) {
						this.gobanDimensions.getRectForDameMark(position, rect);
						Paint marker = new Paint();
						marker.setARGB(255, 0, 0, 0);
						marker.setStyle(Paint.Style.STROKE);
						marker.setStrokeWidth(this.gobanDimensions.getDameLineWidth());
						canvas.drawLine(rect.left, rect.top, rect.right, rect.bottom, marker);
						canvas.drawLine(rect.right, rect.top, rect.left, rect.bottom, marker);
					}

				}
			}
		}
	}

	// Draw the marks on and around the stones: next moves, the last move,
	// commented variations, SGF marks and move numbers.
	protected void drawStoneMarks(Canvas canvas) {
		Position position = new Position(0, 0);
		Rect rect = new Rect(0, 0, 0, 0);

		// If we are playing, show little dots where you can move next...
		if (!this.game.isAfterLastMove()) {
			if (this.game.getNrOfNextMoves() > 1) {
				// If one move, show nothing ?
				Paint dots_colour = new Paint();
				dots_colour.setAntiAlias(true);
				if (this.game.getTurn() == 1) {
					// 3 * 255 / 5 is 153; the dots take the colour of the player to move.
					dots_colour.setARGB(3 * 255 / 5, 0, 0, 0);
				} else {
					dots_colour.setARGB(179, 255, 255, 255);
				}
				for (int i = 0; i < this.game.getNrOfNextMoves(); i++) {
					this.game.getNextMove(i, position);
					this.gobanDimensions.getRectForVariationDot(position, rect);
					canvas.drawCircle((float) ((rect.left + rect.right) / 2.0), (float) ((rect.top + rect.bottom) / 2.0), (float) ((rect.right - rect.left) / 2.0),
							dots_colour);
				}
			}
		}

		if (this.game.getCurrentMove(position)) {
			Paint mark_colour = new Paint();
			mark_colour.setAntiAlias(true);
			// The ring around the last move takes the colour of the side to move, which differs
			// from the stone it circles.
			if (this.game.getTurn() == 1) {
				mark_colour.setARGB(255, 0, 0, 0);
			} else {
				mark_colour.setARGB(255, 255, 255, 255);
			}
			mark_colour.setStyle(Paint.Style.STROKE);
			int dame_line_width = this.gobanDimensions.getDameLineWidth();
			mark_colour.setStrokeWidth(dame_line_width);
			this.gobanDimensions.getRectForLastPlayedDot(position, rect);
			canvas.drawCircle((float) ((rect.left + rect.right) / 2.0), (float) ((rect.top + rect.bottom) / 2.0), (float) ((rect.right - rect.left) / 2.0), mark_colour);
		}

		//
		// Now the comment marks: three horizontal bars on the stone.
		//
		if (this.nrOfMovesToShowCommentMarks > 0) {
			int nrOfMoves = this.game.getNrOfMovesWithCommentedVariations(this.nrOfMovesToShowCommentMarks);
			for (int i = 0; i < nrOfMoves; i++) {
				int move_nr = this.game.getMoveNrWithCommentedVariation(this.nrOfMovesToShowCommentMarks, i);
				if (this.game.isMovePlayMove(move_nr, position)) {
					Paint mark_colour = new Paint();
					this.gobanDimensions.getRectForLastPlayedDot(position, rect);
					int dame_line_width = this.gobanDimensions.getDameLineWidth();
					// We want to leave 20% of the rect width empty on
					// both sides.
					int empty_width = (int) (0.2 * rect.width() + 0.5);
					// Three lines of height dame_line_width, spread over
					// about 70% of the rect height.
					int space_height = (int) ((0.7 * rect.height() - dame_line_width) * 0.35);
					// The space must exceed the line width.
					if (space_height <= dame_line_width) {
						space_height = dame_line_width + 1;
					}
					//
					// Now draw
					//
					int state = this.game.getGoban().getState(position);
					// Bars contrast with the stone; cells without a stone get no mark.
					if (state == 1) {
						mark_colour.setARGB(166, 255, 255, 255);
					} else if (state == -1) {
						mark_colour.setARGB(166, 0, 0, 0);
					} else {
						continue;
					}
					rect.left = rect.left + empty_width;
					rect.right = rect.right - empty_width;
					rect.top = (rect.top + rect.bottom - dame_line_width) / 2 - space_height;
					rect.bottom = rect.top + dame_line_width;
					canvas.drawRect(rect, mark_colour);
					rect.top = rect.top + space_height;
					rect.bottom = rect.bottom + space_height;
					canvas.drawRect(rect, mark_colour);
					rect.top = rect.top + space_height;
					rect.bottom = rect.bottom + space_height;
					// The third bar is 60% as wide as the others.
					rect.right = rect.left + (int) (rect.width() * 0.6);
					canvas.drawRect(rect, mark_colour);
				}
			}

		}
		// Draw some SGF marks
		int nrOfMarks = this.game.getGoban().getNrOfMarks();
		if (nrOfMarks > 0) {
			for (int i = 0; i < nrOfMarks; i++) {
				this.game.getGoban().getPositionOfMark(i, position);
				this.drawSymbol(canvas, this.game.getGoban().getSymbolOfMark(i), position);
			}
		}
		// Show move numbers if this is requested.
		if (this.drawMoveNumbers) {
			// Numbers are drawn only where getMoveNrOfStone returns zero or more.
			for (position.row = 0; position.row < this.game.getGameSettings().getRows(); position.row++) {
				for (position.column = 0; position.column < this.game.getGameSettings().getColumns(); position.column++) {
					int nr_of_stone = this.game.getMoveNrOfStone(position);
					if (nr_of_stone >= 0) {
						this.drawSymbol(canvas, String.format("%d", nr_of_stone), position);
					}
				}
			}
		}
	}

	// Draw text to be displayed on a stone
	protected void drawSymbol(Canvas canvas, String symbol, Position position) {
		Rect rect = new Rect();
		this.gobanDimensions.getRectForStone(position, rect);
		// Text is 80% of the stone width with its baseline a quarter of the text size above the
		// bottom, e.g. width 40 gives size 32 and baseline 8 pixels above the bottom.
		int symbol_size = (int) (0.8 * rect.width() + 0.5);
		Paint color = new Paint();
		color.setTextSize(symbol_size);
		color.setTypeface(Typeface.DEFAULT);
		color.setAntiAlias(true);
		color.setTextAlign(Paint.Align.CENTER);
		// White text on black stones (state 1), black text everywhere else.
		if (this.game.getGoban().getState(position) == 1) {
			color.setColor(0xffffffff);
		} else {
			color.setColor(0xff000000);
		}
		canvas.drawText(symbol, rect.centerX(),
				(int) (rect.bottom + 0.5 - symbol_size / 4.0), color);
	}

	// Draw the coordinates along the side
	protected void drawCoordinates(Canvas canvas) {
		if (!this.allowCoordinates) {
			return;
		}
		if (!Preferences.getShowCoordinates()) {
			return;
		}
		int last_column = gameSettings.getColumns() - 1, last_row = gameSettings.getRows() - 1;
		int firstColumn;
		int firstRow;
		int lastColumn;
		int lastRow;

		if (!this.totalView) {
			// If zoomed in, only print the coordinates in the current view.
			// visible_goban gives the part of the goban that is visible
			// on the screen.
			Point visible_goban = new Point();
			visible_goban.x = getScrollX();
			visible_goban.y = getScrollY();
			firstColumn = (int) (this.gobanDimensions.getFloatColumnOfPoint(visible_goban) + 0.5);
			lastRow = (int) (this.gobanDimensions.getFloatRowOfPoint(visible_goban) + 1.7);
			visible_goban.x += getRight() - getLeft();
			visible_goban.y += getBottom() - getTop();
			lastColumn = (int) (this.gobanDimensions.getFloatColumnOfPoint(visible_goban) + 0.5 + 1);
			firstRow = (int) (this.gobanDimensions.getFloatRowOfPoint(visible_goban) + 0.5);
			if (firstColumn < 0) {
				firstColumn = 0;
			}
			if (firstRow < 0) {
				firstRow = 0;
			}
			if (lastColumn > last_column + 1) {
				lastColumn = last_column + 1;
			}
			if (lastRow > last_row + 1) {
				lastRow = last_row + 1;
			}
		} else {
			// Print all coordinates
			firstColumn = 0;
			firstRow = 0;
			lastColumn = last_column + 1;
			lastRow = last_row + 1;
		}

		// Do the work:
		Paint coordinate_color = new Paint();
		coordinate_color.setTextSize(this.gobanDimensions.getLabelSize());
		coordinate_color.setTypeface(Typeface.DEFAULT_BOLD);
		coordinate_color.setAntiAlias(true);
		coordinate_color.setTextAlign(Paint.Align.CENTER);
		coordinate_color.setColor(0xff000000);

		float leftX    ;
		float rightX   ;
		float topY     ;
		float bottomY  ;
		float fade_over_pixels = 0;
		if (!this.getTotalView()) {
			coordinate_color.setShadowLayer(2, 0, 0, 0xffffffff);
			// Zoomed in, labels stay pinned to the top-left of the visible area, 12 and 17 pixels
			// in, and are drawn once on each axis since rightX equals leftX and bottomY equals
			// topY.
			leftX = getScrollX() + 12;
			rightX = leftX;
			bottomY = topY = getScrollY() + 17;
			// Row labels within 21 pixels below the column labels fade out.
			fade_over_pixels = topY + 21;
			if (leftX < 12) {
				rightX = leftX = 12;
			}
			if (topY < 17) {
				bottomY = topY = 17;
			}
		} else {
			Rect full_goban = new Rect(0, 0, 0, 0);
			this.gobanDimensions.getTotalRect(full_goban);
			int out_of_goban = this.gobanDimensions.getLabelSize();
			leftX = full_goban.left + out_of_goban;
			rightX = full_goban.right - out_of_goban;
			bottomY = full_goban.bottom - (out_of_goban / 2);
			topY = full_goban.top + out_of_goban;
		}

		for (int i = firstRow; i < lastRow; i++) {

			int opacity;
			float y = this.gobanDimensions.getYForRowLabel(i);
			if (y < fade_over_pixels) {
				// fade the coordinates near the top
				opacity = 255 - (int) (15 * (fade_over_pixels - y));
				if (opacity <= 0) {
					continue;
				}
				coordinate_color.setAlpha(opacity);
			} else {
				coordinate_color.setAlpha(255);
			}
			// Row index 0 is labelled "1".
			String label = String.format("%d", i + 1);
			canvas.drawText(label, leftX, y, coordinate_color);
			if (rightX != leftX) {
				canvas.drawText(label, rightX, y, coordinate_color);
			}
		}
		coordinate_color.setAlpha(255);
		for (int i = firstColumn; i < lastColumn; i++) {
			float x = this.gobanDimensions.getXForColumnLabel(i);
			/*
			 * Letters must skip the I. Characters are 'A','B','C','D','E','F','G','H','J',...
			 */
			char[] letter = new char[1];
			// Index 7 gives 'H' and index 8 gives 'J'.
			if (i < 8) {
				letter[0] = (char) ('A' + i);
			} else {
				letter[0] = (char) ('A' + (i + 1));
			}
			String strLetter = new String(letter);
			canvas.drawText(strLetter, x, topY, coordinate_color);
			if (bottomY != topY) {
				canvas.drawText(strLetter, x, bottomY, coordinate_color);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (this.zoomBitmap != null) {
			Paint filter = new Paint();
			filter.setFilterBitmap(true);
			// During a zoom animation only the snapshot is drawn; the animation scales and moves
			// the view.
			canvas.drawBitmap(this.zoomBitmap, 0, 0, filter);
		} else {
			if (this.game == null) {
				return;
			}
			this.drawBoard(canvas);
			this.drawStones(canvas);
			this.drawStoneMarks(canvas);
			this.drawCoordinates(canvas);
		}
	}

	public void setGhostStones(Position[] ghosts, int ghost_color) {
		// The caller's array is kept as it is; passing null removes the ghosts.
		this.ghostStones = ghosts;
		this.ghostColor = ghost_color;
		this.invalidate();
	}

	public void setGhostStone(Position ghost, int color) {
		this.ghostStones = new Position[1];
		// A copy is kept, so later changes to the caller's Position do not move the ghost.
		this.ghostStones[0] = new Position(ghost);
		this.ghostColor = color;
		this.invalidate();
	}

	public boolean hasGhostStones() {
		return this.ghostStones != null;
	}

	/**
	 * Returns ghostColor for any ghost at this position, otherwise 0; a null or empty array gives
	 * 0.
	 */
	public int getGhostState(Position check) {
		if (this.ghostStones == null) {
			return 0;
		}
		for (Position test : this.ghostStones) {
			if (test.equals(check)) {
				return ghostColor;
			}
		}
		return 0;
	}

	/**
	 * Margins take effect at the next initDimensions; only top and bottom shrink the board area,
	 * and all four widen the scroll range in constrainScroll.
	 */
	public void setMargin(int left_margin, int right_margin, int top_margin, int bottom_margin) {
		this.topMargin = top_margin;
		this.bottomMargin = bottom_margin;
		this.leftMargin = left_margin;
		this.rightMargin = right_margin;
	}

	public void initDimensions() {
		Rect bounds = new Rect(0, 0, getRight() - getLeft(), getBottom() - getTop());
		// Before the first layout the size is zero; nothing is set then, so gobanDimensions stays
		// null until a real size arrives.
		if (bounds.isEmpty()) {
			return;
		}
		/*
		 * Leave some room for buttons and such..
		 */
		bounds.top = bounds.top + topMargin;
		bounds.bottom = bounds.bottom - bottomMargin;
		// A 19x19 board is assumed when there is no game yet.
		int rows = 19;
		int columns = 19;

		if (this.game != null) {
			rows = game.getGameSettings().getRows();
			columns = game.getGameSettings().getColumns();
		}
		DisplayMetrics metrics = new DisplayMetrics();

		((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);

		this.totalViewDimensions.initForTotalView(bounds, columns, rows, metrics.densityDpi,
				true, this.allowCoordinates && Preferences.getShowCoordinates(), Preferences.getZoom());
		this.fullSizeDimensions.initForFullSize(bounds, columns, rows, metrics.densityDpi,
				this.allowCoordinates && Preferences.getShowCoordinates(), this.totalViewDimensions);
		// Reselects the dimensions matching the current zoom state and notifies the zoom listener.
		this.setTotalView(this.totalView);
	}

	public boolean getTotalView() {
		return this.totalView;
	}

	protected void setTotalView(boolean total_view) {
		this.totalView = total_view;
		// The listener runs on every call, including the temporary switches zoomOnAnimated makes
		// while computing its target.
		this.gobanDimensions = total_view ? this.totalViewDimensions : this.fullSizeDimensions;
		if (this.zoomListener != null) {
			this.zoomListener.run();
		}
	}

	private Bitmap newBitmapWithContent() {
		Bitmap newBitmap = Bitmap.createBitmap(getRight() - getLeft(), getBottom() - getTop(), Bitmap.Config.ARGB_8888);
		if (this.game == null) {
			return newBitmap;
		}
		Canvas canvas = new Canvas(newBitmap);
		// This draw() runs onDraw(), so it must happen while zoomBitmap is still null; with a
		// bitmap set it would only copy the previous snapshot.
		this.draw(canvas);
		return newBitmap;
	}

	@Override
	public void onAnimationEnd() {
		super.onAnimationEnd();
		/*
		 * Drop the zoom bitmap and show the real view: zoomed in on pointToZoomOn if set, otherwise the total view.
		 */
		this.zoomBitmap = null;
		if (this.pointToZoomOn != null) {
			this.zoomOnPoint(this.pointToZoomOn);
		} else {
			this.zoomOut(false);
		}
	}

	/*
	 * If I already know that the user wants to zoom in on a particular point on the current goban, this method will do that.
	 */
	public void zoomOnPoint(Point point) {
		if (this.game == null) {
			return;
		}
		this.goban = this.game.getGoban();
		this.setTotalView(false);
		// point is in full-size content coordinates and is centred in the view as far as the
		// scroll limits allow.
		Point scrollTo = new Point(point.x - (getRight() - getLeft()) / 2,
				point.y - (getBottom() - getTop()) / 2);
		this.constrainScroll(scrollTo);
		scrollTo(scrollTo.x, scrollTo.y);
		if (this.zoomBitmap == null) {
			this.invalidate();
		}
	}

	/*
	 * Assume the current status is overview. Then we just want to zoom in around the specified position. We make the appropriate settings for totalView etcetera,
	 * but do not show it because we first animate a zoom-bitmap. I need an animation class that can travel two steps in one animation. This is why I create a
	 * bitmap with what we see in the beginning. The animation will be to (a) blow this bitmap up and (b) move it from the center of the screen (start) to the
	 * center on the target. We then animate the zoomBitmap. When done, release the bitmap and display the 'real' thing.
	 */
	public void zoomOnAnimated(Position position) {
		// Only valid from the total view; the computations below depend on switching between the
		// two sets of dimensions.
		if (!this.totalView) {
			// Just ignore the zoom if this does not make sense,
			// probably because of a toggle by the user.
			return;
		}
		Point fromPoint = new Point(0, 0);
		this.setTotalView(false);
		this.pointToZoomOn = new Point(0, 0);
		// The target is computed in full-size coordinates, clamped to a legal scroll, and only
		// then turned back into a row and column so it can be located on the total view.
		this.gobanDimensions.getCenterOfStone(position, this.pointToZoomOn);
		// We want this in the center.
		Point zoomTo = new Point(this.pointToZoomOn.x - (getRight() - getLeft()) / 2, this.pointToZoomOn.y - (getBottom() - getTop()) / 2);
		this.constrainScroll(zoomTo);
		this.pointToZoomOn.x = zoomTo.x + (getRight() - getLeft()) / 2;
		this.pointToZoomOn.y = zoomTo.y + (getBottom() - getTop()) / 2;
		float column = this.gobanDimensions.getFloatColumnOfPoint(this.pointToZoomOn);
		float row = this.gobanDimensions.getFloatRowOfPoint(this.pointToZoomOn);
		this.setTotalView(true);
		this.gobanDimensions.getPointOfFloatPosition(column, row, false, fromPoint);
		// The snapshot is taken after switching back to the total view, so the animation starts
		// from the overview and scales it up.
		this.zoomBitmap = this.newBitmapWithContent();
		// Ratio of full-size to total-view cell width, e.g. 60 / 20 = 3, so the snapshot ends
		// three times larger.
		float factor = (float) this.fullSizeDimensions.getCellWidth() / (float) this.totalViewDimensions.getCellWidth();
		ScaleAnimation zoomIn = new ScaleAnimation(1, factor, 1, factor, fromPoint.x, fromPoint.y);
		// Moves the pivot point to the view centre while scaling around it, so the target lands in
		// the middle as the full-size view will show it.
		Point shift = new Point(((getRight() - getLeft()) / 2 - fromPoint.x), ((getBottom() - getTop()) / 2 - fromPoint.y));
		TranslateAnimation translate = new TranslateAnimation(0, shift.x, 0, shift.y);
		AnimationSet both = new AnimationSet(true);
		both.addAnimation(zoomIn);
		both.addAnimation(translate);
		both.setDuration(240 + 10);
		this.startAnimation(both);
	}

	/*
	 * Return to the total view of the goban, with or without animation.
	 */
	public void zoomOut(boolean animate) {
		if (animate) {
			Point fromPoint = new Point((getRight() - getLeft()) / 2, (getBottom() - getTop()) / 2);
			fromPoint.x += getScrollX();
			fromPoint.y += getScrollY();

			// We make the appropriate settings for totalView etcetera,
			// but do not show it because we first animate a zoom-bitmap.
			// I need an animation class that can travel two steps
			// in one animation. This is why I create a bitmap with
			// what we see in the beginning. The animation will be
			// to (a) shrink this bitmap and (b) move it from the
			// center of the screen (start) to the center on the
			// target.
			float row = this.gobanDimensions.getFloatRowOfPoint(fromPoint);
			float column = this.gobanDimensions.getFloatColumnOfPoint(fromPoint);
			// Switched before the snapshot, so the bitmap shows the total view; the animation
			// starts it enlarged by factor and shrinks it to its real size.
			this.setTotalView(true);
			this.zoomBitmap = this.newBitmapWithContent();
			this.gobanDimensions.getPointOfFloatPosition(column, row, true, fromPoint);
			this.scrollTo(0, 0);
			float factor = (float) this.fullSizeDimensions.getCellWidth() / (float) this.totalViewDimensions.getCellWidth();
			ScaleAnimation zoomOut = new ScaleAnimation(factor, 1, factor, 1, 0, 0);
			// Offsets the enlarged snapshot so the point that was at the view centre starts there,
			// e.g. view width 400, fromPoint.x 120, factor 3 gives 200 - 360 = -160.
			float shiftX = (getRight() - getLeft()) / 2 - fromPoint.x * factor;
			float shiftY = (getBottom() - getTop()) / 2 - factor * fromPoint.y;
			TranslateAnimation translate = new TranslateAnimation(shiftX, 0, shiftY, 0);
			AnimationSet both = new AnimationSet(true);
			both.addAnimation(zoomOut);
			both.addAnimation(translate);
			both.setDuration(240 + 10);
			this.startAnimation(both);
			// Cleared so that onAnimationEnd settles in the total view instead of zooming in
			// again.
			this.pointToZoomOn = null;
		} else {
			this.setTotalView(true);
			this.scrollTo(0, 0);
			if (this.zoomBitmap == null) {
				this.invalidate();
			}
		}
	}

	public void setZoomListener(Runnable zoomListener) {
		this.zoomListener = zoomListener;
	}

	/*
	 * A 'raw' point is one in terms of physical screen dimensions. Sometimes this is not very useful. To convert, this function starts at the current view and
	 * then bubbles back up to the parent frames and so on.
	 */
	public void convertRawToLocal(Point raw) {
		// Subtracts the left and top of this view and of every View above it, passing through
		// parents that are not Views, until the chain ends.
		Object view = this;
		while (view != null) {
			if (view instanceof View) {
				raw.x -= ((View) view).getLeft();
				raw.y -= ((View) view).getTop();
				view = ((View) view).getParent(); // go UP in the hierarchy
			} else if (view instanceof ViewParent) {
				view = ((ViewParent) view).getParent(); // Keep going UP in the hierarchy
			} else {
				break;
			}
		}
	}

	/*
	 * A scroll call will take the new coordinates as postulated. We make sure they are within reason.
	 */
	private void constrainScroll(Point scrollPos) {
		// The zero clamps come first; if the board plus margins is smaller than the view, the
		// maximum is negative and overrides them.
		if (scrollPos.x < 0) {
			scrollPos.x = 0;
		}
		if (scrollPos.y < 0) {
			scrollPos.y = 0;
		}
		Rect bounds = new Rect();
		this.gobanDimensions.getTotalRect(bounds);
		bounds.bottom += bottomMargin;
		bounds.top -= topMargin;
		bounds.left -= leftMargin;
		bounds.right += rightMargin;
		// Largest scroll that keeps the far edge of the board plus its margin inside the view.
		int maxRightScrollPos = bounds.right - getRight() + getLeft();
		int maxBottomScrollPos = bounds.bottom - getBottom() + getTop();
		if (scrollPos.x > maxRightScrollPos) {
			scrollPos.x = maxRightScrollPos;
		}
		if (scrollPos.y > maxBottomScrollPos) {
			scrollPos.y = maxBottomScrollPos;
		}
	}

	// Deal with drag and tap
	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		switch (motionEvent.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// record the start
			this.finger.x = (int) motionEvent.getRawX();
			this.finger.y = (int) motionEvent.getRawY();
			this.convertRawToLocal(this.finger);
			this.finger.x += getScrollX();
			this.finger.y += getScrollY();
			this.dragging = false;
			break;

		case MotionEvent.ACTION_UP:
			// Don't send updates if we did drag
			if (!this.dragging) {
				if (this.tapListener == null) {
					break;
				}
				/*
				 * Figure out on which position the tap has been done.
				 */
				Rect goban = new Rect(0, 0, 0, 0);
				this.gobanDimensions.getTotalRect(goban);
				// Taps outside the board rectangle are consumed without reaching the listener.
				if (this.finger.x < goban.left) {
					return true;
				}
				if (this.finger.x > goban.right) {
					return true;
				}
				if (this.finger.y < goban.top) {
					return true;
				}
				if (this.finger.y > goban.bottom) {
					return true;
				}
				Position position = new Position(0, 0);
				this.gobanDimensions.getPositionOfPoint(this.finger, position);
				// The second argument tells the listener whether the tap came from the zoomed-in
				// view.
				this.tapListener.onTap(position, !this.totalView);
			}
			break;

		case MotionEvent.ACTION_MOVE:
			// The total view never scrolls; moving more than 15 pixels only marks a drag so the
			// release is not taken as a tap.
			if (this.totalView) {
				if (!this.dragging) {
					Point translate = new Point((int) motionEvent.getRawX(), (int) motionEvent.getRawY());
					this.convertRawToLocal(translate);
					translate.x = translate.x + getScrollX() - this.finger.x;
					translate.y = translate.y + getScrollY() - this.finger.y;
					// Count it as a drag once the finger moved more than
					// 15 pixels.
					if (translate.x * translate.x + translate.y * translate.y > 15 * 15) {
						this.dragging = true;
					}
				}
			} else {
				Point translate = new Point((int) motionEvent.getRawX(), (int) motionEvent.getRawY());
				this.convertRawToLocal(translate);
				Point moved = new Point(translate.x + getScrollX() - this.finger.x, translate.y + getScrollY() - this.finger.y);
				// Don't move if moving less than 7 pixels.
				if (moved.x * moved.x + moved.y * moved.y > 7 * 7) {
					this.dragging = true;
				}
				if (this.dragging) {
					// drag moves the scroll factor, as if the user moves the top of the
					// window
					translate.x = this.finger.x - translate.x;
					translate.y = this.finger.y - translate.y;
					this.constrainScroll(translate);
					scrollTo(translate.x, translate.y);
				}
			}
			break;

		default:
			break;
		}
		// Every event is consumed so this view keeps receiving the rest of the gesture.
		return true;
	}

	public void setTapListener(TapListener listener) {
		this.tapListener = listener;
	}
}
