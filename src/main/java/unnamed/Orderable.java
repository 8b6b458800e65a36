/*
 * Lets implementations compare themselves with another Orderable.
 */
package unnamed;

public interface Orderable
{
    int compareWith( Orderable other );
}
