package app.setup;

/**
 * Settings handed to a {@link app.tasks.Component} when it is built.
 */
public final class ComponentConfig {
}
