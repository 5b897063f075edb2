/*
 * Timer task that forwards every scheduled tick to RoomCanvas.onTimerTick.
 */
package app.chat;

import java.util.TimerTask;

public final class HeartbeatTask extends TimerTask {

    public final void run() {
        RoomCanvas.onTimerTick();
    }
}
