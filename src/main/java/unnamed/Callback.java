package unnamed;

/**
 * Completion notice that carries no result and no error.
 */
public interface Callback {
	public void onComplete();
}
