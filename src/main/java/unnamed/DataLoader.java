/*
 * Takes picked or received file data for a script-driven request, caps its size and starts an
 * UploadTask on it. uploadImage only schedules a loader, and the data arrives later through accept
 * or onFilePicked. The static accessors let other code read the url and owner, and resume the
 * script VM with a command byte. The other Uploadable methods do nothing or return fixed values.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class DataLoader implements Uploadable {
	private HttpRequest owner;
	private ScriptVm task;
	private int requestId;
	private String url;

	private DataLoader(HttpRequest owner, ScriptVm task, int requestId,
			String url) {
		this.owner = owner;
		this.task = task;
		this.requestId = requestId;
		this.url = url;
	}

	public static void uploadImage(HttpRequest owner, ScriptVm task, int requestId,
			String url) {
		Scheduler.schedule(new DataLoader(owner, task, requestId, url));
	}

	private void sendCommand(byte command) {
		// The order matters: jumpToEnd runs first, then the program counter is set to requestId
		// and register 0 gets the command before run resumes the script.
		task.jumpToEnd();
		task.state.pc = requestId;
		task.state.intRegs[0] = command;
		task.run();
	}

	/** Starts the upload. */
	private void startUpload(byte[] data, String name) {
		if (null == data) { // 无效的数据；
			return;
		}

		UploadTask ut = new UploadTask(this, name, data);
		ut.start();
	}

	public final void accept(byte[] data, Image image, String name) {
		FileEntry entry = new FileEntry(data);
		// Both arrival paths apply the same size limit before uploading.
		IoUtil.limitSize(entry, -1, 640);

		this.startUpload(entry.data, IoUtil.lastName());
	}

	public final boolean isReady() {
		return false;
	}

	public final void onFilePicked(FileEntry entry) {
		IoUtil.limitSize(entry, -1, 640);
		
		this.startUpload(entry.data, entry.name);
	}

	public final byte[] fetchBytes(int id, int part,
			Object context, int[] status) {
		return null;
	}

	public final void onSuccess(FileEntry entry) {
	}

	public final byte submitRequest(String url, String name, String type,
			int offset, int length, byte[] data,
			Object context) {
		return 0;
	}

	public final void notifyStatus(String title, String message, byte status) {
	}

	public static String getUrl(DataLoader dl){
		return dl.url;
	}
	
	public static HttpRequest getOwner(DataLoader dl){
		return dl.owner;
	}
	
	public static void runCommand(DataLoader dl, byte command){
		dl.sendCommand(command);
	}
}
