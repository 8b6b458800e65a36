/*
 * Reports whether the device declares a PIM version, and loads a ContactProvider by reflection
 * only when the PIM API class can be found.
 */
package unnamed;

import dzebb.MainMidlet;

public final class PimSupport {
   private static ContactProvider pimProvider;

   public static boolean isPimSupported() {
      return !StringUtil.isEmpty(MainMidlet.core.getAppProperty("microedition.pim.version"));
   }

   /**
    * Any Throwable leaves pimProvider null, so each later call tries the load again.
    */
   public static synchronized ContactProvider getPimProvider() {
      if (pimProvider == null) {
         try {
            Class.forName("javax.microedition.pim.PIM");
            pimProvider = (ContactProvider)Class.forName("unnamed.PimContactProvider").newInstance();
         } catch (Throwable e) {
            pimProvider = null;
         }

         return pimProvider;
      } else {
         return pimProvider;
      }
   }
}
