/*
 * Receives a vector of results in a single call.
 */
package unnamed;

import java.util.Vector;

public interface ResultCallback
{
	void onResult(Vector results);
}
