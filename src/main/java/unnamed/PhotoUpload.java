package unnamed;

import javax.microedition.lcdui.Image;

// Description:
//
// Controls single photo upload.
//
public final class PhotoUpload implements Uploadable {
	private HttpRequest requestQueue;
	private String photoId;
	private String albumId;
	/**
	 * Sentinel read by toJsonObject: -1 means not started, -2 means completed, and a positive
	 * value is the upload start time in milliseconds.
	 */
	private long startTime = -1;
	private ScriptVm uploadTask;
	private int uploadIndex;
	
	public PhotoUpload(String uploadAlbumId, ScriptVm parentTask, int requestId) {
		requestQueue = new HttpRequest();
		this.albumId = uploadAlbumId;
		this.uploadTask = parentTask;
		this.uploadIndex = requestId;
	}

	public final JsonObject toJsonObject() {
		JsonObject result = new JsonObject();
		result.put("id", photoId);
		result.put("albumId", albumId);
		
		// Estimate progress percentage.
		int progress = 0;
		if (startTime == -1) {
			// Not started yet.
			progress = -1;
		} else if (startTime == -2) {
			// Completed.
			progress = 100;
		} else if (startTime > 0) {
			// Assumes an upload takes about 10 s. Elapsed time is capped at 9900 ms, so progress
			// stops at 99 until startTime is set to -2. For example, 5000 ms elapsed gives 50.
			final int estTime = 10000;
			int t = (int) (System.currentTimeMillis() - startTime);
			if (t > estTime * 99 / 100) {
				t = estTime * 99 / 100;
			}
			progress = 100 * t / estTime;
		}
		result.put("progress", new Integer(progress));
		
		return result;
	}
	
	public final void scheduleUpload() {
		Scheduler.schedule(this);
	}

	public final void accept(byte[] bytes, Image image,
			String caption) {
		FileEntry entry = new FileEntry(bytes);
		entry.label = caption;
		uploadPhoto(entry);
	}

	private void uploadPhoto(FileEntry entry) {
		// With no entry or no data, nothing is registered or enqueued and startTime stays
		// unchanged.
		if (entry == null || entry.data == null) {
			return;
		}

		// Submit upload request.
		ResultHandler2 callback = new PhotoResultHandler(this, this);
		TaskRegistry.getInstance().addTask(this);
		DocumentScreen request = requestQueue.newDocument();
		request.submitUrl = "mophoto2:JSONAPI/CreatePhoto?albumId=" + StringUtil.encode(albumId)
				+ (StringUtil.isEmpty(entry.label) ? "" : "&title=" + StringUtil.encode(entry.label));
		request.submitMethod = "POST";
		request.submitHash = "";
		request.pendingForm = new ImageItem(request, Theme.placeholder);
		request.pendingForm.setTitle("mosnapshot:");
		IoUtil.resize(entry, 65535, 640);
		request.pendingForm.snapshotData = entry.data;
		requestQueue.enqueue(request, callback);
		// Progress is timed from the moment the request is queued.
		startTime = System.currentTimeMillis();
		
		ScriptVm task = uploadTask;
		int requestId = uploadIndex;
		// Reports back to the parent task under its request id, with intArgs[0] set to 1 and the
		// label (empty if there is none).
		task.jumpToEnd();
		task.state.pc = requestId;
		task.state.intRegs[0] = 1;
		task.state.strRegs[0] = StringUtil.nullToEmpty(entry.label);
		task.run();
	}

	public final void onSuccess(FileEntry entry) {
	}

	public final byte submitRequest(String url, String name, String type,
			int offset, int length, byte[] data, Object context) {
		return 0;
	}

	public final void notifyStatus(String title, String message,
			byte status) {
	}

	/**
	 * Returns the value just stored.
	 */
	public static long setStartTime(PhotoUpload upload, long time) {
		return upload.startTime = time;
	}
	
	public static String getAlbumId(PhotoUpload upload) {
		return upload.albumId;
	}
	
	public final byte[] fetchBytes(int id, int part,
			Object context, int[] status) {
		return null;
	}

	public final void onFilePicked(FileEntry entry) {
		uploadPhoto(entry);
	}

	public final boolean isReady() {
		return true;
	}

}
