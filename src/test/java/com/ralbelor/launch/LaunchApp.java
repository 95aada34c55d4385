package com.ralbelor.launch;

import static com.ralbelor.home.HomeSupport.views;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import com.ralbelor.AppTestSupport;
import com.ralbelor.home.HomeSupport;
import com.ralbelor.stubs.server.Server;
import com.ralbelor.util.ActivityUtil;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUiAutomation;

/**
 * The start: runs the app as a user would, under Robolectric. Starts the replacement server (stubs/server), then the
 * launcher activity of the manifest, with the app's customer id set to that server, and does the host's part: the
 * device is online and has free storage, started services and enqueued jobs of the app run, and screens form a stack
 * that hands results back. After each step it prints the screen (every visible view with class, id and text, field
 * errors, open dialogs, new toasts, what each web view was asked to load) and saves a PNG of it.
 * Steps come from -Dapp.steps, separated by ';' (see README.md): type:ID=TEXT, type:#N=TEXT, click:ID_OR_TEXT,
 * longclick:ID_OR_TEXT, key:ID, tap:X,Y, swipe:X1,Y1,X2,Y2, item:TEXT, back, result:CODE[:key=value,...], wait:MS,
 * offline, online; ${code:PHONE_OR_EMAIL} in a type: step stands for the last verification code the server sent there.
 * Not a test: the normal run leaves the launch package out. mvn -q test -Prun-app -pl app -am
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {HomeSupport.PostingWebView.class, LaunchApp.WorkKeepingJobScheduler.class})
public class LaunchApp {
    /** ${code:PHONE_OR_EMAIL} in a typed text: the last verification code the server sent there. */
    private static final Pattern CODE = Pattern.compile("\\$\\{code:([^}]*)}");
    private static final List<Enqueued> enqueued = Collections.synchronizedList(new ArrayList<>());

    /** A job enqueued with its work. */
    private record Enqueued(JobInfo job, JobWorkItem work) {
    }

    /** A job's work being handled by its service. */
    private record RunningJob(Service service, Future<?> done, int jobId) {
    }

    /** Robolectric's job scheduler keeps an enqueued job but drops its work: this one keeps the work for the start to run. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkKeepingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            enqueued.add(new Enqueued(job, work));
            return super.enqueue(job, work);
        }
    }

    /** A screen of the stack: its activity, and the screen and request code its result goes to (-1: none). */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Screen requester;
        final int requestCode;
        boolean stopped;

        Screen(ActivityController<? extends Activity> controller, Screen requester, int requestCode) {
            this.controller = controller;
            this.requester = requester;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    private final File screens = new File(System.getProperty("app.screens", "target/screens"));
    private final Deque<Screen> stack = new ArrayDeque<>();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final ExecutorService jobThread = Executors.newSingleThreadExecutor();
    private final List<RunningJob> runningJobs = new ArrayList<>();
    private Context ctx;
    private Server server;
    private Screen outsideRequester;
    private Intent outsideRequest;
    private int outsideRequestCode;
    private int shots;
    private int toastsShown;
    private int startIds;

    @Test
    public void launch() throws Exception {
        server = Server.start(0);
        System.out.println("[app] replacement server at " + server.customerId());
        try {
            ctx = RuntimeEnvironment.getApplication();
            ActivityUtil.setCustomerId(ctx, server.customerId(), null);   // the app's own server setting (CustomerIdActivity)
            AppTestSupport.network(true);
            for (File dir : new File[] {ctx.getFilesDir(), Environment.getExternalStorageDirectory()}) {
                ShadowStatFs.registerStats(dir, 8_000_000, 4_000_000, 4_000_000);   // 16 GB free of 32 GB
            }
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
            List<ResolveInfo> found = ctx.getPackageManager().queryIntentActivities(main, 0);
            if (found.isEmpty()) throw new AssertionError("no LAUNCHER activity in the manifest");
            String name = found.get(0).activityInfo.name;
            open(new Intent(main).setClassName(ctx, name), null, -1);
            settle();
            show("launched " + name);
            for (String step : System.getProperty("app.steps", "").split(";")) {
                if (step.isBlank()) continue;
                if (stack.isEmpty()) throw new AssertionError("the app has closed: no screen for " + step.trim());
                step(step.trim());
                settle();
                show("after " + step.trim());
            }
        } finally {
            jobThread.shutdownNow();
            server.stop();
        }
    }

    private void step(String step) throws Exception {
        if (step.equals("back")) {
            List<Dialog> dialogs = dialogs();
            if (!dialogs.isEmpty()) dialogs.get(0).onBackPressed();
            else top().activity().onBackPressed();
        } else if (step.equals("offline") || step.equals("online")) {
            AppTestSupport.network(step.equals("online"));
        } else if (step.startsWith("wait:")) {
            long start = System.currentTimeMillis(), clock = SystemClock.uptimeMillis(), ms = Long.parseLong(step.substring(5));
            while (System.currentTimeMillis() - start < ms) {
                frames(5);
                advance();
                long behind = System.currentTimeMillis() - start - (SystemClock.uptimeMillis() - clock);   // the app's clock keeps up
                if (behind > 0) Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(behind));
            }
        } else if (step.startsWith("type:")) {
            String[] kv = step.substring(5).split("=", 2);
            View v = kv[0].startsWith("#") ? textField(Integer.parseInt(kv[0].substring(1))) : find(kv[0], false);
            String text = kv.length > 1 ? kv[1] : "";
            Matcher code = CODE.matcher(text);
            if (code.find()) text = code.replaceAll(Matcher.quoteReplacement(String.valueOf(server.lastVerificationCode(code.group(1)))));
            if (v instanceof SearchView) ((SearchView) v).setQuery(text, false);   // the phone types into its query field
            else if (!(v instanceof TextView)) throw new AssertionError("no text field " + kv[0]);
            else {
                scrollTo(v);
                ((TextView) v).setText(text);
            }
        } else if (step.startsWith("click:")) {
            View v = find(step.substring(6), true);
            if (v == null) throw new AssertionError("nothing to click: " + step.substring(6));
            scrollTo(v);
            tap(v);
        } else if (step.startsWith("longclick:")) {
            View v = find(step.substring(10), true);
            while (v != null && !v.isLongClickable()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
            if (v == null) throw new AssertionError("nothing to long-press: " + step.substring(10));
            scrollTo(v);
            v.performLongClick();
        } else if (step.startsWith("key:")) {
            View v = find(step.substring(4), false);
            if (v instanceof SearchView) ((SearchView) v).setQuery(((SearchView) v).getQuery(), true);
            else if (v instanceof TextView) ((TextView) v).onEditorAction(((TextView) v).getImeOptions() & EditorInfo.IME_MASK_ACTION);
            else throw new AssertionError("no text field " + step.substring(4));
        } else if (step.startsWith("tap:") || step.startsWith("swipe:")) {
            String[] xy = step.substring(step.indexOf(':') + 1).split(",");
            float x1 = Float.parseFloat(xy[0].trim()), y1 = Float.parseFloat(xy[1].trim());
            float x2 = xy.length > 2 ? Float.parseFloat(xy[2].trim()) : x1, y2 = xy.length > 2 ? Float.parseFloat(xy[3].trim()) : y1;
            long down = SystemClock.uptimeMillis();
            touch(down, MotionEvent.ACTION_DOWN, x1, y1);
            for (int i = 1; xy.length > 2 && i <= 20; i++) touch(down, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 20, y1 + (y2 - y1) * i / 20);
            touch(down, MotionEvent.ACTION_UP, x2, y2);
        } else if (step.startsWith("item:")) {
            if (!tapRow(step.substring(5))) throw new AssertionError("no list row shows " + step.substring(5));
        } else if (step.startsWith("result:")) {
            answer(step.substring(7));
        } else {
            throw new AssertionError("unknown step: " + step);
        }
    }

    private Screen top() {
        return stack.peek();
    }

    /** A finger's touch at a point of the screen (pixels of its saved PNG), through the window on top, 16 ms after the last. */
    private static void touch(long down, int action, float x, float y) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        ShadowUiAutomation.injectInputEvent(e);
        e.recycle();
    }

    /** The open drop-down list (a Spinner's), which is a popup window, not a dialog. */
    private static View dropDown() {
        PopupWindow p = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return p != null && p.isShowing() ? p.getContentView().getRootView() : null;
    }

    /** The open dialogs of the top screen, the latest first. */
    private List<Dialog> dialogs() {
        List<Dialog> open = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context owner = d.getContext();
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper) owner = ((ContextWrapper) owner).getBaseContext();
            if (d.isShowing() && top() != null && (owner == top().activity() || !(owner instanceof Activity))) open.add(0, d);
        }
        return open;
    }

    /** Where steps look for views: the open dialogs first, then the top screen. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        View dropDown = dropDown();
        if (dropDown != null) roots.add(dropDown);
        for (Dialog d : dialogs()) roots.add(d.getWindow().getDecorView());
        if (top() != null) roots.add(top().activity().getWindow().getDecorView());
        return roots;
    }

    private View find(String target, boolean byText) {
        int id = ctx.getResources().getIdentifier(target, "id", ctx.getPackageName());
        for (View root : roots()) {
            View v = id != 0 ? root.findViewById(id) : null;
            if (v != null && visible(v)) return v;
            for (View t : views(root)) {
                if (!byText || !(t instanceof TextView) || !visible(t)) continue;
                TextView tv = (TextView) t;   // a field with no text yet is found by its hint
                if (target.equalsIgnoreCase(String.valueOf(tv.getText())) || tv.length() == 0 && target.equalsIgnoreCase(String.valueOf(tv.getHint()))) return t;
            }
        }
        return null;
    }

    private View textField(int n) {
        int i = 0;
        for (View root : roots()) {
            for (View v : views(root)) {
                if (v instanceof EditText && visible(v) && ++i == n) return v;
            }
        }
        return null;
    }

    private static void scrollTo(View v) {
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
    }

    /** A tap on the view: its own click listener, or the list row it belongs to, or the nearest clickable view around it (a Spinner, for its shown item). */
    private static void tap(View v) {
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            boolean row = c.getParent() instanceof AdapterView && !(c.getParent() instanceof AbsSpinner);
            if (c.hasOnClickListeners() || c.isClickable() && !row) {
                c.performClick();
                return;
            }
            if (row) {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                int pos = list.getPositionForView(c);
                list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
                return;
            }
        }
        v.performClick();
    }

    /** Taps the row of a shown list that shows the text (or, failing that, contains it), scrolling the list to it; a list without it stays where it was. */
    private boolean tapRow(String text) {
        for (boolean exact : new boolean[] {true, false}) {
            for (View root : roots()) {
                for (View v : views(root)) {
                    if (!visible(v)) continue;
                    if (v instanceof AbsListView) {
                        AbsListView list = (AbsListView) v;
                        int first = list.getFirstVisiblePosition(), top = list.getChildCount() > 0 ? list.getChildAt(0).getTop() : 0;
                        for (int pos = 0; pos < list.getCount(); pos++) {
                            if (pos < list.getFirstVisiblePosition() || pos > list.getLastVisiblePosition()) {
                                list.setSelection(pos);
                                frames(3);
                            }
                            View row = list.getChildAt(pos - list.getFirstVisiblePosition());
                            if (row != null && shown(row, text, exact) != null) {
                                list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
                                return true;
                            }
                        }
                        if (list instanceof ListView) ((ListView) list).setSelectionFromTop(first, top);
                        else list.setSelection(first);
                    } else if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null) {
                        RecyclerView list = (RecyclerView) v;
                        Parcelable where = list.getLayoutManager().onSaveInstanceState();
                        for (int pos = 0; pos < list.getAdapter().getItemCount(); pos++) {
                            if (list.findViewHolderForAdapterPosition(pos) == null) {
                                list.scrollToPosition(pos);
                                frames(3);
                            }
                            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(pos);
                            if (row != null && shown(row.itemView, text, exact) != null) {
                                if (row.itemView.hasOnClickListeners()) row.itemView.performClick();
                                else tap(shown(row.itemView, text, exact));
                                return true;
                            }
                        }
                        list.getLayoutManager().onRestoreInstanceState(where);
                        list.requestLayout();
                    }
                }
            }
        }
        return false;
    }

    private static View shown(View row, String text, boolean exact) {
        for (View t : views(row)) {
            if (!(t instanceof TextView) || !t.isShown()) continue;
            String s = String.valueOf(((TextView) t).getText());
            if (exact ? s.equalsIgnoreCase(text) : s.toLowerCase().contains(text.toLowerCase())) return t;
        }
        return null;
    }

    /**
     * result:CODE[:key=value,...] answers the last request that left the app (-1: OK, 0: cancelled); uri=PATH gives a file
     * under the app's files. The system's permission prompt is answered the same way: -1 allows, 0 denies.
     */
    private void answer(String spec) throws Exception {
        if (outsideRequester == null || !stack.contains(outsideRequester)) throw new AssertionError("no request outside the app to answer");
        String[] parts = spec.split(":", 2);
        int code = Integer.parseInt(parts[0]);
        Intent data = new Intent();
        String who = null;
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(outsideRequest.getAction())) {
            String[] names = outsideRequest.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] results = new int[names.length];
            Arrays.fill(results, code == Activity.RESULT_OK ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (code == Activity.RESULT_OK) Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
            data.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
            who = "@android:requestPermissions:";
        }
        if (parts.length > 1) {
            for (String kv : parts[1].split(",")) {
                String[] p = kv.split("=", 2);
                if (p[0].equals("uri")) data.setData(Uri.fromFile(new File(ctx.getFilesDir(), p[1])));
                else data.putExtra(p[0], p.length > 1 ? p[1] : "");
            }
        }
        Uri photo = outsideRequest.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (code == Activity.RESULT_OK && MediaStore.ACTION_IMAGE_CAPTURE.equals(outsideRequest.getAction()) && photo != null) {
            Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);   // the camera's photo: one colour
            picture.eraseColor(0xFFC08060);
            try (OutputStream out = ctx.getContentResolver().openOutputStream(photo)) {
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            System.out.println("[app] the camera wrote a photo to " + photo);
        }
        Screen to = outsideRequester;
        outsideRequester = null;
        deliver(to, who, outsideRequestCode, code, data);
    }

    /** The result to the screen that asked, between its restart and its resume when it is in front, as the system hands it. */
    private void deliver(Screen to, String who, int requestCode, int resultCode, Intent data) {
        Runnable dispatch = () -> Shadows.shadowOf(to.activity()).internalCallDispatchActivityResult(who, requestCode, resultCode, data);
        if (to == top()) bringBack(to, dispatch);
        else dispatch.run();
    }

    /** The screen comes back to the front: restarted (paused, when it is in front already), handed what comes between, resumed. */
    private static void bringBack(Screen s, Runnable between) {
        if (s.stopped) s.controller.restart();
        else s.controller.pause();
        between.run();
        s.controller.resume();
        s.stopped = false;
    }

    /** Starts the screen an intent names, as the system would, or prints it when it leaves the app. */
    private void open(Intent intent, Screen requester, int requestCode) throws Exception {
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            ResolveInfo ri = ctx.getPackageManager().resolveActivity(intent, 0);
            if (ri != null) cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
        }
        // the scanner's camera screen needs a device: it leaves the app as the camera does
        if (cn == null || !cn.getPackageName().equals(ctx.getPackageName()) || cn.getClassName().startsWith("com.journeyapps.")) {
            StringBuilder extras = new StringBuilder();
            for (String key : intent.getExtras() != null ? intent.getExtras().keySet() : Collections.<String>emptySet()) {
                Object value = intent.getExtras().get(key);
                extras.append(' ').append(key).append('=').append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
            }
            System.out.println("[app] leaves the app: " + intent + extras
                    + (requestCode >= 0 ? " (answer it with result:CODE[:key=value,...])" : ""));
            if (requestCode >= 0) {
                outsideRequester = requester;
                outsideRequest = intent;
                outsideRequestCode = requestCode;
            }
            return;
        }
        ActivityInfo info = ctx.getPackageManager().getActivityInfo(cn, 0);
        Screen same = onStack(cn.getClassName());
        boolean clearTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        boolean singleTop = info.launchMode != ActivityInfo.LAUNCH_MULTIPLE || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        if (same != null && clearTop) {
            while (top() != same) close(stack.pop());
        }
        if (same != null && same == top() && singleTop) {
            bringBack(same, () -> same.controller.newIntent(intent));
            return;
        }
        if (same != null && same == top() && clearTop) close(stack.pop());
        Screen below = top();
        if (below != null && !below.stopped) below.controller.pause();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(cn.getClassName());
        stack.push(new Screen(Robolectric.buildActivity(cls, intent).setup(), requester, requestCode));
        if (below != null && !below.stopped) {
            below.controller.stop();
            below.stopped = true;
        }
    }

    /** The topmost screen of that activity class, or null. */
    private Screen onStack(String className) {
        for (Screen s : stack) {
            if (s.activity().getClass().getName().equals(className)) return s;
        }
        return null;
    }

    private static void close(Screen s) {
        if (!s.stopped) s.controller.pause().stop();
        s.controller.destroy();
    }

    /**
     * The system's part between frames: follows started screens and finished ones (handing results back), and runs the
     * app's started services and enqueued jobs. True when anything of that happened or still runs.
     */
    private boolean advance() throws Exception {
        boolean busy = false;
        ShadowActivity.IntentForResult started;
        while (top() != null && (started = Shadows.shadowOf(top().activity()).getNextStartedActivityForResult()) != null) {
            Shadows.shadowOf(top().activity()).getNextStartedActivity();
            open(started.intent, top(), started.requestCode);
            busy = true;
        }
        for (Screen s : new ArrayList<>(stack)) {
            if (!s.activity().isFinishing()) continue;
            boolean wasTop = s == top();
            stack.remove(s);
            if (wasTop && !s.stopped) s.controller.pause();
            ShadowActivity result = Shadows.shadowOf(s.activity());
            if (s.requestCode >= 0 && stack.contains(s.requester)) {
                deliver(s.requester, null, s.requestCode, result.getResultCode(), result.getResultIntent());
            } else if (wasTop && top() != null) {
                bringBack(top(), () -> { });
            }
            if (wasTop) s.controller.stop();
            s.controller.destroy();
            busy = true;
        }
        Intent service;
        while ((service = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            runService(service);
            busy = true;
        }
        List<Enqueued> work;
        synchronized (enqueued) {
            work = new ArrayList<>(enqueued);
            enqueued.clear();
        }
        for (Enqueued job : work) {
            runJob(job.job(), job.work());
        }
        for (RunningJob running : new ArrayList<>(runningJobs)) {
            if (!running.done().isDone()) continue;
            runningJobs.remove(running);
            running.service().onDestroy();
            ((JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(running.jobId());
        }
        return busy || !runningJobs.isEmpty();
    }

    /** A started service of the app gets onStartCommand, once per start; its instance lives until it stops itself. */
    private void runService(Intent intent) throws Exception {
        ComponentName cn = intent.getComponent();
        if (cn == null || !cn.getClassName().startsWith(ctx.getPackageName() + ".")) return;
        Class<?> cls = Class.forName(cn.getClassName());
        Service service = services.get(cls);
        if (service == null || Shadows.shadowOf(service).isStoppedBySelf()) {
            if (service != null) service.onDestroy();
            service = Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get();
            services.put(cls, service);
        }
        service.onStartCommand(intent, 0, ++startIds);
    }

    /** An enqueued job of the app's JobIntentService: its work is handled on a thread of its own, then the service ends. */
    private void runJob(JobInfo job, JobWorkItem work) throws Exception {
        if (!job.getService().getClassName().startsWith(ctx.getPackageName() + ".")) return;
        Class<? extends Service> cls = Class.forName(job.getService().getClassName()).asSubclass(Service.class);
        Service service = Robolectric.buildService(cls).create().get();
        Method handle = cls.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        Future<?> done = jobThread.submit(() -> {
            handle.invoke(service, work.getIntent());
            return null;
        });
        runningJobs.add(new RunningJob(service, done, job.getId()));
    }

    /** Runs the app until nothing has moved for 2 s (at most 30 s): frames of 16 ms, in real time for background work. */
    private void settle() throws Exception {
        long now = System.currentTimeMillis();
        long end = now + 30_000;
        long quietSince = now;
        String seen = "";
        while (now < end && now - quietSince < 2000) {
            frames(5);
            boolean busy = advance();
            String screen = top() == null ? "" : screenText();
            now = System.currentTimeMillis();
            if (busy || !screen.equals(seen)) quietSince = now;
            seen = screen;
        }
    }

    /** Lets animations and smooth scrolls go on: frames of 16 ms, each one drawn (draw() drives computeScroll). */
    private void frames(int n) {
        View root = top() == null ? null : top().activity().getWindow().getDecorView();
        Bitmap frame = root == null ? null : Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < n; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (root != null) root.draw(new Canvas(frame));
            try {
                Thread.sleep(16);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private String screenText() {
        StringBuilder out = new StringBuilder();
        dump(top().activity().getWindow().getDecorView(), out);
        for (Dialog d : dialogs()) {
            out.append("[app]   -- dialog --\n");
            dump(d.getWindow().getDecorView(), out);
        }
        View dropDown = dropDown();
        if (dropDown != null) {
            out.append("[app]   -- drop-down list --\n");
            dump(dropDown, out);
        }
        return out.toString();
    }

    private void show(String title) throws Exception {
        if (top() == null) {
            System.out.println("[app] == " + title + ": no screen left, the app has closed");
            return;
        }
        Activity a = top().activity();
        System.out.println("[app] == " + title + " (" + a.getClass().getSimpleName() + ", title '" + a.getTitle() + "')");
        System.out.print(screenText());
        List<Toast> toasts = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        Field text = ShadowToast.class.getDeclaredField("text");
        text.setAccessible(true);
        for (; toastsShown < toasts.size(); toastsShown++) {
            System.out.println("[app]   toast: " + text.get(Shadow.extract(toasts.get(toastsShown))));
        }
        View root = a.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        screens.mkdirs();
        File png = new File(screens, String.format("%02d-%s.png", ++shots, a.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[app] screen saved: " + png.getAbsolutePath());
    }

    private void dump(View v, StringBuilder out) {
        if (!visible(v)) {
            for (View w : views(v)) {   // a web view that has drawn no page yet has no size, or waits hidden for its page
                if (w instanceof WebView && ((View) w.getParent()).getGlobalVisibleRect(new Rect())) {
                    web(w, id(w) + (w.isShown() ? "" : " (not shown yet)"), out);
                }
            }
            return;
        }
        String id = id(v);
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            out.append("[app]   ").append(v.getClass().getSimpleName()).append(id).append(": ").append(t.getText())
                    .append(t instanceof CompoundButton && ((CompoundButton) t).isChecked() ? "  (checked)" : "")
                    .append(t.getHint() != null ? "  (hint: " + t.getHint() + ")" : "")
                    .append(t.getError() != null ? "  (error: " + t.getError() + ")" : "").append('\n');
        } else if (v instanceof WebView) {
            web(v, id, out);
        } else if (!(v instanceof ViewGroup) || !id.isEmpty()) {
            out.append("[app]   ").append(v.getClass().getSimpleName()).append(id).append('\n');
        }
        if (v instanceof ViewGroup && !(v instanceof WebView)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), out);
        }
    }

    /** Robolectric's WebView renders nothing: the page it was asked to load stands for it. */
    private static void web(View v, String id, StringBuilder out) {
        for (String page : HomeSupport.pages(v)) {
            out.append("[app]   WebView").append(id).append(": loads ").append(page.replaceFirst(" POST .*", " (credentials posted)")
                    .replaceFirst(" x-access-token=.*", " (with the access token)")).append('\n');
        }
    }

    private String id(View v) {
        if (v.getId() <= 0 || (v.getId() >>> 24) == 0) return "";   // no resource id: none, or one the code numbered
        try {
            return " #" + ctx.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** Shown on the screen, or in a scrolling view that is, beyond its fold: the user scrolls to it. */
    private static boolean visible(View v) {
        if (!v.isShown()) return false;
        if (v.getGlobalVisibleRect(new Rect())) return true;
        for (ViewParent p = v.getParent(); p instanceof View; p = p.getParent()) {
            if (p instanceof ScrollView || p instanceof NestedScrollView) return ((View) p).getGlobalVisibleRect(new Rect());
        }
        return false;
    }
}
