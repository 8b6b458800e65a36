package unnamed;

/**
 * Grid bounds. The constructor sets nothing, so all three fields start at zero.
 */
public final class BoundsInfo {
	public int colCount;
	public int rowCount;
	public int cellSize;

	public BoundsInfo(PngDecoder decoder) {
	}
}
