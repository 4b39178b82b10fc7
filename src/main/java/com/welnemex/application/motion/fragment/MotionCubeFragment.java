/*
 * Hosts a GLSurfaceView whose OpenGLRenderer gets orientation updates from DefaultNotifier as an
 * AHRS listener. onResume and onPause mirror each other: the GL thread, the listener registration
 * and the node's orientation streaming all follow the fragment's visibility.
 */
package com.welnemex.application.motion.fragment;

import android.app.Fragment;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnemex.application.motion.R;
import com.welnemex.application.motion.cube.OpenGLRenderer;
import com.welnemex.framework.android.BaseActivity;
import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.NodeDevice;

/**
 * Shows the cube turned by the sensor's orientation. Quaternion streaming is on while the fragment
 * is in front.
 */
public class MotionCubeFragment extends Fragment {
    public static final String TAG = "MotionCubeFragment";
    private GLSurfaceView surfaceView;
    private OpenGLRenderer renderer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        surfaceView = (GLSurfaceView) inflater.inflate(R.layout.cube, container, false);
        renderer = new OpenGLRenderer(getActivity());
        surfaceView.setRenderer(renderer);
        return surfaceView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // GLSurfaceView must have onResume and onPause forwarded so its render thread restarts and
        // stops with the fragment.
        surfaceView.onResume();
        DefaultNotifier.instance().addAHRSListener(renderer);
        NodeDevice device = ((BaseActivity) getActivity()).getConnectedDevice();
        // Streaming is switched only on the node connected at this moment; a node connected later
        // gets no call from here. The host must be a BaseActivity or the cast throws.
        if (device != null) {
            device.getMotionSensor().setOrientationStreamMode(false, true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        surfaceView.onPause();
        DefaultNotifier.instance().removeAHRSListener(renderer);
        NodeDevice device = ((BaseActivity) getActivity()).getConnectedDevice();
        if (device != null) {
            device.getMotionSensor().setOrientationStreamMode(false, false);
        }
    }
}
