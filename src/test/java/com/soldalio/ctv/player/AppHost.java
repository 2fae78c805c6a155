package com.soldalio.ctv.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldalio.ciiabutil.CiIabActivity;
import com.soldalio.ciiabutil.IabManager;
import com.soldalio.ctv.mtkst2player.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import tunerstandin.StandIn;

/**
 * The host's part for the start and the tests, under Robolectric: a new app process (the app's
 * static state as a fresh start leaves it), the USB tuner stick, and the activity manager that
 * creates each activity the app starts, pauses what it covers and resumes what a finish uncovers.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final UsbDevice stick = Shadow.newInstanceOf(UsbDevice.class);
    private final java.util.Map<Activity, Integer> requestCodes = new java.util.HashMap<>();

    public AppHost() {
        // Robolectric keeps one class loader for every test; a new process starts from these values.
        ReflectionHelpers.setStaticField(CiplContainer.class, "mCiplContainer", null);
        ReflectionHelpers.setStaticField(CiplContainer.class, "g_IsTunerCloseByInternal", false);
        ReflectionHelpers.setStaticField(CiplContainer.class, "mTunerType", -1);
        ReflectionHelpers.setStaticField(AppUtils.class, "instance", null);
        ReflectionHelpers.setStaticField(AppUtils.class, "iabPending", true);
        AppUtils.channelInitDone = false;
        TunerInitialActivity.initializing = false;
        ReflectionHelpers.setStaticField(BaseActivity.class, "inBackground", false);
        ReflectionHelpers.setStaticField(BaseActivity.class, "mMemoryLost", false);
        ReflectionHelpers.setStaticField(IabManager.class, "instance", null);
        ReflectionHelpers.setStaticField(AdManager.class, "sInstance", null);
        AdManager.getInstance(app); // as SysApplication.onCreate, which ran before this reset
        ReflectionHelpers.setField(stick, "mName", "/dev/bus/usb/001/002");
    }

    /** Plugs the tuner stick in or pulls it out. */
    public AppHost plug(boolean attached) {
        if (attached) {
            shadowOf((UsbManager) app.getSystemService(Application.USB_SERVICE)).addOrUpdateUsbDevice(stick, true);
        } else {
            shadowOf((UsbManager) app.getSystemService(Application.USB_SERVICE)).removeUsbDevice(stick);
        }
        return this;
    }

    /** The launcher activity, as the home screen starts it. */
    public Intent launcher() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityInfo launcher = app.getPackageManager().resolveActivity(main, 0).activityInfo;
        return main.setClassName(launcher.packageName, launcher.name);
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /**
     * Creates the activity of the intent over the current top, as the activity manager would:
     * REORDER_TO_FRONT brings an existing one forward, CLEAR_TOP finishes what stands above it.
     */
    public Activity launch(Intent intent) throws Exception {
        return launch(intent, -1);
    }

    private Activity launch(Intent intent, int requestCode) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        int existing = stack.size() - 1;
        while (existing >= 0 && stack.get(existing).get().getClass() != type) {
            existing--;
        }
        if (existing >= 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            while (stack.size() > existing) {
                stack.remove(stack.size() - 1).pause().stop().destroy();
            }
            below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        } else if (existing >= 0 && existing < stack.size() - 1 && (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
            below.pause();
            ActivityController<? extends Activity> front = stack.remove(existing);
            stack.add(front);
            front.newIntent(intent).restart().resume();
            below.stop();
            settle();
            return front.get();
        }
        if (below != null) {
            below.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.add(controller);
        requestCodes.put(controller.get(), requestCode);
        controller.setup();
        if (below != null && !below.get().isFinishing()) {
            below.stop();
        }
        surfaces(controller.get().getWindow().getDecorView());
        settle();
        return controller.get();
    }

    /**
     * The window system's part for video: each SurfaceView's surface is reported sized. Robolectric
     * has no surface to report as created.
     */
    private static void surfaces(View view) {
        if (view instanceof SurfaceView) {
            shadowOf((SurfaceView) view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888, 1280, 720);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                surfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Lets the tuner's thread deliver its events and the main looper run what is due. */
    public void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            StandIn.flush();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /** Settles until the condition holds; fails after about the given seconds of real time. */
    public void waitFor(String what, java.util.function.BooleanSupplier condition, int seconds) throws Exception {
        for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            settle();
        }
    }

    /**
     * Creates the activities the app starts and takes away those it finishes, until nothing more
     * happens; each screen that comes to the top is handed to shown.
     */
    public Activity runUntilRest(java.util.function.Consumer<Activity> shown) throws Exception {
        for (int quiet = 0; quiet < 3; ) {
            settle();
            quiet++;
            // Robolectric hands the started intents back newest first.
            List<ShadowActivity.IntentForResult> started = new ArrayList<>();
            for (ShadowActivity.IntentForResult next; !stack.isEmpty()
                    && (next = shadowOf(top()).getNextStartedActivityForResult()) != null; ) {
                started.add(0, next);
            }
            shadowOf(app).clearNextStartedActivities();
            for (ShadowActivity.IntentForResult next : started) {
                shown.accept(launch(next.intent, next.requestCode));
                quiet = 0;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    boolean top = i == stack.size() - 1;
                    Activity finished = stack.remove(i).pause().stop().destroy().get();
                    // Results go back to the root activity, the only one here that asks for them.
                    if (requestCodes.getOrDefault(finished, -1) >= 0 && !stack.isEmpty()) {
                        shadowOf(stack.get(0).get()).callOnActivityResult(requestCodes.get(finished),
                                shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                    }
                    if (top && !stack.isEmpty()) {
                        stack.get(stack.size() - 1).restart().resume();
                        settle();
                        shown.accept(top());
                    }
                    quiet = 0;
                }
            }
        }
        return top();
    }

    public Activity runUntilRest() throws Exception {
        return runUntilRest(activity -> { });
    }

    /** The launcher started, and the subscription screen of an unpaid first launch closed: Welcome on top. */
    public Activity welcome() throws Exception {
        launch(launcher());
        if (runUntilRest() instanceof CiIabActivity) {
            top().onBackPressed();
            runUntilRest();
        }
        return top();
    }

    /**
     * A first launch: Welcome's Next, the scan preparation with the region stored as its picker
     * stores it (null keeps the default), the scan and its Done: MainActivity with the channel list.
     */
    public MainActivity firstLaunch(String region) throws Exception {
        welcome().findViewById(R.id.next_btn).performClick();
        runUntilRest();
        if (region != null) {
            AppUtils.getInstance(app).setRegion(app, region);
        }
        top().findViewById(R.id.set_scan_btn).performClick();
        runUntilRest();
        waitFor("the scan's end", () -> top().findViewById(R.id.btn_layout2).isShown(), 60);
        top().findViewById(R.id.done_btn).performClick();
        return (MainActivity) runUntilRest();
    }

    /** The texts a user sees in the view tree. */
    public static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        if (!view.isShown()) {
            return found;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }
}
