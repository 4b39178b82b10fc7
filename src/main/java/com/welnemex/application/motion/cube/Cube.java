package com.welnemex.application.motion.cube;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import com.welnemex.application.motion.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A cube with the blue_cube texture on each of its six faces, drawn with fixed-function GL10.
 */
public class Cube {
    /**
     * Half the edge length; at the renderer's distance of 12 the cube fills about two fifths of the
     * view height.
     */
    private static final float S = 2.0f;
    // Four corners per face, so each face gets its own texture coordinates.
    private static final float[] VERTICES = {
            -S, -S, S, S, -S, S, -S, S, S, S, S, S,        // front
            S, -S, -S, -S, -S, -S, S, S, -S, -S, S, -S,    // back
            -S, -S, -S, -S, -S, S, -S, S, -S, -S, S, S,    // left
            S, -S, S, S, -S, -S, S, S, S, S, S, -S,        // right
            -S, S, S, S, S, S, -S, S, -S, S, S, -S,        // top
            -S, -S, -S, S, -S, -S, -S, -S, S, S, -S, S,    // bottom
    };
    private static final byte[] INDICES = new byte[36];
    private final FloatBuffer vertexBuffer = floatBuffer(VERTICES);
    private final FloatBuffer textureBuffer;
    private final ByteBuffer indexBuffer;
    private final int[] textures = new int[1];

    static {
        // Each face's corners 0..3 (bottom-left, bottom-right, top-left, top-right) make two
        // counter-clockwise triangles.
        for (int face = 0; face < 6; face++) {
            int v = face * 4;
            byte[] tri = {(byte) v, (byte) (v + 1), (byte) (v + 2), (byte) (v + 2), (byte) (v + 1), (byte) (v + 3)};
            System.arraycopy(tri, 0, INDICES, face * 6, 6);
        }
    }

    public Cube() {
        float[] texture = new float[48];
        float[] corners = {0, 1, 1, 1, 0, 0, 1, 0};
        for (int face = 0; face < 6; face++) {
            System.arraycopy(corners, 0, texture, face * 8, 8);
        }
        textureBuffer = floatBuffer(texture);
        indexBuffer = ByteBuffer.allocateDirect(INDICES.length);
        indexBuffer.put(INDICES).position(0);
    }

    private static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    public void loadGLTexture(GL10 gl, Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Unscaled, so the texture keeps its power-of-two size on every screen density.
        options.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.blue_cube, options);
        gl.glGenTextures(1, textures, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        bitmap.recycle();
    }

    public void draw(GL10 gl) {
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glFrontFace(GL10.GL_CCW);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
        gl.glDrawElements(GL10.GL_TRIANGLES, INDICES.length, GL10.GL_UNSIGNED_BYTE, indexBuffer);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }
}
