package com.talranex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calravex.hplayer.util.PathUtil;
import com.liulishuo.filedownloader.util.FileDownloadHelper;
import com.rendaren.ipc.R;
import com.talranex.app.ETGlobal;
import com.talranex.app.KoPaApplication;
import com.talranex.common.tools.CrashHandler;
import com.talranex.common.tools.VoicePlayManager;
import com.talranex.control.MainMenu;
import com.talranex.kopawifieduforao.command.NetWorkStateReceiver;
import com.talranex.testing.AppTestSupport;
import com.xcdz.jni.ProEmbedNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import standin.camera.HttpCameraStandin;
import standin.teacher.TeacherStandin;

/**
 * The program's start: KoPaApplication, then the launcher MainMenu, on a landscape tablet screen,
 * with the camera and the teacher's PC software as stand-ins on 127.0.0.1. Prints what the main
 * screen shows (also into target/start-screen.txt) and draws it into target/start-screen.png.
 * Run it alone with {@code mvn -q -o test -Dtest=StartProgram}; it is also the suite's start test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartProgram {

    /**
     * One test covers the whole start, because the application, the activity and the two servers
     * share one process and one main looper.
     */
    @Test
    public void start() throws Exception {
        // Runs before the servers are built and before the application is read, so its setup is in
        // place for both.
        AppTestSupport.loopbackAndStorage();
        // UDP 8196 is the app's own (Udpserver, bound on a thread at the start): the camera takes
        // another, or it could take the port first and leave the app without its battery messages.
        HttpCameraStandin camera = new HttpCameraStandin("127.0.0.1", HttpCameraStandin.HTTP_PORT, 0);
        // The app receives files on TCP 5159 itself; the teacher's upload port is not used at start.
        TeacherStandin teacher = new TeacherStandin("127.0.0.1", "127.0.0.1",
                new File("target/standin-teacher"), 0);
        // Both servers are started before the activity is built; the camera must already be
        // listening when MainMenu sends its first request.
        camera.start();
        teacher.start();
        // Stays null until setup() returns, so the finally block tears down only an activity that
        // was actually built.
        ActivityController<MainMenu> controller = null;
        try {
            // The cast holds only while Robolectric builds the manifest's application class; no
            // @Config(application=...) overrides it here, unlike the unit tests.
            KoPaApplication app = (KoPaApplication) RuntimeEnvironment.getApplication();
            // Runs before any activity exists, so everything it checks comes from the
            // application's onCreate alone.
            checkApplicationStart(app);

            // setup() takes the activity through create, start, postCreate, resume and visible, so
            // its layout is measured and drawn.
            controller = Robolectric.buildActivity(MainMenu.class, new Intent(Intent.ACTION_MAIN)).setup();
            MainMenu menu = controller.get();
            // The camera's parameters are read at start (getFWVersion); let that and the first
            // frames run.
            AppTestSupport.waitFor(() -> camera.requests().contains("/input_0.json"), 5000);
            // Robolectric's main looper is paused, so tasks posted or delayed by MainMenu run only
            // when its clock is moved forward like this.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

            View content = menu.findViewById(android.R.id.content);
            // android.R.id.content is the frame that holds the activity's views; its first child
            // is the root of the inflated layout.
            View root = ((ViewGroup) content).getChildAt(0);
            // Guards the casts and lookups below: a different root layout fails here rather than
            // with a confusing message later.
            assertEquals(R.id.mainMenuFrameLayout, root.getId());
            StringBuilder out = new StringBuilder();
            // At mdpi one dp is one pixel, so the printed size follows from the w800dp-h480dp
            // qualifier, less whatever the window decoration takes.
            out.append("\n=== KoPa WiFi EDU started (Robolectric, SDK ").append(android.os.Build.VERSION.SDK_INT)
                    .append(", ").append(content.getWidth()).append('x').append(content.getHeight()).append(" px) ===\n");
            out.append("Application: ").append(app.getClass().getName()).append(", app folder name ")
                    .append(PathUtil.getAppName()).append('\n');
            out.append("Main screen: ").append(menu.getClass().getSimpleName()).append(", layout ")
                    .append(menu.getResources().getResourceEntryName(R.layout.mainmenu_edu)).append('\n');
            describe(root, "  ", out);
            // The shown-dialog list can still hold dialogs that were dismissed, so only those
            // still showing are printed.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing()) {
                    out.append("On top: ").append(d.getClass().getSimpleName()).append('\n');
                    describe(d.getWindow().getDecorView(), "  ", out);
                }
            }
            out.append("Camera stand-in (HTTP 127.0.0.1:8196) was asked for: ").append(camera.requests()).append('\n');
            // Returns null when the decor view has no size or the drawn bitmap is one flat colour;
            // the message below covers both cases.
            File png = writePng(menu);
            out.append(png == null ? "No picture: this graphics mode does not render.\n"
                    : "Screen pictures: " + png.getPath() + " (main screen), target/start-screen-dialog.png (with the dialog)\n");
            System.out.println(out);
            // Overwritten on each run and written as UTF-8, matching what was printed.
            Files.write(new File("target/start-screen.txt").toPath(), out.toString().getBytes(StandardCharsets.UTF_8));

            // The launcher's controls are there and can be used.
            for (int id : new int[]{R.id.mainNavCamera, R.id.mainNavImage, R.id.mainNavHelp, R.id.mainNavSetting,
                    R.id.btn_switch_wifi, R.id.btn_manual, R.id.textview_login_user, R.id.btn_main_user}) {
                // findViewById returns null for an id missing from this layout, and name(v) then
                // throws before the assertion message is built.
                View v = menu.findViewById(id);
                // isShown needs the view and every ancestor to be visible and attached, not just
                // the view itself.
                assertTrue(name(v) + " shown", v.isShown());
                // Enabled alone is not enough; each control must also have a click listener set.
                assertTrue(name(v) + " enabled", v.isEnabled() && v.hasOnClickListeners());
            }
            // A first start asks for the student before anything else.
            Dialog top = ShadowDialog.getLatestDialog();
            // getLatestDialog is the last dialog shown; it must be a CreateUserDialog that is
            // still showing, so no later dialog may cover it.
            assertTrue(top instanceof com.talranex.view.dialog.CreateUserDialog && top.isShowing());
            // Repeated after the looper has run, this assertion also catches a timeout of the
            // earlier wait.
            assertTrue("the camera's parameters were read at start", camera.requests().contains("/input_0.json"));
        } finally {
            // The activity goes through pause, stop and destroy in lifecycle order, even when an
            // assertion above has failed.
            if (controller != null) {
                controller.pause().stop().destroy();
            }
            // The servers are stopped after the activity, so nothing in the app is still talking
            // to them while they close.
            teacher.stop();
            camera.stop();
        }
    }

    /** Every step of KoPaApplication.onCreate ran (one try block: a failing step skips the rest). */
    private static void checkApplicationStart(KoPaApplication app) throws Exception {
        // getAppContext must hand out the very instance Robolectric created, not a copy or a
        // wrapper.
        assertSame(app, KoPaApplication.getAppContext());
        // The folder name PathUtil uses must equal the "AppName" meta-data entry from the
        // manifest.
        assertEquals(ETGlobal.getAppMetaDataString(app, "AppName"), PathUtil.getAppName());
        assertNotNull("FileDownloader set up", FileDownloadHelper.getAppContext());
        // The default uncaught-exception handler is global to the JVM, so this also shows onCreate
        // ran in this process.
        assertTrue("crash handler installed", Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertNotNull(app.getSharePreference());
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The shadow counts WifiManager locks acquired and not yet released; at least one must
        // still be held.
        assertTrue("multicast lock held", shadowOf(wifi).getActiveLockCount() > 0);
        assertTrue("RK3399 board API initialised", ProEmbedNative.isInited());
        // Counted by type and action rather than looked up by instance, so the two registrations
        // are told apart only by their number.
        int networkReceivers = 0;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof NetWorkStateReceiver
                    && w.intentFilter.hasAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                networkReceivers++;
            }
        }
        // Exactly two: a third registration, or one left out, fails here.
        assertEquals("CameraSearcher and DeviceSearchResponder receivers", 2, networkReceivers);
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)));
        // The last step: the snapshot sound was handed to the sound pool.
        Field pool = VoicePlayManager.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        // getInstance(app) is expected to return the instance onCreate already used, so the pool
        // read here is the one it loaded into.
        SoundPool soundPool = (SoundPool) pool.get(VoicePlayManager.getInstance(app));
        assertNotNull("snapshot sound loading", soundPool);
        // Reports the load of photo2 as finished, as a real pool does through its load callback,
        // before the play call below.
        shadowOf(soundPool).notifyResourceLoaded(R.raw.photo2, true);
        VoicePlayManager.getInstance(app).playSnapshotSound();
        assertTrue("snapshot sound plays", shadowOf(soundPool).wasResourcePlayed(R.raw.photo2));
    }

    /** Prints each shown TextView, Button and ImageView under view: id, text, state. */
    private static void describe(View view, String indent, StringBuilder out) {
        // Hidden views are skipped with their whole subtree, since a child of a hidden view is
        // itself not shown.
        if (!view.isShown()) {
            return;
        }
        // Button and EditText extend TextView, so buttons are listed through this branch as well.
        if (view instanceof TextView || view instanceof ImageView) {
            // Left-aligned columns of 11 and 26 characters; a longer class or id name pushes the
            // rest of the line to the right.
            out.append(indent).append(String.format("%-11s %-26s", view.getClass().getSimpleName(), name(view)));
            if (view instanceof TextView) {
                out.append(" text=\"").append(((TextView) view).getText()).append('"');
            } else {
                // A null drawable prints "none" instead of reaching drawableName.
                Drawable d = ((ImageView) view).getDrawable();
                out.append(" image=").append(d == null ? "none" : drawableName(view.getResources(), d));
                if (view.getContentDescription() != null) {
                    out.append(" (").append(view.getContentDescription()).append(')');
                }
            }
            out.append(view.isEnabled() ? " enabled" : " disabled");
            if (view.hasOnClickListeners()) {
                out.append(", clickable");
            }
            // getLocationInWindow fills x then y, relative to the window rather than to the
            // parent.
            int[] at = new int[2];
            view.getLocationInWindow(at);
            out.append(String.format(" at %d,%d %dx%d%n", at[0], at[1], view.getWidth(), view.getHeight()));
        }
        // Children reuse the same indent, so the listing is flat and gives no nesting depth.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), indent, out);
            }
        }
    }

    private static String name(View view) {
        // Views without an id print "(no id)" instead of a resource lookup.
        if (view.getId() == View.NO_ID) {
            return "(no id)";
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            // Ids not defined as resources, such as generated ones, fall back to hex: id 0x1a
            // prints "#1a".
            return "#" + Integer.toHexString(view.getId());
        }
    }

    private static String drawableName(Resources res, Drawable d) {
        // The shadow records a resource id only when the drawable was loaded from one; otherwise
        // the value is not positive and the lookup is skipped.
        int id = shadowOf(d).getCreatedFromResId();
        if (id > 0) {
            try {
                return res.getResourceEntryName(id);
            } catch (Resources.NotFoundException ignored) {
                // not a resource
            }
        }
        // Fallback of class name and intrinsic size, for example "BitmapDrawable 48x48"; drawables
        // without a size, like ColorDrawable, report -1x-1.
        return d.getClass().getSimpleName() + " " + d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight();
    }

    /** Draws the screen into target/start-screen.png, then with its dialogs into start-screen-dialog.png; null if nothing renders. */
    private static File writePng(MainMenu menu) throws Exception {
        View decor = menu.getWindow().getDecorView();
        int w = decor.getWidth();
        int h = decor.getHeight();
        // A zero width or height means the window was never laid out, and Bitmap.createBitmap
        // would throw on it.
        if (w == 0 || h == 0) {
            return null;
        }
        // ARGB_8888 takes four bytes a pixel: 800x480 needs about 1.5 MB.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        // A mode that draws nothing leaves every pixel equal, which isBlank treats as no picture.
        if (isBlank(bitmap)) {
            return null;
        }
        File file = new File("target/start-screen.png");
        file.getParentFile().mkdirs();
        // Saved before any dialog is drawn, because the loop below paints over this same bitmap.
        save(bitmap, file);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing()) {
                continue;
            }
            // Half-transparent black (alpha 128 of 255) dims the screen once per showing dialog,
            // so two dialogs darken it twice.
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            View dv = d.getWindow().getDecorView();
            // A dialog window that was never laid out has width 0; it is measured with the screen
            // as its upper bound and placed at the origin.
            if (dv.getWidth() == 0) {
                dv.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
                dv.layout(0, 0, dv.getMeasuredWidth(), dv.getMeasuredHeight());
            }
            // save and restore keep each dialog's translation from adding up over the loop.
            canvas.save();
            // Centres the dialog: an 800 px wide screen and a 500 px wide dialog give an offset of
            // 150.
            canvas.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
            dv.draw(canvas);
            canvas.restore();
        }
        // Written even when no dialog is showing; it then equals start-screen.png.
        save(bitmap, new File("target/start-screen-dialog.png"));
        return file;
    }

    private static boolean isBlank(Bitmap bitmap) {
        // Compares against the top-left pixel, so any one colour, not just transparent, counts as
        // blank.
        int first = bitmap.getPixel(0, 0);
        // Samples every seventh pixel in both directions: 800x480 checks 115 x 69 = 7935 pixels
        // instead of 384000.
        for (int y = 0; y < bitmap.getHeight(); y += 7) {
            for (int x = 0; x < bitmap.getWidth(); x += 7) {
                if (bitmap.getPixel(x, y) != first) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void save(Bitmap bitmap, File file) throws Exception {
        try (OutputStream os = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 is ignored by compress.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }
}
