/*
 * Base for fields holding a parcelable; the version argument is dropped, and a stored value of
 * another Parcelable type fails the ReflectedParcelable cast.
 */
package drive.metadata;

import android.os.Bundle;

import com.google.android.gms.common.internal.ReflectedParcelable;

import drive.metadata.base.Field;

import java.util.Collection;

public abstract class ParcelableField extends Field {
   public ParcelableField(String name, Collection keys, Collection extraKeys, int version) {
      super(name, keys, extraKeys);
   }

   @Override
   public Object fromBundle(Bundle bundle) {
      return (ReflectedParcelable)bundle.getParcelable(this.name);
   }
}
