/*
 * Launches the app from the package's launcher intent and follows every activity each screen
 * starts, building each one from its own intent, until a screen starts nothing. It then prints
 * that screen's class name and the text of every visible, non-empty TextView in its view tree.
 */
package com.dortabex.wgj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortabex.Stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's start command: launches the app as Android does and prints the screen it reaches. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void launch() {
        Stubs.start();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dortabex.wgj");
        Activity screen = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        // getNextStartedActivity consumes the intent it returns, so the loop ends at the first
        // activity that started nothing, and screen is the last one built.
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
            screen = Robolectric.buildActivity(classOf(next), next).setup().get();
        }
        Stubs.until(() -> true);
        System.out.println("screen: " + screen.getClass().getName());
        print(screen.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // Only explicit intents are followed, since the class is loaded from the intent's
            // component name.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static void print(View v) {
        // A view that is not VISIBLE cuts off its whole subtree. The walk is depth-first, so texts
        // print in layout order.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
