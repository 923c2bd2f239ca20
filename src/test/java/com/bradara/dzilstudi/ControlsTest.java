/*
 * Checks two UI pieces under Robolectric. A ColumnGridLayoutManager, on a large-screen
 * configuration, replaces the requested column count with one chosen from the laid-out width once
 * layout has run, and keeps the requested count on a normal screen. A CustomCheckboxPreference
 * shows a title that is not single-line, unlike the stock CheckBoxPreference.
 */
package com.bradara.dzilstudi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * Builds a started Activity whose content is a RecyclerView of viewWidth pixels by 100,
     * managed by a grid that asks for desiredColumns. It returns the manager only after the layout
     * pass, so callers read the span count that layout settled on.
     */
    private static ColumnGridLayoutManager attachGrid(int desiredColumns, int viewWidth) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, desiredColumns);
        recyclerView.setLayoutManager(manager);
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(viewWidth, 100));
        // Attached but not measured yet: the desired count stands until the layout pass.
        assertEquals(desiredColumns, manager.getSpanCount());
        // Idling the main looper runs the pending measure and layout. The width check after it
        // confirms the view really got viewWidth pixels, since the span assertions in the tests
        // rest on that width.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(viewWidth, recyclerView.getWidth());
        return manager;
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
    public void largeScreenPicksTheCountClosestToTheTileWidthOnceLaidOut() {
        // Tile 1200 / 3 = 400; a 1600 px view gives 533, 400, 320: four columns fit best.
        assertEquals(4, attachGrid(3, 1600).getSpanCount());
    }

    /**
     * Same width and request as the large-screen case, but with the normal size qualifier no
     * recount happens, so 3 stays.
     */
    @Test
    @Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
    public void normalScreenKeepsTheDesiredCount() {
        assertEquals(3, attachGrid(3, 1600).getSpanCount());
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        CheckBoxPreference plain = new CheckBoxPreference(activity);
        plain.setTitle("A long title");
        // A null convertView makes getView inflate a fresh row. The stock title being single-line
        // is the contrast that gives the custom preference's assertion below its meaning.
        View plainView = plain.getView(null, parent);
        assertTrue(((TextView) plainView.findViewById(android.R.id.title)).isSingleLine());

        CustomCheckboxPreference custom = new CustomCheckboxPreference(activity);
        custom.setTitle("A long title that should wrap over several lines");
        View view = custom.getView(null, parent);
        assertFalse(((TextView) view.findViewById(android.R.id.title)).isSingleLine());
    }
}
