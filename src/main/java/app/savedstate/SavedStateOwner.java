/*
 * Extends SavedStateRegistryOwner and restates its registry getter; SavedStateViews attaches
 * implementations to views.
 */
package app.savedstate;

import androidx.savedstate.SavedStateRegistryOwner;
import androidx.savedstate.SavedStateRegistry;

public interface SavedStateOwner extends SavedStateRegistryOwner {
  SavedStateRegistry getSavedStateRegistry();
}
