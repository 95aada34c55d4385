package com.ralbelor.launch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.ralbelor.stubs.server.Server;
import com.ralbelor.util.ActivityUtil;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app as a user would, under Robolectric. Starts the replacement server (stubs/server), then the
 * launcher activity of the manifest, with the app's customer id set to that server; prints every visible view (class, id, text) and saves a PNG of each screen.
 * Steps come from -Dapp.steps, separated by ';': type:ID=TEXT, click:ID_OR_TEXT, back.
 * Not a test: the normal run leaves the launch package out. mvn -q test -Prun-app -pl app -am
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {
    private final File screens = new File(System.getProperty("app.screens", "target/screens"));
    private int shots;

    @Test
    public void launch() throws Exception {
        Server server = Server.start(0);
        System.out.println("[app] replacement server at " + server.customerId());
        try {
            Context ctx = RuntimeEnvironment.getApplication();
            ActivityUtil.setCustomerId(ctx, server.customerId(), null);   // the app's own server setting (CustomerIdActivity)
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
            List<ResolveInfo> found = ctx.getPackageManager().queryIntentActivities(main, 0);
            if (found.isEmpty()) throw new AssertionError("no LAUNCHER activity in the manifest");
            String name = found.get(0).activityInfo.name;
            Activity a;
            try {
                a = start(new Intent(main).setClassName(ctx, name));
            } catch (ClassNotFoundException e) {
                System.out.println("[app] the launcher activity " + name + " is not in the build yet (see app/not-compiled.txt)");
                return;
            }
            show("launched " + name, a);
            for (String step : System.getProperty("app.steps", "").split(";")) {
                if (step.isBlank()) continue;
                a = step(a, step.trim());
                show("after " + step.trim(), a);
            }
        } finally {
            server.stop();
        }
    }

    private Activity step(Activity a, String step) throws Exception {
        View root = a.getWindow().getDecorView();
        if (step.equals("back")) {
            a.onBackPressed();
        } else if (step.startsWith("type:")) {
            String[] kv = step.substring(5).split("=", 2);
            View v = root.findViewById(id(a, kv[0]));
            if (!(v instanceof TextView)) throw new AssertionError("no text field #" + kv[0]);
            ((TextView) v).setText(kv.length > 1 ? kv[1] : "");
        } else if (step.startsWith("click:")) {
            String target = step.substring(6);
            int id = id(a, target);
            View v = id != 0 ? root.findViewById(id) : null;
            if (v == null) v = findByText(root, target);
            if (v == null) throw new AssertionError("nothing to click: " + target);
            (v.isClickable() || !(v.getParent() instanceof View) ? v : (View) v.getParent()).performClick();
        } else {
            throw new AssertionError("unknown step: " + step);
        }
        settle(a);
        Intent next = Shadows.shadowOf(a).getNextStartedActivity();   // follow startActivity(), like a user would
        if (next != null && next.getComponent() != null) return start(next);
        return a;
    }

    private Activity start(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        settle(a);
        return a;
    }

    private static int id(Activity a, String name) {
        return a.getResources().getIdentifier(name, "id", a.getPackageName());
    }

    /** Lets animations and smooth scrolls finish: 2 s of 16 ms frames, each one drawn (draw() drives computeScroll). */
    private static void settle(Activity a) {
        View root = a.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 125; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(new Canvas(frame));
        }
    }

    private void show(String title, Activity a) throws Exception {
        System.out.println("[app] == " + title + " (" + a.getClass().getSimpleName() + ", title '" + a.getTitle() + "')");
        dump(a.getWindow().getDecorView(), a);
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

    private static void dump(View v, Activity a) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
        String id = "";
        if (v.getId() > 0) {
            try { id = " #" + a.getResources().getResourceEntryName(v.getId()); } catch (RuntimeException e) { id = ""; }
        }
        if (v instanceof TextView) {
            CharSequence hint = ((TextView) v).getHint();
            System.out.println("[app]   " + v.getClass().getSimpleName() + id + ": " + ((TextView) v).getText()
                    + (hint != null ? "  (hint: " + hint + ")" : ""));
        } else if (!(v instanceof ViewGroup) || !id.isEmpty()) {
            System.out.println("[app]   " + v.getClass().getSimpleName() + id);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), a);
        }
    }

    private static View findByText(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equalsIgnoreCase(String.valueOf(((TextView) v).getText()))) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = findByText(g.getChildAt(i), text);
                if (r != null) return r;
            }
        }
        return null;
    }
}
