/*
 * Contract for objects that release resources held by a DataHolder, registered under the key that
 * getKey returns.
 */
package drive.metadata;

import com.google.android.gms.common.data.DataHolder;

public interface Cleaner {
   void cleanUp(DataHolder holder);

   String getKey();
}
