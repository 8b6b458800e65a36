package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Queued through Scheduler. Received bytes are size-limited, then handed to an UploadTask under
 * the given name.
 */
public final class DataLoader implements Uploadable {
	private Navigator owner;
	private ScriptVm task;
	private int requestId;
	private String url;

	private DataLoader(Navigator owner, ScriptVm task, int requestId,
			String url) {
		this.owner = owner;
		this.task = task;
		this.requestId = requestId;
		this.url = url;
	}

	public static void submit(Navigator owner, ScriptVm task, int requestId,
			String url) {
		Scheduler.enqueue(new DataLoader(owner, task, requestId, url));
	}

	private void sendCommand(byte command) {
		// The task is reset first so run sees only this request id and command, not stale state.
		task.reset();
		task.state.requestId = requestId;
		task.state.args[0] = command;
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

	public final void onResponse(byte[] data, Image image, String baseUrl) {
		FileEntry entry = new FileEntry(data);
		// Both arrival paths apply the same size limit before parsing.
		IoUtil.limitSize(entry, -1, 640);

		this.startParsing(entry.data, IoUtil.lastName());
	}

	public final boolean canRetry() {
		// Failed loads are never retried.
		return false;
	}

	public final void onParsed(FileEntry data) {
		IoUtil.limitSize(data, -1, 640);
		
		this.startParsing(data.data, data.name);
	}

	public final byte[] loadPayload(int packetType, int dataSize,
			Object callback, int[] pageSequence) {
		return null;
	}

	public final void onUpdate(FileEntry data) {
	}

	public final byte upload(String fileName, String ip, String baseUrl,
			int remoteType, int progressNormalized, byte[] data,
			Object form) {
		return 0;
	}

	public final void onEvent(String param1, String param2, byte state) {
	}

	public static String getUrl(DataLoader dl){
		return dl.url;
	}
	
	public static Navigator getOwner(DataLoader dl){
		return dl.owner;
	}
	
	public static void runCommand(DataLoader dl, byte command){
		dl.sendCommand(command);
	}
}
