/*
 * Draws a textured cube that turns with the AHRS quaternion readings from a motion sensor. The
 * sensor callback stores each reading as a normalized four-float array, and the GL thread reads it
 * on every frame. Until the first reading arrives, frames show only the white clear color.
 * onSurfaceCreated loads the cube texture and fixed GL state, and onSurfaceChanged sets a
 * 45-degree perspective projection.
 */
package com.welnemex.application.motion.cube;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import com.welnemex.framework.node.MotionSensor;
import com.welnemex.framework.node.reading.VTQuatReading;
import com.welnemex.framework.node.reading.VTYPRReading;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OpenGLRenderer implements GLSurfaceView.Renderer, MotionSensor.OrientationListener {
    private final Context context;
    /**
     * Holds Q0..Q3 and is null until the first reading. Each reading assigns a new array rather
     * than editing the old one.
     */
    private float[] quaternion;
    private Cube mCube = new Cube();

    public OpenGLRenderer(Context ctx) {
        this.context = ctx;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        this.mCube.loadGLTexture(gl, this.context);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glClearColor(1.0f, 1.0f, 1.0f, 0.0f);
        gl.glClearDepthf(1.0f);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthFunc(GL10.GL_LEQUAL);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(1.0f, 1.0f, 1.0f, 0.0f);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl.glLoadIdentity();
        if (this.quaternion != null) {
            // Moves the cube 12 units away, between the near plane at 0.1 and the far plane at
            // 100.
            gl.glTranslatef(0.0f, 0.0f, -12.0f);
            // Kept in Q0..Q3 order, the scalar Q0 first as the angle below takes it.
            float[] displayQuat = normalizeQuat(this.quaternion);
            // Yaw taken from the quaternion with atan2. For the identity (1,0,0,0), the numerator
            // is 0 and the denominator is 1, giving 0, so there is no turn about Y.
            float yawRadians = (float) Math.atan2(-2.0f * ((displayQuat[1] * displayQuat[2]) - (displayQuat[0] * displayQuat[3])), 1.0f - (2.0f * ((displayQuat[1] * displayQuat[1]) + (displayQuat[3] * displayQuat[3]))));
            gl.glRotatef((float) Math.toDegrees(yawRadians), 0.0f, 1.0f, 0.0f);
            // Axis-angle rotation, with angle 2·acos(Q0). For example, Q0 = 0.7071 gives acos of
            // 45°, so the angle is 90°. The axis uses Q1, Q3 and the negated Q2, in that order.
            float halfAngleRadians = (float) StrictMath.acos(displayQuat[0]);
            float angleDegrees = (2.0f * halfAngleRadians * 180.0f) / (float) Math.PI;
            gl.glRotatef(angleDegrees, displayQuat[1], displayQuat[3], 0.0f - displayQuat[2]);
            this.mCube.draw(gl);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // A zero height would divide by zero in the aspect ratio, so it is clamped to 1.
        if (height == 0) {
            height = 1;
        }
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        GLU.gluPerspective(gl, 45.0f, (float) width / height, 0.1f, 100.0f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    /**
     * Yaw-pitch-roll readings are ignored; only the quaternion drives the cube.
     */
    @Override
    public void onYPRReading(MotionSensor motionSensor, VTYPRReading reading) {
    }

    @Override
    public void onAHRSReading(MotionSensor motionSensor, VTQuatReading reading) {
        this.quaternion = vtQuatToArray(reading);
        // Normalizing keeps Q0 near the range acos accepts.
        this.quaternion = normalizeQuat(this.quaternion);
    }

    public float[] vtQuatToArray(VTQuatReading quaternion) {
        return new float[]{quaternion.getQ0(), quaternion.getQ1(), quaternion.getQ2(), quaternion.getQ3()};
    }

    public float[] normalizeQuat(float[] quaternion) {
        float[] normalizedQuat = new float[4];
        // Euclidean length of the four components. For example, (2,0,0,0) gives norm 2 and becomes
        // (1,0,0,0). An all-zero input gives norm 0 and NaN components.
        float norm = (float) StrictMath.pow((quaternion[0] * quaternion[0]) + (quaternion[1] * quaternion[1]) + (quaternion[2] * quaternion[2]) + (quaternion[3] * quaternion[3]), 0.5d);
        normalizedQuat[0] = quaternion[0] / norm;
        normalizedQuat[1] = quaternion[1] / norm;
        normalizedQuat[2] = quaternion[2] / norm;
        normalizedQuat[3] = quaternion[3] / norm;
        return normalizedQuat;
    }
}
