package com.draberix.light;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.prinotia.util.BleManager;
import com.prinotia.util.HJDataManager;
import com.prinotia.util.WebSocketManager;
import com.prinotia.view.nav.NavBaseFragment;
import com.prinotia.view.nav.NavFragmentManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import cloud.CloudServer;

/**
 * Test helper: runs the app in Robolectric the way a user meets it, from the manifest's launcher,
 * keeping a task stack of the activities the app starts (CLEAR_TOP, finish, results) against the cloud stand-in.
 */
public class AppDriver {

    public static final CloudServer CLOUD = startCloud();

    static {
        // On a phone Retrofit hands its callbacks to the main thread; it picks that platform by the VM's name.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, AppDriver.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<ShadowActivity.IntentForResult> requests = new ArrayList<>();
    /** Intents for other apps (home screen, browser): recorded, not run. */
    public final List<Intent> outside = new ArrayList<>();

    /** On the ports the build reserved for it (pom.xml), where the app's settings already point; else on free ones. */
    private static CloudServer startCloud() {
        try {
            try {
                return CloudServer.start(java.net.URI.create(System.getProperty("hj.base.url")).getPort(),
                        java.net.URI.create(System.getProperty("hj.socket.url")).getPort());
            } catch (Exception taken) {
                return CloudServer.start();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Points the app at the stand-in; call before the application class is first loaded. */
    public static void useCloud() {
        System.setProperty("hj.base.url", CLOUD.httpUrl());
        System.setProperty("hj.socket.url", CLOUD.wsUrl());
    }

    /** Starts the activity the launcher starts and lets its timers run. */
    public Activity launch() {
        newTabs();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(intent, -1);
        return idle(0);
    }

    /** What a new app process starts without: the singletons of the last run (stored data stays). */
    public static void freshProcess() {
        try {
            WebSocketManager socket = (WebSocketManager) ownInstance(WebSocketManager.class).get(null);
            if (socket != null && socket.isOpen()) socket.closeBlocking();
            for (Class<?> c : new Class<?>[]{BleManager.class, HJDataManager.class, WebSocketManager.class}) {
                ownInstance(c).set(null, null);
            }
            newTabs();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The main screen's tab fragments are cached in a singleton that would outlive an earlier run's activities. */
    private static void newTabs() {
        try {
            Field holder = Class.forName(NavFragmentManager.class.getName() + "$NavFragmentManagerHolder").getDeclaredField("INSTANCE");
            holder.setAccessible(true);
            Object tabs = holder.get(null);
            for (Field f : NavFragmentManager.class.getDeclaredFields()) {
                if (f.getType() == NavBaseFragment.class) {
                    f.setAccessible(true);
                    f.set(tabs, null);
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Field ownInstance(Class<?> c) {
        for (Field f : c.getDeclaredFields()) {
            if (f.getType() == c && Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                return f;
            }
        }
        throw new AssertionError("no instance field in " + c);
    }

    /** The task stack, bottom first. */
    public List<Activity> activities() {
        List<Activity> out = new ArrayList<>();
        for (ActivityController<? extends Activity> c : stack) out.add(c.get());
        return out;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper for the given time (with the background threads' work), then settles the stack. */
    public Activity idle(long millis) {
        long end = System.currentTimeMillis() + 3000;
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        do {
            sleep(40);
            ShadowLooper.idleMainLooper();
        } while (settle() && System.currentTimeMillis() < end);
        return top();
    }

    /** Waits for background work (HTTP, WebSocket, BLE) until the condition holds, at most a few seconds. */
    public Activity until(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(50);
        }
        return top();
    }

    /** The back key, as the phone delivers it (key down, key up). */
    public Activity back() {
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        return idle(0);
    }

    public Activity click(int id) {
        View v = top().findViewById(id);
        if (v == null) throw new AssertionError("no view " + id + " on " + top());
        v.performClick();
        return idle(0);
    }

    /** Waits as until() does, and fails if the condition never holds. */
    public Activity waitFor(java.util.function.BooleanSupplier condition) {
        until(condition);
        org.junit.Assert.assertTrue("waited in vain on " + top(), condition.getAsBoolean());
        return top();
    }

    /** Taps the row or button whose text starts with this (the nearest view with a click listener), on the dialog showing, else on the top screen. */
    public Activity tap(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d != null && d.isShowing() ? find(d.getWindow().getDecorView(), text) : null;
        if (v == null) v = find(top().getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no \"" + text + "\" in " + texts());
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        return idle(0);
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().startsWith(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types into a field of the top screen. */
    public void type(int id, String text) {
        ((TextView) top().findViewById(id)).setText(text);
    }

    /** Types into the input dialog that is showing and confirms it. */
    public Activity type(String value) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.input_et)).setText(value);
        d.findViewById(R.id.input_sure_btn).performClick();
        return idle(0);
    }

    /** The text a view of the top screen shows. */
    public String text(int id) {
        return ((TextView) top().findViewById(id)).getText().toString();
    }

    private boolean settle() {
        boolean changed = false;
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent next;
        while ((next = app.getNextStartedActivity()) != null) {
            ShadowActivity.IntentForResult forResult = top() == null ? null : shadowOf(top()).getNextStartedActivityForResult();
            start(next, forResult == null ? -1 : forResult.requestCode);
            changed = true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing() || c.get().isDestroyed()) {
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                ShadowActivity.IntentForResult req = requests.remove(i);
                // As on a phone: the finishing one pauses, the one below comes back, then the finishing one stops.
                boolean live = !c.get().isDestroyed();
                if (live) c.pause();
                if (wasTop && top() != null) {
                    if (req != null && req.requestCode >= 0) {
                        shadowOf(top()).receiveResult(req.intent, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
                    }
                    stack.get(stack.size() - 1).restart().resume();
                }
                if (live) c.stop().destroy();
                changed = true;
            }
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, int requestCode) {
        if (intent.getComponent() == null) {
            outside.add(intent);
            return;
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || singleTask(cls)) {
                for (int i = stack.size() - 1; i >= 0; i--) {
                    if (stack.get(i).get().getClass() == cls) {
                        for (int j = stack.size() - 1; j > i; j--) {
                            stack.get(j).get().finish();
                            stack.get(j).pause().stop().destroy();
                            stack.remove(j);
                            requests.remove(j);
                        }
                        stack.get(i).newIntent(intent).restart().resume();
                        return;
                    }
                }
            }
            // As on a phone: the one below pauses, the new one starts, then the one below stops.
            ActivityController<? extends Activity> below = top() == null ? null : stack.get(stack.size() - 1);
            if (below != null) below.pause();
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            stack.add(c);
            requests.add(new ShadowActivity.IntentForResult(intent, requestCode, null));
            c.setup();
            if (below != null) below.stop();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean singleTask(Class<?> cls) {
        return cls.getName().endsWith("ABMainActivity");
    }

    /** Every text a user sees on the top screen and on the dialog over it. */
    public List<String> texts() {
        return texts(top());
    }

    public List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), out);
        Dialog d = ShadowDialog.getLatestDialog();
        if (a == top() && d != null && d.isShowing()) collect(d.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** Draws the top screen, with the dialog over it, into a PNG. */
    public File screenshot(String name) {
        return screenshot(top(), name);
    }

    public File screenshot(Activity a, String name) {
        View root = a.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        root.draw(canvas);
        Dialog d = ShadowDialog.getLatestDialog();
        if (a == top() && d != null && d.isShowing()) {
            View dv = d.getWindow().getDecorView();
            canvas.drawARGB(96, 0, 0, 0);
            canvas.save();
            canvas.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
            canvas.restore();
        }
        File f = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return f;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }
}
