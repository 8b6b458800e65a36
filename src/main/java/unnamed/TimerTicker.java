package unnamed;

import java.util.TimerTask;

public final class TimerTicker extends TimerTask {
	private final Client timers;

	public TimerTicker(Client timers) {
		this.timers = timers;
	}

	public final void run() {
		// Walks the list while holding the list's own monitor. Each cell's label is requested and
		// the result is discarded.
		synchronized (Client.getTimers(timers)) {
			for (int i = 0; i < Client.getTimers(timers).size(); ++i) {
				Cell timerCell = ((Cell) Client.getTimers(timers).elementAt(i));
				Controller view = timerCell.content;
				view.getLabel();
			}
		}
	}
}
