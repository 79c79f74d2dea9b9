/*
 * Reads the language of the first entry in the configuration's locale list.
 */
package mojo;

public final class SDK24 extends SDK {
    @Override
    public String getLocaleLanguage() {
        return Platform.configuration.getLocales().get(0).getLanguage();
    }
}
