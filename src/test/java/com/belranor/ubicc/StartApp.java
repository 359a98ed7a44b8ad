/*
 * Runs under Robolectric with native graphics, so drawing the window's decor view fills a real
 * bitmap. The activity is drawn first; each showing dialog is then drawn centred on top of a
 * half-transparent black layer, and the text of every view is printed along the way.
 */
package com.belranor.ubicc;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belranor.ubicc.activity.MainActivity;
import com.belranor.ubicc.common.Settings;

import java.io.FileOutputStream;

import portal.PortalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the portal stand-in, launches MainActivity in Robolectric
 * pointed at it, prints its first screen as text and saves it as target/start-screen.png. Not part
 * of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The portal is started from a seed file, and its address is stored before the activity
        // starts so that the first launch reads it.
        PortalServer portal = PortalServer.start("stubs/portal/seed.json");
        RuntimeEnvironment.getApplication().getSharedPreferences(Settings.PREFERENCES_FILE, 0).edit()
                .putString("portalAddr", portal.address()).apply();
        System.out.println("== portal stand-in at " + portal.address());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Idling runs posted work, such as showing the login dialog, before anything is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        // The bitmap is sized to the decor view; Bitmap.createBitmap throws
        // IllegalArgumentException if either size is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        System.out.println("== " + activity.getTitle());
        print(screen);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // DialogFragments whose dialog has not been created are skipped.
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                View dialog = ((DialogFragment) f).getDialog().getWindow().getDecorView();
                // Dims everything drawn so far, so each further dialog also darkens the ones drawn
                // before it.
                canvas.drawColor(Color.argb(128, 0, 0, 0));
                canvas.save();
                // Centres the dialog: on a 480-pixel-wide screen, a 400-pixel-wide dialog is
                // shifted right by 40. save and restore keep this shift from reaching the next
                // dialog.
                canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
                dialog.draw(canvas);
                canvas.restore();
                System.out.println("== dialog " + f.getTag());
                print(dialog);
            }
        }
        // FileOutputStream throws FileNotFoundException if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved target/start-screen.png");
        portal.stop();
    }

    private static void print(View view) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // Uses the text if there is any, otherwise the hint in brackets, otherwise nothing; an
            // empty result prints no line.
            String text = tv.getText().length() > 0 ? tv.getText().toString() : tv.getHint() != null ? "[" + tv.getHint() + "]" : "";
            if (!text.isEmpty()) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + text);
            }
        }
        if (view instanceof ViewGroup) {
            // Walks the children depth first, in layout order, so the output follows the view
            // tree.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
