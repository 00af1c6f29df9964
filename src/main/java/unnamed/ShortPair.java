/*
 * Two shorts, read from src[offset] and src[offset + 1] by the array constructor.
 */
package unnamed;

public final class ShortPair extends DataEntry
{
	public short firstValue = 0;
	public short secondValue = 0;

	public ShortPair()
	{
	}

	public ShortPair(short[] src, int offset)
	{
		this.firstValue = src[offset++];
		this.secondValue = src[offset];
	}
}
