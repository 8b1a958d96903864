/*
 * Fixes the view's renderer at construction: GLSurfaceView allows setRenderer only once and starts
 * its GL thread there.
 */
package ch.selrovio.android.orbital;

import android.content.Context;
import android.opengl.GLSurfaceView;

/*
 * GLView - The game's GL view, drawn by OrbitalRenderer
 */

public class GLView extends GLSurfaceView{
	public GLView(Context context){
		super(context);
		setRenderer(new OrbitalRenderer());
	}
}
