package com.ralbelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;
import com.ralbelor.activity.HomeActivity;
import com.ralbelor.activity.LoginActivity;
import com.ralbelor.stubs.server.Server;
import com.ralbelor.util.ActivityUtil;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * What the job tests share: the replacement server (started once, in-process), the app pointed at it through its
 * customer id setting, and ways to let the app's background work finish.
 */
public final class AppTestSupport {
    private static Server server;

    private AppTestSupport() {
    }

    public static synchronized Server server() {
        if (server == null) {
            try {
                server = Server.start(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /**
     * The app's context, with its customer id set to the replacement server, as CustomerIdActivity would; WorkManager
     * runs the app's workers on the calling thread (what WorkManagerTestInitHelper does), and its own tasks on a thread
     * of their own: run inline, a CoroutineWorker finishing on its thread deadlocks them against the scheduler on the main
     * thread.
     */
    public static Context appOnServer() {
        Context ctx = RuntimeEnvironment.getApplication();
        ActivityUtil.setCustomerId(ctx, server().customerId(), null);
        // WorkManager keeps its constraint trackers in a process-wide static: bind new ones to this test's app
        Trackers.setInstance(null);
        Configuration config = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(daemonThread()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(ctx, config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
        return ctx;
    }

    public static Executor daemonThread() {
        return Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "test-work");
            t.setDaemon(true);
            return t;
        });
    }

    /** The device's network on or off, as ConnectivityManager reports it to the app and to WorkManager. */
    public static void network(boolean on) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager shadow = Shadows.shadowOf(cm);
        shadow.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, on, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (on) {
            Shadows.shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            Shadows.shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        Network net = cm.getActiveNetwork();
        shadow.setNetworkCapabilities(net, caps);
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadow.getNetworkCallbacks())) {
            callback.onCapabilitiesChanged(net, caps);
        }
        idle();
    }

    /** Signs in through the login screen as a user would, and returns the home screen it opens. */
    public static HomeActivity signIn(String username, String password) {
        appOnServer();
        return signInHere(username, password);
    }

    /** Runs the main looper (and so the results of background tasks) until the condition holds, for at most 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A server of its own, with the seed state, for tests that change accounts (passwords, profiles, invites). */
    public static Server ownServer() {
        try {
            return Server.start(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** signIn against the given server. */
    public static HomeActivity signInAt(Server server, String user, String password) {
        ActivityUtil.setCustomerId(appOnServer(), server.customerId(), null);
        pressSignIn(user, password);
        Intent[] home = new Intent[1];
        waitFor("the home screen", () -> (home[0] = nextStarted(HomeActivity.class)) != null);
        return Robolectric.buildActivity(HomeActivity.class, home[0]).setup().get();
    }

    /** signIn on the server the app is set to, with the WorkManager it has: the home screen the login screen opens. */
    public static HomeActivity signInHere(String user, String password) {
        LoginActivity login = pressSignIn(user, password);
        waitFor("the home screen", () -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(HomeActivity.class, Shadows.shadowOf(login).getNextStartedActivity()).setup().get();
    }

    /** The login screen after the user typed the credentials and pressed sign-in. */
    public static LoginActivity pressSignIn(String user, String password) {
        LoginActivity login = start(LoginActivity.class, new Intent());
        type(login, R.id.username, user);
        type(login, R.id.password, password);
        click(login, R.id.login_button);
        return login;
    }

    /** The next activity of that class started since the last call (others started before it are passed over), or null. */
    public static Intent nextStarted(Class<? extends android.app.Activity> cls) {
        Intent i;
        while ((i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        }
        return null;
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get();
    }

    /** The activity the given one started last, created and shown. */
    public static Activity next(Activity from) throws ClassNotFoundException {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        if (next == null) throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    public static void click(Activity a, int id) {
        View v = a.findViewById(id);
        if (v == null) throw new AssertionError("no view " + a.getResources().getResourceEntryName(id));
        v.performClick();
        idle();
    }
}
