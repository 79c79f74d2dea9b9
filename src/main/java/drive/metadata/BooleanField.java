/*
 * Reads a field as a boxed Boolean from a Bundle, and a missing key gives false; the version
 * argument is ignored, and the two-set constructor fixes the name "isExplicitlyTrashed".
 */
package drive.metadata;

import android.os.Bundle;

import drive.metadata.base.Field;

import java.util.Set;

public class BooleanField extends Field {
   public BooleanField(int version, String name) {
      super(name);
   }

   public BooleanField(Set keys, Set extraKeys) {
      super("isExplicitlyTrashed", keys, extraKeys);
   }

   @Override
   public final Object fromBundle(Bundle bundle) {
      return Boolean.valueOf(bundle.getBoolean(this.name));
   }
}
