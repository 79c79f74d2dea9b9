/*
 * Common view of a locale list: its underlying object and first locale.
 */
package locale;

import java.util.Locale;

public interface LocaleListWrapper
{
   Object getWrapped();

   Locale get();
}
