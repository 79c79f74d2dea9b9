/*
 * Reads a field as a long boxed into a Long; a missing key gives 0.
 */
package drive.metadata;

import android.os.Bundle;

import drive.metadata.base.Field;

public class LongField extends Field {
   public LongField(String name) {
      super(name);
   }

   @Override
   public final Object fromBundle(Bundle bundle) {
      return bundle.getLong(this.name);
   }
}
