package com.ixnefen.mobicare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.ixnefen.mobicare.utils.RetroClient;
import com.squareup.picasso.PicassoProvider;

import java.lang.reflect.Field;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import stubs.server.Server;

/** What the host does for the app in tests and in the launcher: the server, the main looper, started activities. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Starts the stand-in server once per JVM and points the app (RetroClient) at it; and, for each test's
     * application, creates the content provider of the manifest that Robolectric leaves out (Picasso's).
     */
    public static synchronized void startServer() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        // as on a device, Retrofit and OkHttp then deliver answers on the main looper
        System.setProperty("java.vm.name", "Dalvik");
        if (System.getProperty("mobicare.server.url") == null) {
            Server server = Server.start(0);
            System.setProperty("mobicare.server.url", server.baseUrl());
            // kept beside the address: sandboxes with other settings load their own copy of the class
            System.getProperties().put("mobicare.server", server);
        }
    }

    /** Ages a doctor's account: no screen can. */
    public static void setActivationDate(String doctorId, String yyyyMmDd) {
        Object server = System.getProperties().get("mobicare.server");
        try {
            server.getClass().getMethod("setActivationDate", String.class, String.class)
                    .invoke(server, doctorId, yyyyMmDd);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until posted work and the server's answers have stopped coming (at most 10 s). */
    public static void settle() {
        long end = System.currentTimeMillis() + 10_000;
        int quiet = 0;
        while (quiet < 8 && System.currentTimeMillis() < end) {
            boolean idle = shadowOf(Looper.getMainLooper()).isIdle() && callsRunning() == 0;
            shadowOf(Looper.getMainLooper()).idle();
            quiet = idle ? quiet + 1 : 0;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Server calls still on their way (an answer is posted to the main looper before its call ends). */
    private static int callsRunning() {
        if (System.getProperty("mobicare.server.url") == null) return 0; // RetroClient not to be touched before
        try {
            Field field = RetroClient.class.getDeclaredField("retrofit");
            field.setAccessible(true);
            Retrofit retrofit = (Retrofit) field.get(null);
            return retrofit == null ? 0 : ((OkHttpClient) retrofit.callFactory()).dispatcher().runningCallsCount();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the services the app has started since the last call (Robolectric only records them); their names. */
    @SuppressWarnings("unchecked")
    public static List<String> runServices() {
        List<String> names = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            names.add(name);
            try {
                Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return names;
    }

    /** The activity that {@code from} started last, created and resumed, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) return null;
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            settle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
