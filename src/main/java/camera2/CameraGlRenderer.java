package camera2;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Plain stand-in for the GL preview renderer: it creates the external texture that the camera
 * draws into, hands its SurfaceTexture to the camera as message 0 and latches each new frame;
 * it draws nothing itself (frames reach the client through the ImageReader).
 */
public class CameraGlRenderer implements GLSurfaceView.Renderer {
    private final CameraSurfaceTextureAbstract.CameraHandler cameraHandler;
    private SurfaceTexture surfaceTexture;
    private int viewWidth, viewHeight;

    public CameraGlRenderer(CameraSurfaceTextureAbstract.CameraHandler cameraHandler, Context context) {
        this.cameraHandler = cameraHandler;
    }

    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        if (surfaceTexture != null) {
            surfaceTexture.setDefaultBufferSize(width, height);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        surfaceTexture = new SurfaceTexture(textures[0]);
        if (viewWidth > 0) {
            surfaceTexture.setDefaultBufferSize(viewWidth, viewHeight);
        }
        cameraHandler.sendMessage(cameraHandler.obtainMessage(0, surfaceTexture));
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        surfaceTexture.updateTexImage();
    }
}
