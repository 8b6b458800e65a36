package unnamed;

/**
 * Marks an object passed along to image decoding and packet reading as an option holder.
 */
public interface DecodeOptions {
}
