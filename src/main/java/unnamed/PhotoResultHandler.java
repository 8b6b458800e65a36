package unnamed;

public final class PhotoResultHandler implements ResultHandler2 {
   private final PhotoUpload upload;
   private final PhotoUpload task;

   public PhotoResultHandler(PhotoUpload upload, PhotoUpload task) {
      this.upload = upload;
      this.task = task;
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
         PhotoUpload.setStartTime(this.upload, -2L);
         TaskRegistry.getInstance().taskFinished(this.task, photoId, PhotoUpload.getAlbumId(this.upload), message);
      }

   }
}
