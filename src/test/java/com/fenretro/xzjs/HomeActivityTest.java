/*
 * Checks that the launcher entry in the manifest opens the home activity and that the screen's
 * visible text includes the four screen buttons. launch resolves the MAIN/LAUNCHER intent for the
 * app's own package, loads the class it names and drives it through Robolectric's setup;
 * BlueConnectServiceTest calls it to start the app the same way. collectText walks the decor view
 * depth first and gathers the text of each visible, non-empty TextView.
 */
package com.fenretro.xzjs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: the app as the phone's launcher opens it. It prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void setUp() {
        Devices.reset();
    }

    /**
     * Opens the activity the launcher would open, from the manifest.
     */
    @SuppressWarnings("unchecked")
    public static Activity launch() throws ClassNotFoundException {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolving with no flags picks the launcher activity the manifest declares; if none
        // matched, info would be null and the next line would throw.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        // setup() runs create, start, postCreate, resume and visible, so the returned activity has
        // laid out its views before any text is read.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void launcherOpensTheHomeScreenWithAButtonPerScreen() throws Exception {
        Activity home = launch();
        List<String> shown = new ArrayList<>();
        collectText(home.getWindow().getDecorView(), shown);
        System.out.println("Home screen shows: " + shown);
        assertEquals("com.fenretro.xzjs.ui.home.HomeActivity", home.getClass().getName());
        // containsAll ignores order and extra text, so other labels on the screen do not fail the
        // test.
        assertTrue(shown.containsAll(List.of("智能体温计", "高温报警设置", "按摩仪", "按摩仪（二）")));
    }

    private static void collectText(View view, List<String> shown) {
        // A hidden or gone view skips its whole subtree, so text inside an invisible container is
        // not collected even if its children are visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too, so their labels are collected here; empty text is skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shown.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}
