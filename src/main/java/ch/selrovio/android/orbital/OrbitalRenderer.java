/*
 * Clears every frame to dark blue and keeps in static fields what the activity reports: the
 * player's name, the sign-in outcome, user info, the friend list and device versions, which the
 * tests read back. save writes the name through OrbitalBase.instance's preference calls.
 */
package ch.selrovio.android.orbital;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/*
 * OrbitalRenderer - A stand-in for the game's engine and drawing, which this project does not hold. It clears
 * each frame to one colour and keeps in static fields what the activity hands the game.
 */

public class OrbitalRenderer implements GLSurfaceView.Renderer{
	/**
	 * Static, so shared by every renderer and kept between tests in one JVM; the tests reset the
	 * fields they rely on.
	 */
	static String playerName;
	static boolean fbLoggedIn,fbDialogError;
	static String userInfo,friends;
	static String[] versions;

	public void onSurfaceCreated(GL10 gl,EGLConfig config){}
	public void onSurfaceChanged(GL10 gl,int w,int h){
		gl.glViewport(0,0,w,h);
	}
	public void onDrawFrame(GL10 gl){
		// RGBA 0, 0, 0.3, 1: an opaque dark blue.
		gl.glClearColor(0,0,0.3f,1);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
	}

	/**
	 * Stores the player's name in the activity's preferences.
	 */
	public static void save(){
		// OrbitalBase.instance must be set; begin, set and end bracket one preferences edit, and
		// the order matters.
		OrbitalBase.instance.beginEditPrefs();
		OrbitalBase.instance.setStringValue("playerName",playerName);
		OrbitalBase.instance.endEditPrefs();
	}
	public static void nameChanged(String name){
		playerName=name;
	}
	public static void fbLoginSuccess(boolean success,boolean dialogError){
		fbLoggedIn=success; fbDialogError=dialogError;
	}
	public static void gotUserInfo(String info){
		userInfo=info;
	}
	public static void gotFacebookFriends(String list){
		friends=list;
	}
	/**
	 * Array order: uuid, OS release, hardware, model, app version, as the versions test checks.
	 */
	public static void versions(String uuid,String version,String hardware,String model,String appVersion){
		versions=new String[]{uuid,version,hardware,model,appVersion};
	}
}
