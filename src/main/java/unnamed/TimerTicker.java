package unnamed;

import java.util.TimerTask;

public final class TimerTicker extends TimerTask {
	private final Client client;

	public TimerTicker(Client client) {
		this.client = client;
	}

	public final void run() {
		// Walks the list while holding the list's own monitor. Each cell's label is requested and
		// the result is discarded.
		synchronized (Client.getTimers(client)) {
			for (int i = 0; i < Client.getTimers(client).size(); ++i) {
				((Cell) Client.getTimers(client).elementAt(i)).content.getLabel();
			}
		}
	}
}
