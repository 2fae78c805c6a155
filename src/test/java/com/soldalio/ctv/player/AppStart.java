package com.soldalio.ctv.player;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (`mvn -q test -Pstart`): Robolectric plays the host. It has created SysApplication from
 * the manifest; this plugs in the USB tuner stick, starts the launcher activity and each activity
 * the app starts in turn, until the app rests. The tuner stand-in receives the air file of
 * -Dcipl.air. Each screen's visible texts are printed and a screenshot saved to
 * target/screens/NN-Activity.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private final File screens = new File("target/screens");
    private int shots = 0;

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost().plug(true);
        screens.mkdirs();
        for (File old : screens.listFiles()) {
            old.delete();
        }
        show(host.launch(host.launcher()));
        Activity rest = host.runUntilRest(this::show);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog: " + AppHost.texts(dialog.getWindow().getDecorView()));
        }
        System.out.println("-- at rest: " + (rest == null ? "no screen" : rest.getClass().getSimpleName()));
    }

    private void show(Activity activity) {
        View root = activity.getWindow().getDecorView();
        String name = String.format("%02d-%s", ++shots, activity.getClass().getSimpleName());
        System.out.println("== " + name + ": " + AppHost.texts(root));
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File(screens, name + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
