/*
 * Builds MainActivity through Robolectric with the same launcher intent the home screen sends,
 * after pointing the settings' server key at a ReputationServer started here. It then walks the
 * window's view tree, printing visible text indented by depth, and does the same for the drawer
 * menu. Finally it lays the window out at a fixed 480×800 and draws it into a bitmap saved as PNG.
 * The server is stopped in finally, whatever fails.
 */
package com.telteno.ms;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telteno.ms.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import app.core.SettingsReader;
import stub.ReputationServer;

/**
 * Starts the app as the launcher would: MainActivity from the launcher intent, run to resumed.
 * Prints what the screen shows and writes a PNG of the window to target/main-screen.png.
 * Not a test: run it with `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ReputationServer server = new ReputationServer();
        try {
            // The server URL is written before the activity is built, so the activity has it from
            // startup.
            SettingsReader.getInstance(RuntimeEnvironment.getApplication())
                    .setString(SettingsReader.SERVER_KEY, server.url());
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName("com.telteno.ms", MainActivity.class.getName());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

            System.out.println("== " + activity.getTitle() + ": page " + activity.pageNavigator.currentPage);
            View decor = activity.getWindow().getDecorView();
            print(decor, "");
            System.out.println("== drawer menu (closed until the home button opens it):");
            View menu = activity.findViewById(R.id.main_left_menu);
            int shown = menu.getVisibility();
            // print skips invisible views, so the closed drawer menu is made visible only for
            // printing, and its previous visibility is restored after.
            menu.setVisibility(View.VISIBLE);
            print(menu, "");
            menu.setVisibility(shown);

            // Measuring with EXACTLY specs and laying out at 0,0 to 480,800 fixes the size the
            // bitmap is drawn at; NATIVE graphics mode is what makes the draw produce real pixels.
            decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/main-screen.png");
            // mkdirs creates target/ if it is absent; quality 100 has no effect for PNG, which is
            // lossless.
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== window written to " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /** Prints each visible text on the screen, indented by the depth of its view. */
    private static void print(View view, String indent) {
        // Returning here also skips the whole subtree, so children of a hidden group are never
        // printed even when they are visible themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
