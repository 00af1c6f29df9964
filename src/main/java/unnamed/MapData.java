/*
 * Holds one map's data: its pixel size, tile table and index grid, reveal flags, and vectors of
 * sprites, effects and items.
 */
package unnamed;

import java.util.Vector;

public final class MapData {
	public static byte tileWidth = 16;
	public static byte tileHeight = 16;

	public short mapWidth = 640;
	public short mapHeight = 640;
	public Tile[] tiles = null;

	public byte[][] tileIndex = null;

	public boolean tracksReveal = false;

	public boolean[][] revealed = null;

	public short[][] tileCoords = new short[1][2];

	public Vector sprites = new Vector();

	public Vector effects = new Vector();

	public Vector items = new Vector();
}
