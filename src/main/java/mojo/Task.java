/*
 * Abstract unit of work that subclasses carry out in execute.
 */
package mojo;

public abstract class Task {
    public abstract void execute();
}
