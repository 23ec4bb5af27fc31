/*
 * Runs a full launch and checks by output rather than assertions. The stub endpoint property, the
 * saved project and the media scan are all in place before the launcher activity is built. The
 * activity is then idled, its window is drawn to a PNG, and its toolbar and visible texts are
 * printed. The helpers below write the frames and walk the view tree.
 */
package com.belnonia.hyperion;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.belnonia.hyperion.publishers.imgur.stub.ImgurServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start: Robolectric creates HyperionApplication from the manifest; storage holds the
 * working project a returning user left (three frames, tutorial seen); the stand-ins for Imgur and
 * the media store serve; the launcher activity is started as Android would, its window rendered
 * to target/screens/main.png and its texts printed.
 */
public class Start extends HyperionTestCase {

    @Test
    public void start() throws Exception {
        // The stub server's endpoint is put in the imgur.endpoint system property before the
        // activity exists.
        System.setProperty("imgur.endpoint", ImgurServer.start().getEndpoint());
        File frames = leaveWorkingProject();
        // Registers MediaProvider under the media authority and scans the folder holding the three
        // frames.
        Robolectric.setupContentProvider(MediaProvider.class, "media").scan(frames);

        // The package manager supplies the launch intent, so the activity started is whichever one
        // the manifest marks as launcher; its class is loaded by name from the intent's component.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        // setup takes the activity through create, start and resume; idling 1000 ms then lets
        // posted work finish before the window is drawn.
        Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
        idle(1000);

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so drawing the decor onto it captures
        // the whole window, toolbar included.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        // The PNG goes under the working directory's target/screens folder, and its parent folders
        // are made before writing.
        File png = new File(System.getProperty("user.dir"), "target/screens/main.png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Rendered " + png);

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        System.out.println("Toolbar: " + toolbar.getTitle() + " / " + toolbar.getSubtitle());
        printTexts(decor);
    }

    /** Three frames of a ball crossing the picture, saved as the working project. */
    private File leaveWorkingProject() throws Exception {
        // The frames go in a Start folder under public Pictures, the folder handed to the media
        // scan.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Start");
        dir.mkdirs();
        Project project = new Project();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        for (int i = 0; i < 3; i++) {
            Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(frame);
            canvas.drawColor(Color.rgb(120, 170, 220));
            // Each 640 by 480 frame has a red circle of radius 60 centred at x 200, 320 and 440,
            // so the ball moves 120 px right per frame.
            canvas.drawCircle(200 + 120 * i, 240, 60, paint);
            File file = new File(dir, "frame" + i + ".jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            project.addPhoto(new Photo(file));
        }
        // set stores the project and invalidate drops the held instance, so the launch must read
        // the project back from storage.
        app.getWorkingProject().set(project);
        app.getWorkingProject().invalidate();

        markMainTutorialSeen();
        return dir;
    }

    /**
     * Walks the tree depth first, parents before children, and prints each non-empty TextView with
     * its line breaks flattened. A view that is not shown skips its whole subtree, because isShown
     * is false when the view or any ancestor is hidden.
     */
    private static void printTexts(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("Text: " + ((TextView) view).getText().toString().replace('\n', ' '));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
