/*
 * Reads "ownerNames" as a string list, and a missing key gives null; the version number given to
 * the parent is not kept.
 */
package drive.metadata;

import android.os.Bundle;

import java.util.Collections;

public final class OwnerNamesField extends ParcelableField {
   public OwnerNamesField() {
      super("ownerNames", Collections.singleton("ownerNames"), Collections.emptySet(), 4300000);
   }

   @Override
   public final Object fromBundle(Bundle bundle) {
      return bundle.getStringArrayList(this.name);
   }
}
