/*
 * The start command's host: Android runs here under Robolectric. It starts the stand-in server on
 * 127.0.0.1 with the data in stubs/data, points the app's panel at it, launches the launcher
 * activity and writes a PNG of the screen it shows to target/start-screen.png.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.PanelUrl;
import com.fenvozo.livestore.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(new File("stubs/data"));
        PanelUrl._panelUrl = server.base();
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // the launcher loads the panel's app info and its QR in the background
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Launcher screen: target/start-screen.png; panel and provider at " + server.base()
                + " (user demo, password demo)");
        server.stop();
    }
}
