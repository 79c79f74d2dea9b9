/*
 * Reads a field as an int when kind is 0, where a missing key gives 0, and as a String for any
 * other kind, where a missing key gives null; the version argument is ignored.
 */
package drive.metadata;

import android.os.Bundle;

import drive.metadata.base.Field;

public class TypedField extends Field {
   public final int kind;

   public TypedField(String name, int version, int kind) {
      super(name);
      this.kind = kind;
   }

   @Override
   public final Object fromBundle(Bundle bundle) {
      switch(this.kind) {
      case 0:
         return bundle.getInt(this.name);
      default:
         return bundle.getString(this.name);
      }
   }
}
