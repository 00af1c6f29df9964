package unnamed;

/**
 * Common element type of Tile.entries: a section holds ShortPair cells (kinds 1 and 2) or
 * MapObject records (kind 3) in the same array.
 */
public abstract class DataEntry
{
}
