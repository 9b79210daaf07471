/*
 * An empty class: it declares no fields, methods or constructors.
 */
package it.cynotix.log;

public class LogManager {

}
