package unnamed;

public final class PimSupport {
   private static PimProvider pimProvider;

   public static boolean isPimSupported() {
      return !StringUtil.isEmpty(AppMain.core.getAppProperty("microedition.pim.version")) ? true : false;
   }

   /**
    * A null result is not cached, so every later call tries the lookup again. Any Throwable,
    * including a missing PIM class, gives null.
    */
   public static synchronized PimProvider getPimProvider() {
      if (pimProvider == null) {
         try {
            Class.forName("javax.microedition.pim.PIM");
            pimProvider = (PimProvider)Class.forName("bn").newInstance();
         } catch (Throwable e) {
            pimProvider = null;
         }

         return pimProvider;
      } else {
         return pimProvider;
      }
   }
}
