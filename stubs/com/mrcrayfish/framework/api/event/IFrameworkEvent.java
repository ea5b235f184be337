// Replaces the Framework mod for this stand-in: a small working copy written from the mod's reflective calls, not Framework's code.
package com.mrcrayfish.framework.api.event;

/** Marks a listener type an event holder accepts; Controllable's events register listeners as this. */
public interface IFrameworkEvent {
}
