package unnamed;

/**
 * Receives the text of a type 15 or type 11 reply through onResponse.
 */
public interface ResponseHandler2 extends ResultHandler2 {
}
