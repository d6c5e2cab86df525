/*
 * Reports a single integer count through getCount.
 */
package unnamed;

public interface Counter
{
	public int getCount();
}
