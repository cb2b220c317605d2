package com.ixnoria.context.api;

import com.ixnoria.context.api.model.internal.AcxUserStayInternal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's stays. It tells its listeners when a stay is confirmed and when it ends.
 */
public class AcxUserStayManager {
    public interface UserStayListener {
        void onUserStayUpdate(AcxUserStayInternal userStay);
    }

    private final List<UserStayListener> userStayListeners = new CopyOnWriteArrayList<UserStayListener>();

    AcxUserStayManager() {
    }

    public void requestUserStayUpdates(UserStayListener listener) {
        if (!userStayListeners.contains(listener)) {
            userStayListeners.add(listener);
        }
    }
}
