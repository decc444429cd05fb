/*
 * Drives the app by hand, one terminal command per step, with its own model of Android's activity
 * back stack. run reads each line, command dispatches it, and then pass replays what the app asked
 * of the system: it starts queued intents, tears down finishing screens and delivers their
 * results. After that, show prints the result. The stack list is the back stack, with its last
 * entry on top. chooserFrom, chooser and permissionFrom hold a pending system request from the
 * moment outside records it until image, allow/deny or start consumes it. Lookups go through
 * roots, which checks the top screen's dialog before the screen itself.
 */
package com.ixnefen.mobicare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ixnefen.mobicare.activities.MainActivity;
import com.ixnefen.mobicare.quickblox.utils.Consts;
import com.ixnefen.mobicare.utils.RetroClient;
import com.quickblox.chat.QBChatService;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCTypes;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Starts the app under Robolectric (its host here) with the stand-in server, on a 411x891 dp screen, and
 * lets a person use it from a terminal, doing what the phone and Android do for the user. Commands, one a
 * line on standard input: tap ID|TEXT, type ID TEXT, menu TITLE, set N VALUE, scroll [ID], back, image FILE,
 * allow, deny, push TITLE | MESSAGE | ISSUEID, notification, ring CALLERID audio|video, start, wait MS,
 * shot [NAME], quit (see the README).
 * After each step it prints the screen (texts with their view ids, the top screen's dialogs and banners) and
 * saves target/screenshots/stepN.png. Not matched by surefire's patterns, so `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = AppLauncher.PickedImage.class)
public class AppLauncher {

    /**
     * The action of the intent that an activity's permission request starts; outside matches it to
     * record a pending request.
     */
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

    /**
     * Index 0 is the bottom screen; the last entry is the one in front.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Numbers the per-step screenshots; show increments it.
     */
    private int step;
    /** The screen waiting for the system's image chooser, and the chooser's intent; or null. */
    private Activity chooserFrom;
    private Intent chooser;
    /** The screen waiting for an answer to its permission request; or null. */
    private Activity permissionFrom;
    /**
     * Counts handed-over images so each gets its own content Uri: the first is .../media/1, the
     * next .../media/2.
     */
    private int picked;
    /**
     * The toast last printed, kept so each toast is reported once.
     */
    private Toast lastToast;

    @Test
    public void run() throws Exception {
        TestSupport.startServer();
        System.out.println("server: " + System.getProperty("mobicare.server.url"));
        launch();
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            // Blank lines and lines starting with "#" are skipped; quit or the end of input ends
            // the session.
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("quit")) break;
            System.out.println("> " + line);
            try {
                command(line);
            } catch (Exception e) {
                // A failing command is printed and the session carries on.
                System.out.println("!! " + e);
            }
            // Runs even after a failed command, so activities started or finished during it are
            // applied before the screen is printed.
            pass(Duration.ZERO);
            show();
        }
    }

    private void command(String line) throws Exception {
        // A limit of 3 keeps the rest of the line whole. For example, "type name Jane Doe" gives
        // w[2] = "Jane Doe".
        String[] w = line.split(" ", 3);
        switch (w[0]) {
            case "tap":
                // Everything after "tap " is the key, so a text with spaces such as "tap Sign in"
                // works.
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
                // Only the most recent popup is searched, and its title must match exactly.
                PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
                String title = line.substring(5);
                for (int i = 0; popup != null && i < popup.getMenu().size(); i++) {
                    MenuItem item = popup.getMenu().getItem(i);
                    if (title.contentEquals(item.getTitle())) {
                        // Calls the popup's item listener directly, then dismisses the popup as a
                        // tap would.
                        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                        popup.dismiss();
                        return;
                    }
                }
                throw new IllegalArgumentException("no menu item " + title);
            case "back":
                Dialog dialog = topDialog();
                // An open dialog takes back before its screen does.
                if (dialog != null) dialog.onBackPressed();
                else top().onBackPressed();
                break;
            case "wait":
                pass(Duration.ofMillis(Long.parseLong(w[1])));
                break;
            case "shot":
                System.out.println("screenshot: " + screenshot(w.length > 1 ? w[1] : "shot" + step));
                break;
            case "set":
                setPicker(Integer.parseInt(w[1]), w[2]);
                break;
            case "scroll":
                scroll(w.length > 1 ? find(w[1]) : firstScrollable());
                break;
            case "image":
                // Everything after "image " is the file path.
                answerChooser(new File(line.substring(6).trim()));
                break;
            case "allow":
            case "deny":
                answerPermissions(w[0].equals("allow"));
                break;
            case "push":
                // The -1 limit keeps empty trailing fields, so "a | b |" still gives three fields.
                deliverPush(line.substring(5).split("\\|", -1));
                break;
            case "notification":
                tapNotification();
                break;
            case "ring":
                // Any third word other than "video" rings an audio call.
                ring(Integer.valueOf(w[1]), w.length > 2 && w[2].equals("video"));
                break;
            case "start":
                launch();
                break;
            default:
                throw new IllegalArgumentException("commands: tap, type, menu, set, scroll, back, image, allow, deny, "
                        + "push, notification, ring, start, wait, shot, quit");
        }
    }

    /** Closes every screen and launches MainActivity, as closing the app and tapping its icon does. */
    private void launch() {
        while (!stack.isEmpty()) stack.remove(stack.size() - 1).pause().stop().destroy();
        // Drops starts still queued from the closed screens so pass doesn't replay them.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        chooserFrom = null;
        permissionFrom = null;
        // setup() takes the activity through create, start and resume, and makes it visible.
        push(Robolectric.buildActivity(MainActivity.class).setup());
        // Advances the main looper 3.1 s so delayed work posted at startup runs before the first
        // screen is printed.
        pass(Duration.ofMillis(3100));
    }

    /** MediaStore's getBitmap as on a phone: decodes the content the Uri names (Robolectric's gives a blank one). */
    @Implements(MediaStore.Images.Media.class)
    public static class PickedImage {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                // BitmapFactory returns null when the content can't be decoded.
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** Sets the Nth picker shown (the top dialog's first) as turning it by hand does, listener included. */
    private void setPicker(int n, String value) throws ReflectiveOperationException {
        List<View> pickers = new ArrayList<>();
        // The dialog root comes first, so N = 1 is the dialog's first picker when a dialog is
        // open.
        for (View root : roots()) pickers(root, pickers);
        if (n < 1 || n > pickers.size()) throw new IllegalArgumentException(pickers.size() + " pickers shown");
        View picker = pickers.get(n - 1);
        if (picker instanceof TimePicker) {
            // Expects HOUR:MINUTE, such as "9:30".
            String[] hm = value.split(":");
            ((TimePicker) picker).setHour(Integer.parseInt(hm[0]));
            ((TimePicker) picker).setMinute(Integer.parseInt(hm[1]));
        } else if (picker instanceof DatePicker) {
            // Expects DAY/MONTH/YEAR; DatePicker months start at 0, so a month of 3 is passed as
            // 2.
            String[] dmy = value.split("/");
            ((DatePicker) picker).updateDate(Integer.parseInt(dmy[2]), Integer.parseInt(dmy[1]) - 1, Integer.parseInt(dmy[0]));
        } else if (picker instanceof RatingBar) {
            // a finger: the progress moves as the user's, and lifting it reports the rating
            RatingBar bar = (RatingBar) picker;
            Method move = ProgressBar.class.getDeclaredMethod("setProgressInternal", int.class, boolean.class, boolean.class);
            Method lift = RatingBar.class.getDeclaredMethod("dispatchRatingChange", boolean.class);
            move.setAccessible(true);
            lift.setAccessible(true);
            // Turns a rating into progress units. With 5 stars and max 10, "3.5" gives round(3.5 *
            // 10 / 5) = 7. Passing true marks the change as the user's, and dispatchRatingChange
            // then notifies the rating listener.
            move.invoke(bar, Math.round(Float.parseFloat(value) * bar.getMax() / bar.getNumStars()), true, false);
            lift.invoke(bar, true);
        } else {
            Method set = null;
            // Walks up the class chain because the view may be a subclass that doesn't declare the
            // method itself.
            for (Class<?> c = picker.getClass(); set == null && c != null; c = c.getSuperclass()) {
                try {
                    set = c.getDeclaredMethod("setValueInternal", int.class, boolean.class);
                } catch (NoSuchMethodException notHere) {
                    // a subclass of the picker
                }
            }
            set.setAccessible(true);
            // The true argument asks the picker to notify its value-change listener.
            set.invoke(picker, Integer.parseInt(value), true);
        }
    }

    /** Time, date and number pickers (the platform's or a library's) and rating bars under v, in screen order. */
    private static void pickers(View v, List<View> found) {
        // A view that isn't shown hides its whole subtree.
        if (!v.isShown()) return;
        if (v instanceof TimePicker || v instanceof DatePicker || v instanceof RatingBar
                || v.getClass().getSimpleName().equals("NumberPicker")) {
            found.add(v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) pickers(((ViewGroup) v).getChildAt(i), found);
        }
    }

    private View firstScrollable() {
        for (View root : roots()) {
            View found = first(root, v -> (v instanceof ScrollView || v instanceof NestedScrollView
                    || v instanceof RecyclerView || v instanceof AbsListView) && v.canScrollVertically(1));
            if (found != null) return found;
        }
        return null;
    }

    /** Scrolls a list or scroll view down by its own height, as a swipe up does. */
    private static void scroll(View list) {
        if (list == null) throw new IllegalArgumentException("nothing to scroll");
        // List views move through scrollListBy, which moves their items; other views scroll by
        // their height in pixels.
        if (list instanceof AbsListView) ((AbsListView) list).scrollListBy(list.getHeight());
        else list.scrollBy(0, list.getHeight());
    }

    /** Answers the image chooser with FILE, handed on as a gallery hands on a picked image (a content Uri). */
    private void answerChooser(File file) {
        if (chooser == null) throw new IllegalStateException("no screen asks for an image");
        if (!file.isFile()) throw new IllegalArgumentException("no file " + file);
        // Gives each image a fresh Uri so earlier registrations are left alone.
        Uri uri = Uri.parse("content://media/external/images/media/" + (++picked));
        // The file is opened anew each time the Uri is read. FileNotFoundException is wrapped
        // because the supplier can't throw checked exceptions.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        Activity from = chooserFrom;
        Intent asked = chooser;
        // Clears the request before delivering, so it counts as answered even if the screen's
        // result handler throws.
        chooserFrom = null;
        chooser = null;
        shadowOf(from).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Answers the permission request as the system's dialog does: granted or refused, handed back. */
    private void answerPermissions(boolean allow) {
        if (permissionFrom == null) throw new IllegalStateException("no screen asks for permissions");
        ShadowActivity.PermissionsRequest request = shadowOf(permissionFrom).getLastRequestedPermission();
        // One result per requested permission, all set to the same answer.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Also records the answer in the app's permission state, so later permission checks agree
        // with the result.
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(request.requestedPermissions);
        Activity from = permissionFrom;
        permissionFrom = null;
        from.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Delivers a data message to the app's registered messaging service, as Firebase Cloud Messaging does. */
    private static void deliverPush(String[] fields) throws Exception {
        if (fields.length != 3) throw new IllegalArgumentException("push TITLE | MESSAGE | ISSUEID");
        // The JSON has title, message, an empty image, a timestamp without fractional seconds, and
        // a nested payload with issueID. The whole object goes as a string under the "data" key.
        JSONObject data = new JSONObject().put("title", fields[0].trim()).put("message", fields[1].trim())
                .put("image", "").put("timestamp", LocalDateTime.now().withNano(0).toString())
                .put("payload", new JSONObject().put("issueID", fields[2].trim()));
        Application app = RuntimeEnvironment.getApplication();
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // Finds the services in the app's package declared for the messaging action. The first is
        // used, and its class is loaded by name.
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(event, 0);
        if (services.isEmpty()) throw new IllegalStateException("no messaging service registered");
        @SuppressWarnings("unchecked")
        Class<? extends FirebaseMessagingService> type =
                (Class<? extends FirebaseMessagingService>) Class.forName(services.get(0).serviceInfo.name);
        // create() runs onCreate before the message arrives; onDestroy then ends the service's
        // life.
        FirebaseMessagingService service = Robolectric.buildService(type, event).create().get();
        service.onMessageReceived(new RemoteMessage("fcm", Collections.singletonMap("data", data.toString()), null));
        service.onDestroy();
    }

    /** Taps the newest posted notification: its pending intent starts what it names. */
    private static void tapNotification() throws Exception {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        StatusBarNotification newest = null;
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            // The >= means that among equal post times, the one listed later wins.
            if (newest == null || n.getPostTime() >= newest.getPostTime()) newest = n;
        }
        if (newest == null) throw new IllegalStateException("no notification");
        Notification n = newest.getNotification();
        // An auto-cancel notification is removed before it fires, as tapping it on a phone does.
        if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) nm.cancel(newest.getTag(), newest.getId());
        // Any activity the pending intent starts is queued; pass then picks it up.
        n.contentIntent.send();
    }

    /** A call from another phone: the caller's account (its QuickBlox id) calls the signed-in chat user. */
    private static void ring(Integer callerId, boolean video) throws IOException {
        QBUser me = QBChatService.getInstance().getUser();
        if (me == null) throw new IllegalStateException("nobody is signed in to the chat");
        // Fetches the caller's full name from the server profile with that id.
        String name = RetroClient.getApiService(RuntimeEnvironment.getApplication()).getProfile(callerId.toString())
                .execute().body().getFullname();
        Map<String, String> info = new HashMap<>();
        info.put(Consts.PUSH_CALLER_NAME, name);
        // Ids and names are comma-joined with the caller first, then the signed-in user.
        info.put(Consts.PUSH_IDS_IN_CALL, callerId + "," + me.getId());
        info.put(Consts.PUSH_NAMES_IN_CALL, name + "," + me.getFullName());
        // A random session id makes each ring a new call, offered to the signed-in user alone.
        QBRTCClient.getInstance(RuntimeEnvironment.getApplication()).receiveIncomingSession(
                UUID.randomUUID().toString(), callerId, new ArrayList<>(Collections.singletonList(me.getId())),
                video ? QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO
                        : QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO, info);
    }

    /** Lets time pass, then does what Android does with the activities the app started and finished. */
    private void pass(Duration time) {
        TestSupport.settle();
        if (!time.isZero()) {
            // idleFor moves the main looper's clock forward and runs the tasks that fall due.
            shadowOf(Looper.getMainLooper()).idleFor(time);
            TestSupport.settle();
        }
        boolean changed = true;
        // Loops until a round starts nothing and finishes nothing, since each start or finish can
        // cause more.
        while (changed) {
            TestSupport.runServices();
            // Robolectric hands out the newest first: start them in the order the app started them
            List<Intent> started = new ArrayList<>();
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                // Inserting at index 0 undoes Robolectric's newest-first order. If the app started
                // A and then B, they arrive as B, A and are started as A, B.
                started.add(0, next);
            }
            for (Intent intent : started) start(intent);
            changed = !started.isEmpty();
            // Searches from the top down and finishes at most one screen per round, because finish
            // changes the indices.
            for (int i = stack.size() - 1; i >= 0; i--) {
                Activity a = stack.get(i).get();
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
        if (intent.getComponent() == null) {
            outside(intent);
            return;
        }
        int flags = intent.getFlags();
        String name = intent.getComponent().getClassName();
        // CLEAR_TASK destroys every screen. CLEAR_TOP destroys the lowest screen of the named
        // class and every screen above it, and a fresh instance is built after. If none matches,
        // nothing is removed.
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
        // The screen below is paused and stopped but kept, ready for back or finish.
        if (!stack.isEmpty()) top(stack).pause().stop();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            push(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            // The named class isn't on the classpath.
            throw new IllegalStateException(e);
        }
    }

    /** An intent that names no class goes to the system or to another app; the top screen stays. */
    private void outside(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // The link is only printed; the app stays on its current screen.
            System.out.println("(opens outside the app: " + intent.getData() + ")");
        } else if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            // Held until the image command answers it.
            chooserFrom = top();
            chooser = intent;
        } else if (REQUEST_PERMISSIONS.equals(intent.getAction())) {
            // Held until allow or deny answers it.
            permissionFrom = top();
        } else {
            System.out.println("(nothing here handles " + intent + ")");
        }
    }

    private void finish(int index) {
        ActivityController<? extends Activity> done = stack.remove(index);
        Activity a = done.get();
        // Results only pass on when the finishing screen was the top one and a screen lies below.
        // For example, if [Main, Login] finishes Login, index is 1 and size is 1 after removal, so
        // Main gets the result and resumes. A middle screen that finishes is only destroyed.
        if (index > 0 && index == stack.size()) {
            Activity below = stack.get(index - 1).get();
            try {
                shadowOf(below).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            } catch (RuntimeException notForResult) {
                // started with startActivity: nobody waits for a result
            }
            // Brings the new top screen back to the front.
            top(stack).restart().start().resume();
        }
        // The finished screen is torn down last, after the one below is back.
        done.pause().stop().destroy();
    }

    private void push(ActivityController<? extends Activity> controller) {
        stack.add(controller);
    }

    private static ActivityController<? extends Activity> top(List<ActivityController<? extends Activity>> s) {
        // Throws IndexOutOfBoundsException on an empty stack.
        return s.get(s.size() - 1);
    }

    private Activity top() {
        return top(stack).get();
    }

    /** The newest dialog showing on the top screen. */
    private Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Goes from newest to oldest, and stops at once if no screen is left, since top() would
        // throw.
        for (int i = shown.size() - 1; i >= 0 && !stack.isEmpty(); i--) {
            Context owner = shown.get(i).getContext();
            // Unwraps context wrappers such as a themed context to reach the owning activity.
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (shown.get(i).isShowing() && owner == top()) return shown.get(i);
        }
        return null;
    }

    /** Where a person looks: the top screen's open dialog first, then the top screen. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        Dialog dialog = topDialog();
        // Added first, so find prefers what the dialog shows.
        if (dialog != null) roots.add(dialog.getWindow().getDecorView());
        if (!stack.isEmpty()) roots.add(top().getWindow().getDecorView());
        return roots;
    }

    /** A view by id name or by its text, in the top dialog first, then in the top activity. */
    private View find(String key) {
        for (View root : roots()) {
            View found = find(root, key);
            if (found != null) return found;
        }
        return null;
    }

    private View find(View root, String key) {
        // getIdentifier returns 0 for an unknown id name, and that case falls through to the text
        // match.
        int id = root.getResources().getIdentifier(key, "id", root.getContext().getPackageName());
        View shown = id == 0 ? null : first(root, v -> v.getId() == id);
        // A text key must equal the shown text exactly: "Sign in" does not match "Sign in now".
        return shown != null ? shown : first(root, v -> v instanceof TextView && key.contentEquals(((TextView) v).getText()));
    }

    /** The first shown view under v, in screen order, that matches. */
    private static View first(View v, Predicate<View> match) {
        // Visits a parent before its children, depth first, which is screen order.
        if (!v.isShown()) return null;
        if (match.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = first(((ViewGroup) v).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void show() throws Exception {
        // The stack empties when the last screen finishes, for example after back on the first
        // screen.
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
        // Compared by identity, so a toast is printed once, when it first appears.
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != lastToast) {
            lastToast = ShadowToast.getLatestToast();
            System.out.println("--- toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (chooser != null) System.out.println("--- system: choose an image (image FILE)");
        if (permissionFrom != null) {
            System.out.println("--- system: allow " + String.join(", ",
                    shadowOf(permissionFrom).getLastRequestedPermission().requestedPermissions) + "? (allow / deny)");
        }
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            System.out.println("--- notification: " + n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // The post-increment makes the first screen step0.
        System.out.println("screenshot: " + screenshot("step" + (step++)));
    }

    /** Draws the top activity, and the open dialog over it, into target/screenshots/NAME.png. */
    private File screenshot(String name) throws IOException {
        View root = top().getWindow().getDecorView();
        // Math.max keeps the size at least 1, because createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = topDialog();
        if (dialog != null) {
            View d = dialog.getWindow().getDecorView();
            // A translucent black layer dims the screen, and the dialog is then drawn centered.
            // For example, a 1080 px screen with a 900 px dialog gives an x offset of 90.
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
        // getId() > 0 excludes NO_ID. A top byte of 0x7f marks the app's own resources, so
        // 0x7f0a0123 >>> 24 gives 0x7f and its entry name is printed; other ids show no name.
        String id = v.getId() > 0 && v.getId() >>> 24 == 0x7f ? v.getResources().getResourceEntryName(v.getId()) : "";
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            String kind = v instanceof EditText ? "field" : v.isClickable() ? "button" : "text";
            CharSequence hint = ((TextView) v).getHint();
            if (v instanceof EditText && hint != null) kind += " (" + hint + ")";
            // Empty texts with no id name are left out.
            if (t.length() > 0 || !id.isEmpty()) {
                System.out.println(indent + kind + (id.isEmpty() ? "" : " #" + id) + ": " + t);
            }
        } else if (v instanceof TimePicker) {
            TimePicker time = (TimePicker) v;
            System.out.printf("%stime picker%s: %02d:%02d%n", indent, id.isEmpty() ? "" : " #" + id,
                    time.getHour(), time.getMinute());
            // A picker prints as one line; its inner views are skipped.
            return;
        } else if (v instanceof DatePicker) {
            DatePicker date = (DatePicker) v;
            System.out.printf("%sdate picker%s: %02d/%02d/%d%n", indent, id.isEmpty() ? "" : " #" + id,
                    date.getDayOfMonth(), date.getMonth() + 1, date.getYear());
            return;
        } else if (v instanceof RatingBar) {
            System.out.println(indent + "rating bar" + (id.isEmpty() ? "" : " #" + id) + ": " + ((RatingBar) v).getRating());
        } else if (v.getClass().getSimpleName().equals("NumberPicker")) {
            try {
                System.out.println(indent + "number picker" + (id.isEmpty() ? "" : " #" + id) + ": "
                        + v.getClass().getMethod("getValue").invoke(v));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return;
        } else if (!id.isEmpty() && v.isClickable()) {
            System.out.println(indent + "button #" + id);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent);
        }
    }

    public static void main(String[] args) {
        // Set to false only when the property wasn't already given, so a -D value on the command
        // line wins.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result result = new JUnitCore().run(AppLauncher.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        // Exits 0 when the session passes and 1 otherwise, after printing each failure's trace to
        // standard error.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
