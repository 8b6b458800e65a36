package unnamed;

// Description:
//
// Byte-valued attributes describing the appearance of a single image.
//
public interface ImageAttributes {
	
	/**
	 * Every attribute is a single byte; implementers define the values.
	 */
	byte getAlignment();
	byte getScale();
	byte getQuality();
	byte getRotation();
	byte getOpacity();
	byte getLayer();
}
