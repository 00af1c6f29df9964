package unnamed;

/**
 * A placed image of a kind-3 map section: big image id, position and size, five shorts in a row.
 */
public final class MapObject extends DataEntry
{
	public short imageId = 0;
	public short x = 0;
	public short y = 0;
	public short width = 0;
	public short height = 0;

	/**
	 * Reads the five values in a row starting at offset.
	 */
	public MapObject(short[] src, int offset)
	{
		// Each read moves offset on one, so src must hold the values at offset through offset + 4.
		this.imageId = src[offset++];
		this.x = src[offset++];
		this.y = src[offset++];
		this.width = src[offset++];
		this.height = src[offset];
	}
}
