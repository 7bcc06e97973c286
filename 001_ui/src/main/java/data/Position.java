/*
 * Stores a canvas position as two public ints that callers may change directly, with equality and
 * hashing based on both coordinates.
 */
package data;

/**
 * The x/y position of a workflow item on the canvas.
 */
public class Position {

    public int x;
    public int y;

    public Position() {
        this(0, 0);
    }

    public Position(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Position)) {
            return false;
        }
        Position p = (Position) obj;
        return p.x == x && p.y == y;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal positions always hash alike, e.g. (1, 2) gives 31 + 2 =
        // 33.
        return 31 * x + y;
    }
}
