// Stand-in for Play services' API client type (the app's name for it).
package app.api;

public final class ApiSpec {
    public interface Client {
    }
}
