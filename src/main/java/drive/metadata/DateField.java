/*
 * Reads a field stored as a long and wraps it in a Date; a missing key reads 0, the epoch, and the
 * version argument is ignored.
 */
package drive.metadata;

import android.os.Bundle;

import drive.metadata.base.Field;

import java.util.Date;

public class DateField extends Field {
   public DateField(int version, String name) {
      super(name);
   }

   @Override
   public final Object fromBundle(Bundle bundle) {
      return new Date(bundle.getLong(this.name));
   }
}
