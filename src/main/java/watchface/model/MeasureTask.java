/*
 * Timer task that moves onto the model's main-thread handler each period and starts an automatic
 * heart-rate measurement when one is due.
 */
package watchface.model;

import java.util.TimerTask;

public class MeasureTask extends TimerTask {
    public final HealthModel owner;

    public MeasureTask(HealthModel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.handler.post(() -> {
            if (owner.shouldMeasure()) {
                owner.startAutoMeasure();
            }
        });
    }
}
