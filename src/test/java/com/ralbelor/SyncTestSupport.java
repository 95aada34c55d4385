package com.ralbelor;

import android.content.Context;
import android.net.Uri;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;
import com.ralbelor.activity.HomeActivity;
import com.ralbelor.stubs.server.Server;
import com.ralbelor.util.ActivityUtil;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.robolectric.RuntimeEnvironment;

/** What the sync tests share: sign-in with working workers, the network, unique work, a pull, other servers. */
final class SyncTestSupport {
    private SyncTestSupport() {
    }

    /**
     * AppTestSupport.signIn, on a server of its own, with a variant of its WorkManager: here its workers run on a thread too.
     */
    static HomeActivity signedIn(String username, String password) {
        Context ctx = AppTestSupport.appOnServer();
        own = AppTestSupport.ownServer(); // the seed as it is: other tests add cases and change tasks on the shared one
        ActivityUtil.setCustomerId(ctx, own.customerId(), null);
        Configuration config = new Configuration.Builder().setExecutor(AppTestSupport.daemonThread()).setTaskExecutor(AppTestSupport.daemonThread()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(ctx, config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
        return AppTestSupport.signInHere(username, password);
    }

    /** The server of the test's signedIn. */
    static Server own;

    /** Cancels the test's work, so none of it is left waiting for a network that a later test turns on. */
    static void stopWork() throws Exception {
        WorkManager.getInstance(RuntimeEnvironment.getApplication()).cancelAllWork().getResult().get();
        if (own != null) own.stop();
        own = null;
    }

    /** The last request under this unique work name, or null. */
    static WorkInfo work(String uniqueName) {
        try {
            List<WorkInfo> infos = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork(uniqueName).get();
            return infos.isEmpty() ? null : infos.get(infos.size() - 1);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean finished(String uniqueName) {
        WorkInfo info = work(uniqueName);
        return info != null && info.getState().isFinished();
    }

    /** What a user's pull-down does: the layout's refresh listener runs. */
    static void pull(SwipeRefreshLayout layout) throws ReflectiveOperationException {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        AppTestSupport.idle();
    }

    /** Makes the app's server one on this machine that answers every request with the body, or (null) none at all. */
    static HttpServer appOnOtherServer(String body) throws java.io.IOException {
        HttpServer server = null;
        int port;
        if (body == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
        } else {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ex -> {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, bytes.length);
                ex.getResponseBody().write(bytes);
                ex.close();
            });
            server.start();
            port = server.getAddress().getPort();
        }
        String address = "127.0.0.1:" + port;
        ActivityUtil.setCustomerId(RuntimeEnvironment.getApplication(), address, Uri.parse("http://" + address + "/"));
        return server;
    }
}
