/*
 * Launches the app's launcher activity under Robolectric and checks the help screens. The activity
 * must be a HelpActivity with four instruction pages. Each shown page has exactly one bold span at
 * a fixed range, and its helpCode view is visible only on page 2. Clicking btnHelp finishes the
 * activity.
 */
package com.lanvefen.ingheartbeat.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;

import com.lanvefen.ingheartbeat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void launcherOpensHelpPagesAndHelpButtonCloses() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The class comes from the manifest's launcher intent, so the cast below also asserts that
        // HelpActivity is the entry screen.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        HelpActivity activity = (HelpActivity) Robolectric.buildActivity(type, launch).setup().get();

        assertEquals(4, activity.helpPager.getAdapter().getCount());
        assertBold(page(activity, 0), 0, 9);
        activity.helpPager.setCurrentItem(2);
        // The pager only creates the fragments for page 2 and its neighbours once pending
        // main-looper work runs. Without this idle, page() may not find pages 2 or 3.
        shadowOf(Looper.getMainLooper()).idle();
        assertBold(page(activity, 2), 51, 63);
        assertEquals(View.GONE, page(activity, 1).helpCode.getVisibility());
        assertEquals(View.GONE, page(activity, 3).helpCode.getVisibility());

        activity.findViewById(R.id.btnHelp).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Finds an attached page by its index field. It assumes every fragment in the manager is an
     * InstructionsFragment, and it fails with AssertionError when the page is not attached.
     */
    private static InstructionsFragment page(HelpActivity activity, int index) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            InstructionsFragment page = (InstructionsFragment) fragment;
            if (page.index == index) return page;
        }
        throw new AssertionError("page " + index + " not shown");
    }

    private static void assertBold(InstructionsFragment page, int start, int end) {
        Spanned text = (Spanned) page.tvInstruction.getText();
        StyleSpan[] spans = text.getSpans(0, text.length(), StyleSpan.class);
        assertEquals(1, spans.length);
        assertEquals(Typeface.BOLD, spans[0].getStyle());
        assertEquals(start, text.getSpanStart(spans[0]));
        assertEquals(end, text.getSpanEnd(spans[0]));
        // Folded into every bold check: only page 2 shows helpCode.
        assertEquals(page.index == 2 ? View.VISIBLE : View.GONE, page.helpCode.getVisibility());
    }
}
