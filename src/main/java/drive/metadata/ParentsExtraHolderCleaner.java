/*
 * Closes the nested DataHolder stored in the holder's metadata bundle under "parentsExtraHolder"
 * and removes the entry. The work runs while locked on the holder, so a second call on the same
 * holder finds the key gone and does nothing; with no metadata bundle it returns at once.
 */
package drive.metadata;

import android.os.Bundle;

import com.google.android.gms.common.data.DataHolder;

public final class ParentsExtraHolderCleaner implements Cleaner {
   @Override
   public final void cleanUp(DataHolder holder) {
      Bundle metadata = holder.f;
      if (metadata != null) {
         synchronized(holder) {
            DataHolder extraHolder = (DataHolder)metadata.getParcelable("parentsExtraHolder");
            if (extraHolder != null) {
               extraHolder.close();
               metadata.remove("parentsExtraHolder");
            }
         }
      }
   }

   @Override
   public final String getKey() {
      return "parentsExtraHolder";
   }
}
