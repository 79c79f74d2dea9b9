package app.tasks;

/**
 * Marks a class that is built from a {@link app.setup.ComponentConfig}.
 */
public interface Component {
}
