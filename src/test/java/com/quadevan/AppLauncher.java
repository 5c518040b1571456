package com.quadevan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quadevan.met.activity.Main;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app as the system would (Main, the launcher activity, with the sign-in server's
 * stand-in on loopback) and plays the host's part only: each screen the app starts for a result is
 * started, its visible texts are printed and a PNG of it is written to target/screens; a screen
 * that does not finish by itself is left with Back, and its result goes back to the one that
 * asked for it. Run: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        TestSupport.signInServer();
        File screens = new File("target/screens");
        screens.mkdirs();
        List<Activity> stack = new ArrayList<Activity>();
        stack.add(Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
                .setup().get());
        for (int shown = 1; !stack.isEmpty(); shown++) {
            Activity top = stack.get(stack.size() - 1);
            TestSupport.waitUntil(() -> shadowOf(top).peekNextStartedActivityForResult() != null || top.isFinishing());
            show(top, new File(screens, String.format("%02d-%s.png", shown, top.getClass().getSimpleName())));
            ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
            if (next != null && !top.isFinishing()) {
                Class<? extends Activity> type = Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class);
                stack.add(Robolectric.buildActivity(type, next.intent).setup().get());
                continue;
            }
            if (!top.isFinishing()) {
                System.out.println("-- Back");
                top.onBackPressed();
                shadowOf(Looper.getMainLooper()).idle();
            }
            stack.remove(top);
            System.out.println("-- " + top.getClass().getSimpleName() + " closed with result " + shadowOf(top).getResultCode());
            if (!stack.isEmpty()) {
                TestSupport.returnResult(stack.get(stack.size() - 1), top);
            }
        }
    }

    private static void show(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + png + ")");
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 || !(view instanceof EditText) ? text.getText() : "[" + text.getHint() + "]";
            if (shown != null && shown.length() > 0) {
                System.out.println("   " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
