/*
 * Opens an activity in Robolectric so a person can follow it. It runs a semicolon-separated script
 * of actions read from a system property, prints what the window shows after each action, and
 * optionally writes a PNG screenshot. print walks the view tree depth first and writes one line
 * for each shown button, non-empty text, spinner, or view whose resource name ends in Button. Each
 * action is followed by an idle of 0.5, so the printout reflects the app after it has reacted.
 */
package jibe.p3.star;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host for a person to use: the activity (-Dlaunch.activity, P3StarActivity by
 * default) opened and run in real time, the actions of -Dlaunch.actions done in order ("wait N",
 * "tap id-name [times]", "back"), what the screen shows printed after each, and a screenshot of the
 * window saved to -Dlaunch.screenshot.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        // The property must name an Activity subclass; asSubclass throws ClassCastException for
        // any other class.
        RunningApp app = new RunningApp(Class.forName(System.getProperty("launch.activity", P3StarActivity.class.getName()))
                .asSubclass(Activity.class));
        Activity activity = app.activity();
        Toast toast = null;
        // Without the property, the script is "wait 10". Actions are split on ';' and their words
        // on runs of whitespace, so "tap rootLayout 10; back" taps that view ten times and then
        // presses back.
        for (String action : System.getProperty("launch.actions", "wait 10").split(";")) {
            String[] words = action.trim().split("\\s+");
            if (words[0].equals("wait")) {
                // The wait length may be fractional, for example "wait 2.5".
                app.idle(Double.parseDouble(words[1]));
            } else if (words[0].equals("tap")) {
                // The view is found by its id resource name within the activity's package.
                View view = activity.findViewById(activity.getResources().getIdentifier(words[1], "id", activity.getPackageName()));
                // An optional third word gives the number of taps; the default is one.
                for (int i = words.length > 2 ? Integer.parseInt(words[2]) : 1; i > 0; i--) {
                    view.performClick();
                }
            } else if (words[0].equals("back")) {
                // Any other first word does nothing, but the screen is still printed after it.
                activity.onBackPressed();
            }
            app.idle(0.5);
            System.out.println("== after '" + action.trim() + "':");
            print(activity.getWindow().getDecorView());
            // A toast is printed only when one has appeared since the previous action, checked by
            // comparing object identity.
            if (ShadowToast.getLatestToast() != toast) {
                toast = ShadowToast.getLatestToast();
                System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
            }
            // When the activity is finishing, for example after back, the rest of the script is
            // skipped.
            if (activity.isFinishing()) {
                System.out.println("   the activity has finished");
                break;
            }
        }
        String screenshot = System.getProperty("launch.screenshot");
        if (screenshot != null) {
            View window = activity.getWindow().getDecorView();
            // The bitmap is sized to the decor view's current width and height; the view draws
            // itself into it, and it is saved as a PNG.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(screenshot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screenshot: " + screenshot);
        }
        app.close();
        RunningApp.stopStub();
    }

    /**
     * The shown texts and buttons, and the spinner.
     */
    private static void print(View view) {
        // Returning here skips the whole subtree, since isShown is false for the children of a
        // hidden view as well.
        if (!view.isShown()) {
            return;
        }
        // Views with no id (NO_ID is -1) get an empty name and print under the label "text".
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        // Button is checked before TextView because Button extends TextView; otherwise buttons
        // would print as plain text.
        if (view instanceof Button) {
            System.out.println("   button " + name + " [" + ((Button) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + (name.isEmpty() ? "text" : name) + ": " + ((TextView) view).getText());
        } else if (view instanceof ProgressBar) {
            System.out.println("   spinner " + name);
        } else if (name.endsWith("Button")) {
            System.out.println("   button " + name);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
