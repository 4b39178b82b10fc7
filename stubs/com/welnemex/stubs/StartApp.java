package com.welnemex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.welnemex.application.motion.R;
import com.welnemex.application.motion.SplashActivity;
import com.welnemex.application.motion.fragment.MotionGraphFragment;
import com.welnemex.stubs.node.NodeStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part of starting the app, standing in for an Android device: Robolectric creates
 * MotionApplication and SplashActivity from the manifest with one paired NODE (the stand-in in
 * node/). The launcher taps the NODE in the device drawer as a user would, lets the graphs stream
 * for a while, prints the drawer's groups and renders the window to target/motion-screen.png.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        NodeStandIn node = NodeStandIn.pair();
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ExpandableListView list = activity.findViewById(R.id.left_drawer);
        // open the NODE group and tap the NODE; once the graphs show, let them stream for two seconds
        list.expandGroup(0);
        list.performItemClick(null, 1, 0);
        long end = System.currentTimeMillis() + 10000;
        while (activity.getFragmentManager().findFragmentByTag(MotionGraphFragment.TAG) == null && System.currentTimeMillis() < end) {
            run(100);
        }
        run(2000);
        System.out.println("connected to " + activity.getConnectedDevice().getName() + ", title " + activity.getTitle());
        ExpandableListAdapter drawer = list.getExpandableListAdapter();
        for (int i = 0; i < drawer.getGroupCount(); i++) {
            System.out.println("drawer group " + i + ": " + drawer.getGroup(i));
        }
        render(activity.getWindow().getDecorView(), new File("target/motion-screen.png"));
        node.switchOff();
    }

    /** Lets the app and the NODE run for the given time. */
    private static void run(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void render(View root, File png) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + png);
    }
}
