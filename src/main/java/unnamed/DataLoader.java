package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Queued through Scheduler. Received bytes are size-limited, then handed to an UploadTask under
 * the given name.
 */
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
		// The task is reset first so run sees only this request id and command, not stale state.
		task.jumpToEnd();
		task.state.pc = requestId;
		task.state.intRegs[0] = command;
		task.run();
	}

	/** 启动解析； */
	private void startParsing(byte[] data, String name) {
		// Null data is dropped without any notice to the task.
		if (null == data) { // 无效的数据；
			return;
		}

		UploadTask ut = new UploadTask(this, name, data);
		ut.start();
	}

	public final void accept(byte[] data, Image image, String baseUrl) {
		FileEntry entry = new FileEntry(data);
		// Both arrival paths apply the same size limit before parsing.
		IoUtil.limitSize(entry, -1, 640);

		this.startParsing(entry.data, IoUtil.lastName());
	}

	public final boolean isReady() {
		// Failed loads are never retried.
		return false;
	}

	public final void onFilePicked(FileEntry data) {
		IoUtil.limitSize(data, -1, 640);
		
		this.startParsing(data.data, data.name);
	}

	public final byte[] fetchBytes(int packetType, int dataSize,
			Object callback, int[] pageSequence) {
		return null;
	}

	public final void onSuccess(FileEntry data) {
	}

	public final byte submitRequest(String fileName, String ip, String baseUrl,
			int remoteType, int progressNormalized, byte[] data,
			Object form) {
		return 0;
	}

	public final void notifyStatus(String param1, String param2, byte state) {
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
