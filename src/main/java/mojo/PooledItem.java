/*
 * PooledObject subclass that adds no members of its own.
 */
package mojo;

public final class PooledItem extends PooledObject {
}
