package com.melverex.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melverex.client.activity.CommonLoginScreenActivity;
import com.melverex.service.UserService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import standin.StandInServer;

/**
 * Starts the app as Android would, with Robolectric as the host: the stand-in server, UtmApp and the
 * launcher screen. Prints the screen's visible texts and saves target/screenshots/login.png.
 * Run: mvn -B test -Dtest=AppStart (not a *Test class, so a plain mvn test skips it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInServer.ensureRunning();
        host();
        Activity screen = Robolectric.buildActivity(CommonLoginScreenActivity.class).setup().get();
        View root = screen.getWindow().getDecorView();
        String shown = "";
        // Gives up after 60 s, or stops earlier once the visible texts have not changed for 3 s.
        long end = System.currentTimeMillis() + 60000, stable = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - stable < 3000) {
            // Runs the work posted to the main thread, which is the only way UI updates happen
            // under Robolectric.
            shadowOf(Looper.getMainLooper()).idle();
            String now = texts(root, new StringBuilder()) + dialogTexts();
            if (!now.equals(shown)) {
                shown = now;
                stable = System.currentTimeMillis();
            }
            Thread.sleep(100);
        }
        System.out.println("Screen " + screen.getClass().getSimpleName() + " shows:\n" + shown
                + "(settled " + (System.currentTimeMillis() - stable) / 1000 + " s after its last change)");
        // The root must already be laid out. A zero width or height makes createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(picture));
        // Finds the test-classes directory through a resource on disk. The screenshot goes into
        // its parent, beside it.
        File testClasses = new File(AppStart.class.getResource("/robolectric.properties").toURI()).getParentFile();
        File file = new File(testClasses.getParentFile(), "screenshots/login.png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * The host's part Robolectric leaves out here: the installer grants a target-22 app the permissions its
     * manifest requests, and Android creates the manifest's content providers before
     * UtmApp.onCreate, and hands UtmApp (and ServiceConfig) UserService's binder. Robolectric answered
     * UtmApp's bind with a null binder before this could register it, so that one delivery fails and is
     * then made with the real binder, which is returned.
     */
    public static IBinder host() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS | PackageManager.GET_PROVIDERS);
        // Only apps targeting 22 or lower get every requested permission at install. Newer targets
        // are left without grants.
        if (info.applicationInfo.targetSdkVersion <= 22) {
            shadowOf(app).grantPermissions(info.requestedPermissions);
        }
        // Providers are built before the looper runs the queued start-up work that may query them.
        for (ProviderInfo p : info.providers) {
            Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class)).create(p);
        }
        try {
            shadowOf(Looper.getMainLooper()).idle();
        } catch (NullPointerException nullBinder) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        ComponentName name = new ComponentName(app, UserService.class);
        // onBind ignores its intent here, so null stands for the bind intent.
        IBinder binder = Robolectric.setupService(UserService.class).onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
        // Delivers the real binder directly, in place of the null delivery that failed.
        UtmApp.getInstance().userConnection.onServiceConnected(name, binder);
        return binder;
    }

    private static String dialogTexts() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the most recent dialog is read, and only while it is showing.
        return d != null && d.isShowing() ? "[dialog]\n" + texts(d.getWindow().getDecorView(), new StringBuilder()) : "";
    }

    private static String texts(View v, StringBuilder out) {
        // An invisible view hides its whole subtree, so its children are not visited.
        if (v.getVisibility() != View.VISIBLE) return out.toString();
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append("  ").append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out.toString();
    }
}
