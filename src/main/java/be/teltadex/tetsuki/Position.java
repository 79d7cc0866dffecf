package be.teltadex.tetsuki;

/**
 * A point on the board; native code reads and writes both fields.
 */
public class Position {
	public int row;
	public int column;

	public Position(int row, int column) {
		this.row = row;
		this.column = column;
	}

	public Position(Position p) {
		this(p.row, p.column);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Position)) {
			return false;
		}
		Position p = (Position) o;
		return row == p.row && column == p.column;
	}

	@Override
	public int hashCode() {
		return row * 31 + column;
	}
}
