/*
 * Declares an empty interface with no methods, so implementors inherit no behavior.
 */
package data.webservice;

public interface WebService {
}
