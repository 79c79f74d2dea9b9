/*
 * Wraps a locale list behind LocaleListWrapper. On API 24 or later it uses a platform LocaleList,
 * and on older releases a LegacyLocaleList. equals, hashCode and toString all delegate to the
 * chosen implementation, so two instances compare by their contents.
 */
package locale;

import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public final class LocaleListCompat
{
   public static final int NO_POSITION;
   public LocaleListWrapper impl;

   static
   {
      NO_POSITION = 0;
      // Calls forLocales with no arguments during class initialisation, building an empty list
      // that is not kept.
      forLocales();
   }

   public static LocaleListCompat forLocales(Locale... locales)
   {
      if (Build.VERSION.SDK_INT >= 24)
      {
         LocaleList list = new LocaleList(locales);
         LocaleListWrapper impl = new ApiLocaleList(list);
         return new LocaleListCompat(impl);
      }
      else
      {
         LocaleListWrapper impl = new LegacyLocaleList(locales);
         return new LocaleListCompat(impl);
      }
   }

   public LocaleListCompat(LocaleListWrapper impl)
   {
      this.impl = impl;
   }

   @Override
   public final boolean equals(Object obj)
   {
      // Equal only to another LocaleListCompat whose wrapped implementation reports equality.
      return (obj instanceof LocaleListCompat) && impl.equals(((LocaleListCompat) obj).impl);
   }

   @Override
   public final int hashCode()
   {
      return impl.hashCode();
   }

   @Override
   public final String toString()
   {
      return impl.toString();
   }
}
