/*
 * Stores the owner as the view's tag under the androidx saved-state owner id, the slot that
 * view-tree owner lookups read.
 */
package app.savedstate;

import android.view.View;

import androidx.savedstate.R;

public final class SavedStateViews {
  public static void setSavedStateOwner(View view,
      SavedStateOwner savedStateOwner) {
    view.setTag(R.id.view_tree_saved_state_registry_owner, savedStateOwner);
  }
}
