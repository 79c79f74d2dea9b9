/*
 * Reads the language from the configuration's single locale field.
 */
package mojo;

public final class SDK21 extends SDK {
    @Override
    public String getLocaleLanguage() {
        return Platform.configuration.locale.getLanguage();
    }
}
