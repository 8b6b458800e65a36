package unnamed;

/**
 * One component of a scan header: its id and the numbers of its DC and AC tables. The constructor
 * sets nothing, so all three fields start at zero.
 */
public final class BoundsInfo {
	public int dcTableId;
	public int componentId;
	public int acTableId;

	public BoundsInfo(PngDecoder decoder) {
	}
}
