package com.bramelin.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The start command (README): starts the app as its host does. Robolectric creates the manifest's application, then
 * this starts the manifest's launcher activity, runs the main looper past the splash delay (-Dstart.seconds, default
 * 3), follows each screen that an activity starts as it finishes, and prints the screen reached with its visible
 * texts. Not a test: surefire runs it only when named (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static final String LAUNCHER = "com.bramelin.mobile.ui.UIAppStart";

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) {
            fail("The manifest has no launcher activity yet, so the app cannot start.\n" + stillOut(LAUNCHER));
        }
        try {
            Class.forName(launch.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            fail("The launcher activity is not in the build yet, so the app cannot start.\n"
                    + stillOut(launch.getComponent().getClassName()));
        }
        // a phone's storage is mounted (Robolectric keeps it in the sandbox's own folder)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        System.out.println("application: " + app.getClass().getName());
        long seconds = Long.getLong("start.seconds", 3);
        Intent intent = launch;
        Activity activity = null;
        for (int hop = 0; intent != null && hop < 10; hop++) {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("start: " + screen.getName());
            activity = Robolectric.buildActivity(screen, intent).setup().get();
            run(seconds * 1000);
            Intent next = shadowOf(activity).getNextStartedActivity();
            intent = next != null && activity.isFinishing() ? next : null;
        }
        System.out.println("screen reached: " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        List<String> texts = new ArrayList<String>();
        visibleTexts(activity.getWindow().getDecorView(), texts);
        for (String t : texts) {
            System.out.println("  " + t);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Runs the main looper for the given time, letting background threads post back to it. */
    private static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void visibleTexts(View v, List<String> out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            CharSequence text = tv.getText();
            if (text.length() == 0 && v instanceof EditText && tv.getHint() != null) {
                out.add("[" + tv.getHint() + "]");
            } else if (text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                visibleTexts(g.getChildAt(i), out);
            }
        }
    }

    /** Which classes that the launcher's source names are not in the build. */
    private static String stillOut(String launcher) throws Exception {
        Set<String> out = new LinkedHashSet<String>();
        try {
            Class.forName(launcher);
        } catch (ClassNotFoundException e) {
            out.add(launcher);
        }
        File src = new File("src/main/java/" + launcher.replace('.', '/') + ".java");
        if (src.isFile()) {
            String code = new String(Files.readAllBytes(src.toPath()), StandardCharsets.UTF_8);
            String pkg = launcher.substring(0, launcher.lastIndexOf('.'));
            Matcher m = Pattern.compile("(?m)^import\\s+([\\w.]+);").matcher(code);
            while (m.find()) {
                check(m.group(1), out);
            }
            m = Pattern.compile("new Intent\\([^,]+,\\s*(\\w+)\\.class").matcher(code);
            while (m.find()) {
                if (!Pattern.compile("(?m)^import\\s+[\\w.]+\\." + m.group(1) + ";").matcher(code).find()) {
                    check(pkg + "." + m.group(1), out);
                }
            }
        }
        StringBuilder sb = new StringBuilder("Still out of the build (named by " + launcher + "):");
        for (String c : out) {
            sb.append("\n  ").append(c);
        }
        return sb.toString();
    }

    private static void check(String name, Set<String> out) {
        if (name.startsWith("java.")) {
            return;
        }
        try {
            Class.forName(name, false, StartApp.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            out.add(name);
        }
    }
}
