/*
 * Checks two pieces of UI under Robolectric. The first is how many columns ColumnGridLayoutManager
 * picks for a RecyclerView, on a wide landscape screen and on the default screen. The second is
 * that a CustomCheckboxPreference, bound through the support preference adapter, shows its title
 * with no line limit.
 */
package com.obterio.app;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /** A RecyclerView as wide as the screen with a ColumnGridLayoutManager of 3, laid out. */
    private static ColumnGridLayoutManager layOutGrid(FrameLayout content, RecyclerView recyclerView) {
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(recyclerView.getContext(), 3);
        recyclerView.setLayoutManager(layoutManager);
        content.addView(recyclerView);
        // Idling the main looper runs the pending measure and layout passes, so the width and span
        // count are settled when read.
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager;
    }

    /**
     * The screen is landscape, 1280dp wide and 800dp high. There the base count of 3 is expected
     * to become 5.
     */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletGridGetsColumnsNearTheBaseCellWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        activity.setContentView(content);
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = layOutGrid(content, recyclerView);
        // The width is checked first, so a wrong count cannot come from the view having a
        // different width.
        assertEquals(1280, recyclerView.getWidth());
        assertEquals(5, layoutManager.getSpanCount());

        // Each time it is attached again, the count starts from the base of 3 once more
        for (int attach = 0; attach < 2; attach++) {
            // Each of the two rounds detaches and reattaches the view and lays it out again, and
            // each must give 5.
            content.removeView(recyclerView);
            content.addView(recyclerView);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(5, layoutManager.getSpanCount());
        }
    }

    @Test
    public void phoneGridKeepsItsBaseCount() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        activity.setContentView(content);
        // Without qualifiers, the default screen is used, and the base count of 3 is kept there.
        assertEquals(3, layOutGrid(content, new RecyclerView(activity)).getSpanCount());
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        // The context is themed with the support library's PreferenceThemeOverlay, and the
        // preference row is inflated under that theme.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        PreferenceScreen screen = new PreferenceManager(context).createPreferenceScreen(context);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need more than one line on a phone screen");
        screen.addPreference(preference);
        PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        // Creating and binding the holder as a RecyclerView would produces the preference's real
        // row view.
        PreferenceViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(0));
        adapter.onBindViewHolder(holder, 0);
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        assertEquals(preference.getTitle(), title.getText());
        // A max line count of Integer.MAX_VALUE means the title is not cut to any fixed number of
        // lines.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
