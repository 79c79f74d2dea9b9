/*
 * Rebuilds a MetadataBundle from a Parcel by walking tagged fields up to the end position that
 * beginHeader returns. Field 2 is read as the Bundle and every other field is skipped, so without
 * field 2 the bundle passed on is null. finishHeader gets the same end position after the loop.
 */
package drive.metadata;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.reader.ParcelReader;

import com.google.android.gms.drive.metadata.internal.MetadataBundle;

public final class MetadataBundleCreator implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      int end = ParcelReader.beginHeader(parcel);

      Bundle bundle = null;
      while (parcel.dataPosition() < end) {
         int header = parcel.readInt();
         // the low 16 bits of the header hold the field id
         switch((char) header) {
         // Example: a header of 0x00100002 casts to field id 2.
         case 2:
            bundle = ParcelReader.readBundle(parcel, header);
            break;
         default:
            ParcelReader.skipField(parcel, header);
         }
      }

      ParcelReader.finishHeader(parcel, end);
      return new MetadataBundle(bundle);
   }

   @Override
   public final Object[] newArray(int size) {
      return new MetadataBundle[size];
   }
}
