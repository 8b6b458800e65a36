package unnamed;

public final class PhotoResultHandler implements ResultHandler2 {
   private final PhotoUpload errorSource;
   private final PhotoUpload successSource;

   public PhotoResultHandler(PhotoUpload errorSource, PhotoUpload successSource) {
      this.errorSource = errorSource;
      this.successSource = successSource;
   }

   public final void onResponse(String response) {
      String photoId;
      JsonObject json;
      // Responses without "ret" are ignored entirely.
      if((json = new JsonObject(response)).hasKey("ret")) {
         String message = null;
         // ret 1 yields a photoId and a null message; any other value yields msg and a null
         // photoId.
         if(((Integer)json.getEntryByKey("ret")[1]).intValue() == 1) {
            photoId = JsonObject.stringValue(json.getEntryByKey("photoId"));
         } else {
            message = JsonObject.stringValue(json.getEntryByKey("msg"));
            photoId = null;
         }

         // The start time is set to -2 for both outcomes before the task is reported finished.
         PhotoUpload.setStartTime(this.errorSource, -2L);
         TaskRegistry.getInstance().taskFinished(this.successSource, photoId, PhotoUpload.getAlbumId(this.errorSource), message);
      }

   }
}
