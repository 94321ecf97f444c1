/*
 * Stands in for the phone itself, for the start command (mvn -q test-compile exec:exec@device,
 * with -Dautostart and -Ddemo as the launch extras). Under Robolectric it installs the game,
 * grants the overlay permission and the VPN consent, starts the game server and the update site,
 * and launches MainActivity as the launcher does. When the app starts CodexVpn (Robolectric only
 * records that), it creates and starts the service. The phone is held upright for the app: it
 * prints the texts on screen and writes the app's screen into target/screen.png. Then it turns
 * to landscape, as for the game, sends the game's rows of the capture through the tun at their
 * recorded times, and writes the overlay window into target/overlay.png. Under Robolectric nothing
 * draws by itself, so both are drawn into Bitmaps here.
 */
package ch.quarilia.overlay.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import ch.quarilia.overlay.CodexVpn;
import ch.quarilia.overlay.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-port-xhdpi")
public class Device {
    private static final File CAPTURE = new File("stubs/demo.tsv");

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Device.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // the app's threads and the stand-ins' servers would keep the JVM alive
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        boolean autostart = "true".equals(System.getProperty("autostart"));
        boolean demo = "true".equals(System.getProperty("demo"));
        Application app = RuntimeEnvironment.getApplication();
        install("com.onethumbmobile.celticheroes");
        ShadowSettings.setCanDrawOverlays(true);
        ShadowVpnService.setPrepareResult(null);
        GameServer server = new GameServer(CAPTURE);
        UpdateSite site = new UpdateSite(2, "1.1", "a newer build".getBytes());
        DatagramChannel game = Tun.open();
        if (demo) {
            Files.copy(CAPTURE.toPath(), new File(app.getExternalFilesDir(null), "demo.tsv").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (autostart) {
            launch.putExtra("autostart", true);
        }
        if (demo) {
            launch.putExtra("demo", true);
        }
        ActivityController<MainActivity> screen =
                Robolectric.buildActivity(MainActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();

        ServiceController<CodexVpn> vpn = null;
        Intent asked = shadowOf(app).getNextStartedService();
        if (asked != null) {
            vpn = Robolectric.buildService(CodexVpn.class, asked).create().startCommand(0, 1);
        } else {
            System.out.println("the app didn't start CodexVpn (-Dautostart presses Start)");
        }
        // the update check and the demo replay run on their own threads; then the app's delayed
        // refreshes
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        System.out.println("on screen:");
        View root = screen.get().getWindow().getDecorView();
        print(root.findViewById(android.R.id.content));
        shoot(root, new File("target/screen.png"));
        Bitmap overlay = null;
        if (vpn != null) {
            // the user turns to the game, played in landscape
            RuntimeEnvironment.setQualifiers("+w800dp-h400dp-land");
            long begin = System.nanoTime();
            double first = server.rows.get(0).time;
            int sent = 0;
            for (GameServer.Row row : server.rows) {
                if (row.game) {
                    GameServer.pause(begin, row.time - first);
                    game.write(ByteBuffer.wrap(Tun.packet(40000, server.address(), row.payload)));
                    sent++;
                }
            }
            // the last replies follow the last game row by their recorded offsets
            GameServer.pause(begin, server.rows.get(server.rows.size() - 1).time - first + 1.5);
            game.configureBlocking(false);
            int back = 0;
            while (game.read(ByteBuffer.allocate(65535)) > 0) {
                back++;
            }
            System.out.println("game: sent " + sent + " packets through the tun, " + back + " came back");
            // the overlay's redraws
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            DisplayMetrics screenSize = app.getResources().getDisplayMetrics();
            WindowManager wm = (WindowManager) app.getSystemService(Application.WINDOW_SERVICE);
            for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
                if (v.getLayoutParams() instanceof WindowManager.LayoutParams lp
                        && lp.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                    overlay = overlay == null ? Bitmap.createBitmap(screenSize.widthPixels,
                            screenSize.heightPixels, Bitmap.Config.ARGB_8888) : overlay;
                    place(v, lp, new Canvas(overlay));
                }
            }
        }
        if (overlay != null) {
            save(overlay, new File("target/overlay.png"));
        }
        System.out.println("wrote target/screen.png" + (overlay != null ? " and target/overlay.png" : ""));

        if (vpn != null) {
            vpn.destroy();
        }
        game.close();
        server.close();
        site.close();
    }

    /** Installs a package by name in the phone's PackageManager, as the game is on a phone. */
    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    private static void shoot(View v, File file) throws IOException {
        Bitmap shot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(shot));
        save(shot, file);
    }

    /** Lays a window out as the window manager would on this screen and draws it in its place. */
    private static void place(View v, WindowManager.LayoutParams lp, Canvas canvas) {
        int w = canvas.getWidth(), h = canvas.getHeight();
        v.measure(spec(lp.width, w), spec(lp.height, h));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        Rect at = new Rect();
        Gravity.apply(lp.gravity, v.getMeasuredWidth(), v.getMeasuredHeight(), new Rect(0, 0, w, h),
                lp.x, lp.y, at);
        canvas.save();
        canvas.translate(at.left, at.top);
        v.draw(canvas);
        canvas.restore();
    }

    private static int spec(int size, int screen) {
        return size >= 0 ? View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
                : size == ViewGroup.LayoutParams.MATCH_PARENT
                        ? View.MeasureSpec.makeMeasureSpec(screen, View.MeasureSpec.EXACTLY)
                        : View.MeasureSpec.makeMeasureSpec(screen, View.MeasureSpec.AT_MOST);
    }

    private static void save(Bitmap bitmap, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
