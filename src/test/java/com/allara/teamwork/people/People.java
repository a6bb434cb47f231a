/*
 * Helpers the people tests share, working against Robolectric on the main thread. open builds an
 * activity and lays it out, because row finds rows only among a list's laid-out direct children
 * and matches their visible text through shows. started and clearStarted consume the queue of
 * activities the app has started, so a test clears it once and then reads each intent it expects,
 * in order.
 */
package com.allara.teamwork.people;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allara.teamwork.TestApp;

import org.robolectric.Robolectric;

/**
 * Small helpers of the people tests: laying out a screen as a phone would, finding a row by its
 * text, and following the activity the app starts.
 */
final class People {

    private People() {
    }

    /** Measures and lays out the view tree at a phone's size, so lists bind their rows. */
    static void layout(View root) {
        // Fixed exact specs of 1080 by 1920; rows beyond that height are never created, so row can
        // miss them.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    static void layout(Activity activity) {
        layout(activity.getWindow().getDecorView());
    }

    /** The direct child of the list whose subtree shows the text, or null. */
    static View row(ViewGroup list, String text) {
        // Laying out on every call lets rows bound since the last call show up, which polling
        // through waitFor relies on.
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static boolean shows(View view, String text) {
        // A GONE or INVISIBLE view hides its whole subtree, so hidden text never matches.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // A substring match, so Bob also matches Bob North.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static int count(RecyclerView list) {
        // Counts adapter items whether laid out or not; a list with no adapter yet counts 0.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /**
     * Waits for the app to start an activity of the class (any activity when null) and returns its
     * intent; others started before it are skipped.
     */
    static Intent started(Class<? extends Activity> expected) {
        // A one-element array, because the lambda cannot assign a local.
        final Intent[] found = new Intent[1];
        TestApp.waitFor(() -> {
            Intent next;
            // Every intent read here is consumed, so the ones that do not match are lost to later
            // calls.
            while ((next = shadowOf(TestApp.app()).getNextStartedActivity()) != null) {
                // An intent without a component, such as an implicit dial intent, matches only
                // when expected is null.
                if (expected == null || next.getComponent() != null
                        && expected.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Waits as TestApp.waitFor, letting the main thread's clock run on, for work posted with a delay. */
    static void waitLater(java.util.function.BooleanSupplier condition) {
        TestApp.waitFor(() -> {
            // Each poll moves the main looper's clock on by 100 ms and runs what becomes due, so
            // delayed work runs without real waiting.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** Starts the activity from the intent, created, shown and laid out. */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup takes the activity through create, start, resume and visible.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        TestApp.idle();
        layout(activity);
        return activity;
    }

    /** Makes another app (a dialer, a mail app, a viewer) answer this intent, as on a phone. */
    static void installAppFor(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.handler";
        info.activityInfo.name = "com.example.handler.HandlerActivity";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = "com.example.handler";
        shadowOf(TestApp.app().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** Forgets the activities started so far. */
    static void clearStarted() {
        while (shadowOf(TestApp.app()).getNextStartedActivity() != null) {
            // skipped
        }
    }
}
