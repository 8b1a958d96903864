package ch.selrovio.android.orbital;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

/*
 * OrbitalTest - The activity's jobs, run through Orbital as Android starts it
 */

@RunWith(RobolectricTestRunner.class)
public class OrbitalTest{
	ActivityController<Orbital> controller;
	Orbital activity;
	ViewGroup screen;

	@Before
	public void start(){
		ShadowMediaPlayer.setMediaInfoProvider(source->new ShadowMediaPlayer.MediaInfo(1000,0));
		controller=Robolectric.buildActivity(Orbital.class).setup();
		activity=controller.get();
		screen=(ViewGroup)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	static void touch(View view){
		view.dispatchTouchEvent(MotionEvent.obtain(0,0,MotionEvent.ACTION_DOWN,1,1,0));
	}

	@Test
	public void startPlaysIntroAndLoadsSounds(){
		VideoView video=(VideoView)screen.getChildAt(0);
		assertEquals("android.resource://ch.selrovio.android.orbital/"+R.raw.intro,shadowOf(video).getVideoURIString());
		assertEquals(ShadowVideoView.START,shadowOf(video).getCurrentVideoState());
		assertSame(activity,shadowOf(video).getOnCompletionListener());
		activity.playSound(activity.scoreCounter_sound,0);
		assertTrue(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.scorecounter));
	}

	@Test
	public void touchPutsGLViewInVideosPlaceOnce(){
		View video=screen.getChildAt(0);
		touch(video);
		View glView=screen.getChildAt(0);
		assertTrue(glView instanceof GLView);
		touch(video);
		assertEquals(1,screen.getChildCount());
		assertSame(glView,screen.getChildAt(0));
	}
}
