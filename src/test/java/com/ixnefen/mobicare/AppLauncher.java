package com.ixnefen.mobicare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ixnefen.mobicare.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app under Robolectric (its host here) with the stand-in server, and lets a person use it
 * from a terminal. Commands, one a line on standard input:
 * tap ID|TEXT, type ID TEXT, menu TITLE, back, wait MS, shot [NAME], quit.
 * After each step it prints the screen (texts with their view ids, dialogs and banners) and saves
 * target/screenshots/stepN.png. Not matched by surefire's patterns, so `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private int step;

    @Test
    public void run() throws Exception {
        TestSupport.startServer();
        System.out.println("server: " + System.getProperty("mobicare.server.url"));
        push(Robolectric.buildActivity(MainActivity.class).setup());
        pass(Duration.ofMillis(3100));
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("quit")) break;
            System.out.println("> " + line);
            try {
                command(line);
            } catch (RuntimeException e) {
                System.out.println("!! " + e);
            }
            pass(Duration.ZERO);
            show();
        }
    }

    private void command(String line) throws Exception {
        String[] w = line.split(" ", 3);
        switch (w[0]) {
            case "tap":
                View v = find(line.substring(4));
                if (v == null) throw new IllegalArgumentException("no view " + line.substring(4));
                while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
                v.performClick();
                break;
            case "type":
                View field = find(w[1]);
                if (!(field instanceof EditText)) throw new IllegalArgumentException("no field " + w[1]);
                ((EditText) field).setText(w.length > 2 ? w[2] : "");
                break;
            case "menu":
                PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
                String title = line.substring(5);
                for (int i = 0; popup != null && i < popup.getMenu().size(); i++) {
                    MenuItem item = popup.getMenu().getItem(i);
                    if (title.contentEquals(item.getTitle())) {
                        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                        popup.dismiss();
                        return;
                    }
                }
                throw new IllegalArgumentException("no menu item " + title);
            case "back":
                Dialog dialog = topDialog();
                if (dialog != null) dialog.onBackPressed();
                else top().onBackPressed();
                break;
            case "wait":
                pass(Duration.ofMillis(Long.parseLong(w[1])));
                break;
            case "shot":
                System.out.println("screenshot: " + screenshot(w.length > 1 ? w[1] : "shot" + step));
                break;
            default:
                throw new IllegalArgumentException("commands: tap, type, menu, back, wait, shot, quit");
        }
    }

    /** Lets time pass, then does what Android does with the activities the app started and finished. */
    private void pass(Duration time) {
        TestSupport.settle();
        if (!time.isZero()) {
            shadowOf(Looper.getMainLooper()).idleFor(time);
            TestSupport.settle();
        }
        boolean changed = true;
        while (changed) {
            TestSupport.runServices();
            Intent fromApp = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (fromApp != null) start(fromApp);
            changed = fromApp != null;
            for (int i = stack.size() - 1; i >= 0; i--) {
                Activity a = stack.get(i).get();
                Intent intent = shadowOf(a).getNextStartedActivity();
                if (intent != null) {
                    start(intent);
                    changed = true;
                    break;
                }
                if (a.isFinishing()) {
                    finish(i);
                    changed = true;
                    break;
                }
            }
            TestSupport.settle();
        }
    }

    private void start(Intent intent) {
        int flags = intent.getFlags();
        String name = intent.getComponent().getClassName();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) stack.remove(stack.size() - 1).pause().stop().destroy();
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).get().getClass().getName().equals(name)) {
                    while (stack.size() > i) stack.remove(stack.size() - 1).pause().stop().destroy();
                    break;
                }
            }
        }
        if (!stack.isEmpty()) top(stack).pause().stop();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            push(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void finish(int index) {
        ActivityController<? extends Activity> done = stack.remove(index);
        Activity a = done.get();
        if (index > 0 && index == stack.size()) {
            Activity below = stack.get(index - 1).get();
            try {
                shadowOf(below).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            } catch (RuntimeException notForResult) {
                // started with startActivity: nobody waits for a result
            }
            top(stack).restart().start().resume();
        }
        done.pause().stop().destroy();
    }

    private void push(ActivityController<? extends Activity> controller) {
        stack.add(controller);
    }

    private static ActivityController<? extends Activity> top(List<ActivityController<? extends Activity>> s) {
        return s.get(s.size() - 1);
    }

    private Activity top() {
        return top(stack).get();
    }

    private static Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    /** A view by id name or by its text, in the top dialog first, then in the top activity. */
    private View find(String key) {
        Dialog dialog = topDialog();
        View found = dialog == null ? null : find(dialog.getWindow().getDecorView(), key);
        return found != null ? found : stack.isEmpty() ? null : find(top().getWindow().getDecorView(), key);
    }

    private View find(View root, String key) {
        int id = root.getResources().getIdentifier(key, "id", root.getContext().getPackageName());
        if (id != 0 && root.findViewById(id) != null && root.findViewById(id).isShown()) {
            return root.findViewById(id);
        }
        return byText(root, key);
    }

    private static View byText(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = byText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void show() throws Exception {
        if (stack.isEmpty()) {
            System.out.println("(the app has closed)");
            return;
        }
        Activity a = top();
        System.out.println("=== " + a.getClass().getSimpleName());
        print(a.getWindow().getDecorView(), "  ");
        Dialog dialog = topDialog();
        if (dialog != null) {
            System.out.println("--- dialog");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        System.out.println("screenshot: " + screenshot("step" + (step++)));
    }

    /** Draws the top activity, and the open dialog over it, into target/screenshots/NAME.png. */
    private File screenshot(String name) throws IOException {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = topDialog();
        if (dialog != null) {
            View d = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        File dir = new File("target/screenshots");
        dir.mkdirs();
        File out = new File(dir, name + ".png");
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out;
    }

    private static void print(View v, String indent) {
        if (!v.isShown()) return;
        String id = v.getId() > 0 && v.getId() >>> 24 == 0x7f ? v.getResources().getResourceEntryName(v.getId()) : "";
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            String kind = v instanceof EditText ? "field" : v.isClickable() ? "button" : "text";
            CharSequence hint = ((TextView) v).getHint();
            if (v instanceof EditText && hint != null) kind += " (" + hint + ")";
            if (t.length() > 0 || !id.isEmpty()) {
                System.out.println(indent + kind + (id.isEmpty() ? "" : " #" + id) + ": " + t);
            }
        } else if (!id.isEmpty() && v.isClickable()) {
            System.out.println(indent + "button #" + id);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent);
        }
    }

    public static void main(String[] args) {
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result result = new JUnitCore().run(AppLauncher.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
