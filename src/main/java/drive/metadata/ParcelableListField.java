/*
 * Reads a field as a parcelable list. fromBundle goes through getParcelableList, so a subclass
 * that overrides that method also changes what fromBundle returns; a missing key gives null.
 */
package drive.metadata;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.Collection;

public class ParcelableListField<T extends Parcelable> extends ParcelableField {
   public ParcelableListField(String name, Collection<String> keys, Collection<String> extraKeys, int version) {
      super(name, keys, extraKeys, version);
   }

   public Collection<T> getParcelableList(Bundle bundle) {
      return bundle.getParcelableArrayList(this.name);
   }

   @Override
   public Object fromBundle(Bundle bundle) {
      return this.getParcelableList(bundle);
   }
}
