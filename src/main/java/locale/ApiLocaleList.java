/*
 * Adapts a platform LocaleList to LocaleListWrapper, passing equality, hash code and text straight
 * to the wrapped list. get returns the list's first locale.
 */
package locale;

import android.os.LocaleList;

import java.util.Locale;

public final class ApiLocaleList implements LocaleListWrapper
{
   public final LocaleList list;

   public ApiLocaleList(LocaleList list)
   {
      this.list = list;
   }

   @Override
   public final Object getWrapped()
   {
      return list;
   }

   @Override
   public final boolean equals(Object obj)
   {
      LocaleListWrapper other = (LocaleListWrapper) obj;
      // Equality compares the two underlying platform lists, not the wrapper objects.
      return list.equals(other.getWrapped());
   }

   @Override
   public final Locale get()
   {
      return list.get(0);
   }

   @Override
   public final int hashCode()
   {
      return list.hashCode();
   }

   @Override
   public final String toString()
   {
      return list.toString();
   }
}
