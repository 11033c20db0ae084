/*
 * Robolectric tests on the application context, with no state shared between them, covering three
 * things: how the spinner list adapter hides one item and renders its rows, that a saved-state
 * owner set on a parent view is found from a child view, and that the default dispatcher's
 * parallelism and the serialized Companion come back as expected.
 */
package ui.spinner;

import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.savedstate.SavedStateRegistry;
import androidx.savedstate.ViewTreeSavedStateRegistryOwner;

import com.jaredrummler.materialspinner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collections;

import app.savedstate.SavedStateOwner;
import app.savedstate.SavedStateViews;
import core.dispatch.Dispatcher;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /** J18: the list adapter hides one item, shifts positions past it, and renders rows with the item's text. */
    @Test
    public void spinnerListAdapterHidesOneItem() {
        SpinnerListAdapter<String> adapter = new SpinnerListAdapter<>(RuntimeEnvironment.getApplication(), Arrays.asList("A", "B", "C"));
        // With three items and the default setting, one item is hidden: the count is 2 and
        // position 0 yields "B", so the item at index 0 is the hidden one.
        assertEquals(2, adapter.getCount());
        assertEquals("B", adapter.getItem(0));
        adapter.setHiddenCount(1);
        // Positions before the hidden index map straight through and positions from it on shift up
        // by one: position 0 gives "A" and position 1 skips "B" to give "C".
        assertEquals("A", adapter.getItem(0));
        assertEquals("C", adapter.getItem(1));
        adapter.setTextColor(Color.RED);
        View row = adapter.getView(1, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        TextView text = row.findViewById(R.id.tv_tinted_spinner);
        assertEquals("C", text.getText().toString());
        assertEquals(Color.RED, text.getCurrentTextColor());
        // Passing the row back as the convert view reuses it, with no new inflation, and rebinds
        // its text to position 0, which is "A".
        assertSame(row, adapter.getView(0, row, null));
        assertEquals("A", text.getText().toString());
        adapter.setHiddenDisabled(true);
        // Turning hiding off shows all three items, so positions map one to one again.
        assertEquals(3, adapter.getCount());
        assertEquals("B", adapter.getItem(1));
        SpinnerListAdapter<String> single = new SpinnerListAdapter<>(RuntimeEnvironment.getApplication(), Collections.singletonList("A"));
        // A one-item list hides nothing, so its single item stays visible.
        assertEquals(1, single.getCount());
        assertEquals("A", single.getItem(0));
    }

    /** J18: the saved-state owner set on a view is what androidx finds from that view tree. */
    @Test
    public void savedStateOwnerIsFoundByAndroidx() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        View child = new View(RuntimeEnvironment.getApplication());
        parent.addView(child);
        SavedStateOwner owner = new SavedStateOwner() {
            // Both getters return null because the assertion compares only the owner's identity.
            @Override
            public Lifecycle getLifecycle() {
                return null;
            }

            @Override
            public SavedStateRegistry getSavedStateRegistry() {
                return null;
            }
        };
        SavedStateViews.setSavedStateOwner(parent, owner);
        // The owner is set on the parent but looked up from the child, so the lookup has to reach
        // the parent through the view tree.
        assertSame(owner, ViewTreeSavedStateRegistryOwner.get(child));
    }

    /** J18: the default dispatcher runs one worker per processor, and the Companion survives serialization as itself. */
    @Test
    public void dispatcherParallelismAndSerialForm() throws Exception {
        int processors = Runtime.getRuntime().availableProcessors();
        assertEquals(processors, Dispatcher.getDefault().getParallelism());
        assertEquals(processors, Dispatcher.Companion.getParallelism());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(Dispatcher.Companion);
        Object read = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // A plain deserialization makes a new object, so assertSame passes only if reading
        // resolves back to the existing Companion instance.
        assertSame(Dispatcher.Companion, read);
    }
}
