/*
 * Connects the engine to a GLSurfaceView. The renderer runs on the GL thread and calls JNILib.init
 * once a surface exists, resize on every size change and step on every frame. The caller passes
 * the ApplicationInfo, whose sourceDir names the apk.
 */
package com.alnetia.tf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// The engine's view: its GL thread hands surface changes and frames to the engine.
public class JNIView extends GLSurfaceView
{
	public JNIView(Context context, final ApplicationInfo appInfo)
	{
		super(context);

		setRenderer(new Renderer()
		{
			public void onSurfaceCreated(GL10 gl, EGLConfig config)
			{
				// The apk holds the engine's assets.
				JNILib.init(appInfo.sourceDir);
			}

			public void onSurfaceChanged(GL10 gl, int width, int height)
			{
				JNILib.resize(width, height);
			}

			public void onDrawFrame(GL10 gl)
			{
				JNILib.step();
			}
		});
	}
}
