/*
 * Drives one launch and dumps what it shows. The test method polls two view ids to decide that the
 * first screen is up, then walks the decor view with the recursive printTexts helper. Only after
 * that does it force a fixed phone-sized layout, so that drawing into the bitmap does not depend
 * on the window size the test runner gives.
 */
package sc.yoahpo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import sc.yoahpo.login.LoginActivity;

/**
 * The start example: opens the app as a phone's launcher does, against the backend stand-in, waits
 * for the first screen, prints the texts it shows and saves a screenshot to target/start-screen.png.
 * Run it with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        final LoginActivity activity = launch();
        waitUntil("the first screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View login = activity.findViewById(R.id.tvLogin);
                View pin = activity.findViewById(R.id.tvNum1);
                // Either screen counts: the login form carries tvLogin and the PIN pad carries
                // tvNum1. A view that is absent (null) or present but hidden does not end the
                // wait.
                return (login != null && login.isShown()) || (pin != null && pin.isShown());
            }
        });
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // Exact specs size the whole tree to 1080 by 1920 pixels, matching the bitmap below, so
        // the drawing fills it. printTexts has already run, so it reports what the activity's own
        // layout showed.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        // mkdirs creates target when it is missing; its result is ignored, so an existing
        // directory is no problem.
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // isShown is false for every descendant of a hidden parent, so returning here prunes the
        // whole hidden subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Real text wins. An empty text falls back to the hint in brackets, so an empty field
            // with the hint Select country prints [Select country]. With no hint the result is an
            // empty string, which the next check drops along with whitespace-only text.
            String text = textView.getText().length() > 0 ? textView.getText().toString() : textView.getHint() == null ? "" : "[" + textView.getHint() + "]";
            if (text.trim().length() > 0) {
                System.out.println(text);
            }
        } else if (view instanceof ViewGroup) {
            // Children are visited in index order, so texts print depth first in tree order.
            // Leaves that are not TextViews print nothing.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
