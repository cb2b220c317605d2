package com.ixnoria.context.api;

import com.ixnoria.context.api.model.AcxUserStay;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's location side. It tells its listeners when the user seems to have stopped somewhere.
 */
public class AcxLocationManager {
    public interface PotentialUserStayListener {
        void onPotentialUserStay(AcxUserStay potentialStay);
    }

    private final List<PotentialUserStayListener> potentialUserStayListeners =
            new CopyOnWriteArrayList<PotentialUserStayListener>();

    AcxLocationManager() {
    }

    public void requestPotentialUserStayUpdates(PotentialUserStayListener listener) {
        if (!potentialUserStayListeners.contains(listener)) {
            potentialUserStayListeners.add(listener);
        }
    }
}
