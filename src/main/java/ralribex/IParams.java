/*
 * Declares one method that returns parameters as a string and may throw any exception.
 */
package ralribex;

public interface IParams {
	public String getParams() throws Exception;
}
