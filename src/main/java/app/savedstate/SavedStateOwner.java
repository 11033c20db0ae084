package app.savedstate;

import androidx.lifecycle.LifecycleOwner;

/**
 * A LifecycleOwner that also exposes a SavedStateRegistry, so one object supplies both.
 */
public interface SavedStateOwner extends LifecycleOwner {
  SavedStateRegistry getSavedStateRegistry();
}
