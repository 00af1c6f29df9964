package unnamed;

/**
 * One section of a .map file as Battle.loadMapData reads it. Kinds 1 and 2 are grids of
 * columns by rows ShortPair cells in row-major order; kind 3 is a list of MapObject records.
 */
public final class Tile
{
	public byte kind = 0;
	public short columns = 0;
	public short rows = 0;
	/**
	 * For kinds 1 and 2 this holds columns * rows cells, with cell (c, r) at r * columns + c.
	 */
	public DataEntry[] entries = null;
}
