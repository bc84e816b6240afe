/*
 * Gives the tests one way to act on the app: build its activities from the intents it sends, type
 * and tap, wait for it to go quiet, and read what shows. AsyncTasks are moved onto real threads
 * counted in BUSY. settle waits for both those threads and the main looper, so every helper that
 * acts calls settle before returning. Tests call prepare before the others, since it sets up the
 * server, the storage and the executor they rely on.
 */
package com.solvivo.neighbor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvivo.stub.StandInServer;
import com.solvivo.util.common.NetConstants;
import com.solvivo.util.location.LocationInfo;
import com.solvivo.util.location.LocationUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** Drives the app as a user would: launch, follow started screens, let background work finish, read the screen. */
public final class AppDriver {
    /**
     * A cached pool adds a thread whenever none is idle, so no task waits for a free thread.
     */
    private static final ExecutorService THREADS = Executors.newCachedThreadPool();
    private static final AtomicInteger BUSY = new AtomicInteger();
    /** Counts each task from its hand-over until it has run (an AsyncTask posts its result before that). */
    private static final Executor POOL = task -> {
        BUSY.incrementAndGet();
        THREADS.execute(() -> {
            try {
                task.run();
            } finally {
                BUSY.decrementAndGet();
            }
        });
    };

    private AppDriver() {
    }

    /**
     * Starts the stand-in server with no data, gives the phone its storage card, and lets AsyncTasks run on real
     * threads that settle() waits for.
     */
    public static void prepare() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StandInServer.start();
        StandInServer.reset();
        // From here on every AsyncTask goes through POOL, which is what lets settle see background
        // work.
        ShadowPausedAsyncTask.overrideExecutor(POOL);
        // A tab's activity is launched by ActivityThread.startActivityNow, which asks the system context.
        ReflectionHelpers.setField(ActivityThread.currentActivityThread(), "mSystemContext",
                RuntimeEnvironment.getApplication().getBaseContext());
    }

    /** Starts the launcher activity that the manifest names, as a phone does, and lets its splash run out. */
    public static Activity launch() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = start(intent);
        // idleFor moves the main looper's clock on by 4 s and runs what was posted for that time,
        // such as a splash delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        settle();
        return splash;
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup takes the activity through create, start and resume to a visible window,
            // before settle lets its first work finish.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            settle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the app finish what it is doing, then takes the screens it asked for, in the order it asked. */
    public static List<Intent> started() {
        settle();
        List<Intent> intents = new ArrayList<>();
        // getNextStartedActivity hands back the newest request first and removes it; adding each
        // one at the front restores the order of asking, and the queue is empty afterwards.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            intents.add(0, intent);
        }
        return intents;
    }

    /** Opens the last screen of this type that the app asked for, as a phone would; the other requests are dropped. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Class<T> type) {
        Intent found = null;
        // The loop keeps the last match, so a screen asked for twice opens from its newest
        // request.
        for (Intent intent : started()) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                found = intent;
            }
        }
        if (found == null) {
            throw new AssertionError("the app did not open " + type.getSimpleName());
        }
        // An intent that resolves to no activity would never start on a phone, so it fails here.
        if (RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(found, 0) == null) {
            throw new AssertionError("the manifest does not register " + type.getSimpleName());
        }
        return (T) start(found);
    }

    /** Registers a new user through the app's own register screen, which also logs that user in. */
    public static RegistActivity register(String name, String nickname, String password) {
        RegistActivity regist = (RegistActivity) start(new Intent(RuntimeEnvironment.getApplication(), RegistActivity.class));
        type(regist, R.id.ed_firstName, name);
        type(regist, R.id.ed_email, nickname);
        type(regist, R.id.ed_passWord, password);
        // The screens the app asks for after registering stay queued until the next started()
        // takes them.
        regist.findViewById(R.id.btn_regist).performClick();
        settle();
        return regist;
    }

    /**
     * Sets the text directly, with no key events, so listeners see one change.
     */
    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** A new phone starts the app and taps through the guide to the main tabs. */
    public static NeighborTabActivity mainTabs() {
        launch();
        Activity guide = open(NewUserActivity.class);
        // Four taps on the guide image come before the tab screen is expected to have been asked
        // for.
        for (int tap = 0; tap < 4; tap++) {
            guide.findViewById(R.id.ImageView_Splash).performClick();
        }
        return open(NeighborTabActivity.class);
    }

    /** Gives the phone a last GPS fix. */
    public static void locate(double longitude, double latitude) {
        // A last known GPS fix is the first source LocationAsyncTask checks.
        Location at = new Location(LocationManager.GPS_PROVIDER);
        at.setLongitude(longitude);
        at.setLatitude(latitude);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, at);
    }

    /** Gives the phone the GPS fix that the app corrects to this point of the map. */
    public static void standAt(double longitude, double latitude) {
        double lng = longitude, lat = latitude;
        // getCorrectCoord has no inverse, so the fix is found in steps: each one adds the gap
        // between the wanted point and the corrected one. For 105, 35 the first correction lands
        // at about 105.00329, 34.99910, so the next fix tried is about 104.99671, 35.00090.
        // Outside the corrected area the first step is already exact.
        for (int step = 0; step < 4; step++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLongitude(lng);
            fix.setLatitude(lat);
            LocationInfo corrected = LocationUtils.getCorrectCoord(fix, "gps");
            lng += longitude - Double.parseDouble(corrected.getLongitude());
            lat += latitude - Double.parseDouble(corrected.getLatitude());
        }
        locate(lng, lat);
    }

    /** Takes those steps while the phone cannot reach the app's server. */
    public static void offline(Runnable steps) {
        String server = NetConstants.URL_HEAD;
        NetConstants.URL_HEAD = "http://client.example:1/";
        // URL_HEAD is put back even when a step throws, so later tests reach the server again.
        try {
            steps.run();
        } finally {
            NetConstants.URL_HEAD = server;
        }
    }

    /** Runs the main looper until it and the background tasks have nothing left to do. */
    public static void settle() {
        // Three quiet rounds in a row are needed because a task that ends can post to the looper
        // just after a check. 500 rounds cap the wait, after which settle returns even if work
        // remains.
        for (int quiet = 0, round = 0; quiet < 3 && round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Quiet means no counted task is running and the main looper has nothing due.
            boolean idle = BUSY.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
            quiet = idle ? quiet + 1 : 0;
            try {
                Thread.sleep(idle ? 5 : 20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The texts a user sees: the screen's visible texts, then the open dialog's, if any. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the newest dialog is read, and only while it shows; "[dialog]" marks where its
        // texts start.
        if (dialog != null && dialog.isShowing()) {
            out.append("[dialog]");
            collect(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A hidden or gone view hides its whole subtree, so its children are skipped too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields count too, being TextViews; empty texts add nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
