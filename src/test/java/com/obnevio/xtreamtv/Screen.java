/*
 * Turns MainActivity's view tree into something the tests can search and read. A depth-first walk
 * collects only visible views, and everything else builds on that list. text() flattens it into
 * one string used by waitFor and in failure messages. find() picks a view by text or hint, and
 * waitFor() polls until a text appears while letting the main looper run.
 */
package com.obnevio.xtreamtv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowToast;

/** Reads what MainActivity shows (texts, the video URI, the latest message), for the tests and the launcher. */
final class Screen {
    private Screen() {
    }

    /**
     * Pre-order walk that adds each visible view to the given list and returns the same list. A
     * view that is INVISIBLE or GONE is dropped along with its whole subtree.
     */
    static List<View> views(View view, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return found;
        found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    static String text(Activity activity) {
        StringBuilder text = new StringBuilder();
        for (View view : views(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (view instanceof VideoView) text.append("[video: ").append(shadowOf((VideoView) view).getVideoURIString()).append("]\n");
            if (view instanceof EditText) text.append("[").append(((EditText) view).getHint()).append(": ");
            // An EditText is also a TextView, so its text closes the bracket opened above. A hint
            // "PIN" with text "12" gives "[PIN: 12]".
            if (view instanceof TextView) text.append(((TextView) view).getText()).append(view instanceof EditText ? "]\n" : "\n");
        }
        return text.toString();
    }

    static TextView find(Activity activity, String text) {
        List<TextView> views = new ArrayList<>();
        for (View view : views(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (view instanceof TextView) views.add((TextView) view);
        }
        // Exact text or hint anywhere on screen wins first. Prefix matching on the text only runs
        // when no exact match exists.
        for (TextView view : views) {
            if (text.equals(view.getText().toString()) || text.equals(String.valueOf(view.getHint()))) return view;
        }
        for (TextView view : views) {
            if (view.getText().toString().startsWith(text)) return view;
        }
        throw new AssertionError("'" + text + "' yok; ekran:\n" + text(activity));
    }

    static void idle(long millis) {
        // Advances the paused main looper's clock and runs every task due in that span, so timed
        // UI changes happen without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void waitFor(Activity activity, String text) throws InterruptedException {
        // Each round sleeps 10 ms of real time, letting background threads finish, then runs 10 ms
        // of looper time. That gives at most 500 rounds, about 5 s. The latest toast counts as on
        // screen.
        for (int i = 0; i < 500 && !(text(activity) + ShadowToast.getTextOfLatestToast()).contains(text); i++) {
            Thread.sleep(10);
            idle(10);
        }
        if (!(text(activity) + ShadowToast.getTextOfLatestToast()).contains(text)) throw new AssertionError("'" + text + "' gelmedi; ekran:\n" + text(activity));
    }
}
