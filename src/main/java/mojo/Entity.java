/*
 * Event dispatcher subclass that adds no members of its own.
 */
package mojo;

public class Entity extends EventDispatcher {
}
