/*
 * Reads "parents" as DriveId values, copied into a HashSet, so duplicates collapse and list order
 * is lost, and a missing key gives null. It has no keys of its own and three extra keys, and
 * CLEANER is the shared instance that FieldRegistry registers for "parentsExtraHolder".
 */
package drive.metadata;

import android.os.Bundle;

import com.google.android.gms.drive.DriveId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public final class ParentsField extends ParcelableListField<DriveId> {
   public static final ParentsExtraHolderCleaner CLEANER = new ParentsExtraHolderCleaner();

   public ParentsField() {
      super("parents", Collections.emptySet(), Arrays.asList(new String[]{"parentsExtra", "dbInstanceId", "parentsExtraHolder"}), 4100000);
   }

   @Override
   public final Collection<DriveId> getParcelableList(Bundle bundle) {
      ArrayList list = bundle.getParcelableArrayList(this.name);
      return (Collection)(list == null ? null : new HashSet(list));
   }

   @Override
   public final Object fromBundle(Bundle bundle) {
      return this.getParcelableList(bundle);
   }
}
