/*
 * Fills two tables when the class loads: field descriptors from three field holders keyed by name,
 * and cleaners from two holders keyed by getKey. Registration throws on a duplicate, and because
 * it runs in the static initializer, a duplicate makes the class fail to initialise, which the JVM
 * reports as ExceptionInInitializerError on first use. Fields are registered before cleaners, so a
 * field clash stops before any cleaner is added.
 */
package drive.metadata;

import java.util.HashMap;

import drive.fields.PrimaryFields;
import drive.fields.SecondaryFields;
import drive.fields.TertiaryFields;
import drive.metadata.base.Field;

public final class FieldRegistry {
   public static final HashMap fields = new HashMap();
   public static final HashMap cleaners = new HashMap();

   static {
      // Order decides only which duplicate is reported: the first registration stays and the later
      // one throws.
      registerField(PrimaryFields.FIRST);
      registerField(PrimaryFields.SECOND);
      registerField(PrimaryFields.THIRD);
      registerField(PrimaryFields.FOURTH);
      registerField(PrimaryFields.FIFTH);
      registerField(PrimaryFields.SIXTH);
      registerField(PrimaryFields.SEVENTH);
      registerField(PrimaryFields.EIGHTH);
      registerField(PrimaryFields.NINTH);
      registerField(PrimaryFields.TENTH);
      registerField(PrimaryFields.ELEVENTH);
      registerField(PrimaryFields.TWELFTH);
      registerField(PrimaryFields.THIRTEENTH);
      registerField(PrimaryFields.FOURTEENTH);
      registerField(PrimaryFields.FIFTEENTH);
      registerField(PrimaryFields.SIXTEENTH);
      registerField(PrimaryFields.SEVENTEENTH);
      registerField(PrimaryFields.EIGHTEENTH);
      registerField(PrimaryFields.NINETEENTH);
      registerField(PrimaryFields.TWENTIETH);
      registerField(PrimaryFields.TWENTY_FIRST);
      registerField(PrimaryFields.TWENTY_SECOND);
      registerField(PrimaryFields.TWENTY_THIRD);
      registerField(PrimaryFields.TWENTY_FOURTH);
      registerField(PrimaryFields.TWENTY_FIFTH);
      registerField(PrimaryFields.TWENTY_SIXTH);
      registerField(PrimaryFields.TWENTY_SEVENTH);
      registerField(PrimaryFields.TWENTY_EIGHTH);
      registerField(PrimaryFields.TWENTY_NINTH);
      registerField(PrimaryFields.THIRTIETH);
      registerField(PrimaryFields.THIRTY_FIRST);
      registerField(PrimaryFields.THIRTY_SECOND);
      registerField(PrimaryFields.THIRTY_THIRD);
      registerField(PrimaryFields.THIRTY_FOURTH);
      registerField(PrimaryFields.THIRTY_FIFTH);
      registerField(PrimaryFields.THIRTY_SIXTH);
      registerField(PrimaryFields.THIRTY_SEVENTH);
      registerField(PrimaryFields.THIRTY_EIGHTH);
      registerField(PrimaryFields.THIRTY_NINTH);
      registerField(PrimaryFields.FORTIETH);
      registerField(PrimaryFields.FORTY_FIRST);
      registerField(PrimaryFields.FORTY_SECOND);
      registerField(PrimaryFields.FORTY_THIRD);
      registerField(SecondaryFields.FIRST);
      registerField(SecondaryFields.SECOND);
      registerField(SecondaryFields.THIRD);
      registerField(SecondaryFields.FOURTH);
      registerField(SecondaryFields.FIFTH);
      registerField(SecondaryFields.SIXTH);
      registerField(TertiaryFields.FIRST);
      registerField(TertiaryFields.SECOND);
      registerCleaner(ParentsField.CLEANER);
      registerCleaner(CleanerHolder.CLEANER);
   }

   /**
    * Checks before inserting, so on a clash the first field stays and the map is unchanged.
    * Example: a second field named x gives "Duplicate field name registered: x"; an empty name
    * gives only the prefix.
    */
   public static void registerField(Field field) {
      if (fields.containsKey(field.name)) {
         String name = String.valueOf(field.name);
         throw new IllegalArgumentException(name.length() != 0
               ? "Duplicate field name registered: ".concat(name) : new String("Duplicate field name registered: "));
      } else {
         fields.put(field.name, field);
      }
   }

   /**
    * Inserts before checking, so on a clash the new cleaner has already replaced the old one when
    * the exception is thrown. Example: registering key "parentsExtraHolder" twice gives "A cleaner
    * for key parentsExtraHolder has already been registered".
    */
   public static void registerCleaner(Cleaner cleaner) {
      Object previous = cleaners.put(cleaner.getKey(), cleaner);
      if (previous != null) {
         String key = cleaner.getKey();
         String message = String.valueOf(key);
         if (message.length() != 0) {
            message = "A cleaner for key ".concat(message);
         } else {
            message = new String("A cleaner for key ");
         }

         message = String.valueOf(message).concat(" has already been registered");
         throw new IllegalStateException(message);
      }
   }
}
