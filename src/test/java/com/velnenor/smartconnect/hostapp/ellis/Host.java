package com.velnenor.smartconnect.hostapp.ellis;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattService;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sonyericsson.extras.liveware.Companion;
import com.velnenor.band.Band;
import com.velnenor.smartconnect.hostapp.ellis.connection.BLEConnectionService;
import com.velnenor.smartconnect.hostapp.ellis.lifelog.LifeLogProvider;
import com.velnenor.smartconnect.hostapp.ellis.preferences.smartwakeup.database.SmartWakeUpAlarmProvider;
import com.velnenor.smartconnect.hostapp.ellis.request.RequestManager;
import com.velnenor.smartconnect.hostapp.ellis.thread.ThreadManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentProvider;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Queue;

/**
 * The host's part that Robolectric leaves out: what Android itself would do for the app. It
 * delivers started intents to the live connection service, lets the app's own calls reach its
 * providers, and idles every looper until nothing is left.
 */
public final class Host {

    /**
     * One live service per test; boot and shutdown clear it. sStartId is never reset, so start ids
     * keep rising across tests.
     */
    private static BLEConnectionService sService;
    private static int sStartId;

    private Host() {
    }

    /** The app's context. */
    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Sets the calling package of the provider under the authority, as Android does for a call
     * through a ContentResolver, and returns the provider.
     */
    public static ContentProvider callingPackage(String authority, String packageName) {
        // The client is released at once; only the provider object is kept.
        ContentProviderClient client = context().getContentResolver()
                .acquireContentProviderClient(authority);
        ContentProvider provider = client.getLocalContentProvider();
        client.release();
        ((ShadowContentProvider) Shadow.extract(provider)).setCallingPackage(packageName);
        return provider;
    }

    /** Lets the app's own calls reach the provider under the authority. */
    public static ContentProvider ownProvider(String authority) {
        return callingPackage(authority, context().getPackageName());
    }

    /**
     * Prepares the phone: Bluetooth on, external storage mounted, the app's providers reachable
     * by the app, background tasks run in turn with the rest.
     */
    public static void boot() {
        // A service left by an earlier test is dropped before anything starts.
        sService = null;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ownProvider(SmartWakeUpAlarmProvider.AUTHORITY);
        ownProvider(LifeLogProvider.AUTHORITY);
        // Background tasks run inline on the calling thread, so they finish within run().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Ends what a test started, through the app's own tear-down calls, so that the next test in
     * the same process starts afresh: the screens close, the connection service is destroyed,
     * the client threads end, and the request queue forgets the service, its requests and the
     * band's services.
     */
    public static void shutdown() {
        Screens.closeAll();
        // onDestroy runs before the reference is dropped, so the service can release what it
        // holds.
        if (sService != null) {
            sService.onDestroy();
            sService = null;
        }
        ThreadManager.getInstance(context()).tearDown();
        RequestManager.getInstance().deleteObservers();
        RequestManager.getInstance().clearRequestQueue();
        RequestManager.getInstance().updateServiceList(new ArrayList<BluetoothGattService>());
    }

    /** The live connection service, created as Android does on its first start. */
    public static BLEConnectionService service() {
        if (sService == null) {
            sService = Robolectric.buildService(BLEConnectionService.class).create().get();
        }
        return sService;
    }

    /** Starts an intent as a service, as Android does; only the connection service is live. */
    private static boolean deliverStartedServices() {
        boolean delivered = false;
        Intent intent;
        // Drains every started service. Starts for any other component are dropped.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                != null) {
            if (intent.getComponent() != null && BLEConnectionService.class.getName()
                    .equals(intent.getComponent().getClassName())) {
                // The pre-increment makes the first start id 1, as on Android.
                service().onStartCommand(intent, 0, ++sStartId);
                delivered = true;
            }
        }
        return delivered;
    }

    /**
     * Runs what is due on every looper. The app's own threads are paused first, so that they run
     * one at a time, as the harness idles them.
     */
    private static boolean idleLoopers() {
        boolean idle = true;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            ShadowLooper shadow = shadowOf(looper);
            try {
                // Pausing the app's threads makes their tasks run only when idled here, one looper
                // at a time. The main looper is left as it is.
                if (looper != Looper.getMainLooper() && !shadow.isPaused()) {
                    shadow.pause();
                }
                if (!shadow.isIdle()) {
                    idle = false;
                    // One looper with work marks the whole pass as not idle.
                    shadow.idle();
                }
            } catch (IllegalStateException quit) {
                // A looper that its thread has quit has nothing left to run.
            }
        }
        return idle;
    }

    /** Runs the phone, and the band if there is one, until nothing is left to do. */
    public static void run(Band band) {
        // The band is pumped only once the phone is quiet, so it answers after the phone has
        // finished reacting. A final idle pass must find nothing, since delivering or pumping can
        // post new work. After 100000 rounds the run fails instead of looping forever.
        for (int round = 0; round < 100000; round++) {
            boolean busy = !idleLoopers();
            busy |= deliverStartedServices();
            if (!busy && band != null) {
                busy = band.pump();
            }
            if (!busy && idleLoopers()) {
                return;
            }
        }
        throw new AssertionError("the phone never went idle");
    }

    /**
     * The companion launches the app with the band's address, as it does when the user picks
     * the band, and the phone runs until the band is connected and nothing is left to do.
     */
    public static void connect(Band band) {
        Screens.show(Companion.launch(context(), Band.ADDRESS, 1, false));
        run(band);
    }

    /** Runs the phone until nothing is left to do. */
    public static void run() {
        run(null);
    }

    /** Holds the background tasks that start from now on, until {@link #runHeld} runs them. */
    public static Queue<Runnable> holdBackgroundTasks() {
        // This replaces the inline executor set by boot until the next boot sets it again.
        Queue<Runnable> held = new ArrayDeque<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /** Runs the held background tasks, and what they post, until nothing is left. */
    public static void runHeld(Queue<Runnable> held) {
        // Runs one task, then idles the main looper, so what each task posts is handled before the
        // next task. Stops only when the queue is empty and the main looper is idle.
        while (!held.isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle()) {
            if (!held.isEmpty()) {
                held.poll().run();
            }
            ShadowLooper.idleMainLooper();
        }
    }
}
