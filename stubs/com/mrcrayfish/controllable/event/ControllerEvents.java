// Replaces the Controllable mod for this stand-in: a small working copy written from the mod's reflective calls, not Controllable's code.
package com.mrcrayfish.controllable.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mrcrayfish.framework.api.event.IFrameworkEvent;

/** Controller events other mods listen to; the mod listens to UPDATE_CAMERA. */
public final class ControllerEvents {
    public static final UpdateCameraEvent UPDATE_CAMERA = new UpdateCameraEvent();

    private ControllerEvents() {
    }

    /** Asked before the right stick turns the camera; answering true cancels that turn. */
    public interface UpdateCamera extends IFrameworkEvent {
        boolean handle(float yawSpeed, float pitchSpeed);
    }

    /** Holds the UpdateCamera listeners and fires them. */
    public static final class UpdateCameraEvent {
        private final List<UpdateCamera> listeners = new CopyOnWriteArrayList<>();

        private UpdateCameraEvent() {
        }

        /** Takes the listener as Framework's event type; only UpdateCamera listeners fit here. */
        public void register(IFrameworkEvent listener) {
            if (!(listener instanceof UpdateCamera updateCamera)) {
                throw new IllegalArgumentException("Not an UpdateCamera listener: " + listener);
            }
            listeners.add(updateCamera);
        }

        /**
         * What Controllable does each frame before turning the camera by the stick: every
         * listener is asked, and true means at least one cancelled the turn.
         */
        public boolean post(float yawSpeed, float pitchSpeed) {
            boolean cancelled = false;
            for (UpdateCamera listener : listeners) {
                cancelled |= listener.handle(yawSpeed, pitchSpeed);
            }
            return cancelled;
        }
    }
}
