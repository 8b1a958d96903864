/*
 * Runs Orbital under Robolectric and checks its activity jobs through shadows: intro video and
 * sounds at start, the swap to GLView on touch, music across pause, resume and stop, sound
 * effects, preferences, the name field, device versions and the market link. Each test gets a
 * fresh activity from start. launch is shared with ServerTest so that both see media that plays.
 */
package ch.selrovio.android.orbital;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowVideoView;

/*
 * OrbitalTest - The activity's jobs, run through Orbital as Android starts it
 */

@RunWith(RobolectricTestRunner.class)
public class OrbitalTest{
	ActivityController<Orbital> controller;
	Orbital activity;
	/**
	 * The layout root inside android.R.id.content; the video is its first child, and a name
	 * field's frame is appended as its last.
	 */
	ViewGroup screen;

	/** Starts Orbital as Android does, with the media host knowing every source. */
	static ActivityController<Orbital> launch(){
		// Without media info for a source, ShadowMediaPlayer refuses it; MediaInfo(1000,0) gives
		// every source 1000 ms of length and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source->new ShadowMediaPlayer.MediaInfo(1000,0));
		// setup() runs create, start, postCreate, resume and visible, so the activity is in the
		// state a user sees.
		return Robolectric.buildActivity(Orbital.class).setup();
	}

	@Before
	public void start(){
		controller=launch();
		activity=controller.get();
		screen=(ViewGroup)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	static void touch(View view){
		// Only a down event at (1,1) with time 0 and no meta state; no up follows.
		view.dispatchTouchEvent(MotionEvent.obtain(0,0,MotionEvent.ACTION_DOWN,1,1,0));
	}

	@Test
	public void startPlaysIntroAndLoadsSounds(){
		VideoView video=(VideoView)screen.getChildAt(0);
		// The address is built from the package name and the raw id of intro in Orbital.onCreate.
		assertEquals("android.resource://ch.selrovio.android.orbital/"+R.raw.intro,shadowOf(video).getVideoURIString());
		assertEquals(ShadowVideoView.START,shadowOf(video).getCurrentVideoState());
		// The activity itself is the listener for the video's end.
		assertSame(activity,shadowOf(video).getOnCompletionListener());
		// playSound takes the sample id set by reflection; the shadow maps it back to
		// R.raw.scorecounter, which checks the name-to-resource rule.
		activity.playSound(activity.scoreCounter_sound,0);
		assertTrue(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.scorecounter));
	}

	@Test
	public void touchPutsGLViewInVideosPlaceOnce(){
		View video=screen.getChildAt(0);
		// The first touch replaces the video with the GLView at index 0.
		touch(video);
		View glView=screen.getChildAt(0);
		assertTrue(glView instanceof GLView);
		// This touch goes to the detached video; the screen must still hold only the same GLView,
		// so the swap happens once.
		touch(video);
		assertEquals(1,screen.getChildCount());
		assertSame(glView,screen.getChildAt(0));
	}

	EditText typeName(String name){
		// Shows the field with no starting text; its frame is taken as the screen's last child.
		activity.nameInput(10,20,200,50,"","your name");
		EditText field=(EditText)((FrameLayout)screen.getChildAt(screen.getChildCount()-1)).getChildAt(0);
		// Setting the text reaches OrbitalRenderer.playerName through the field's listener, as
		// nameFieldShowsTakesEditsAndGoes checks.
		field.setText(name);
		return field;
	}

	@Test
	public void pauseKeepsNameAndResumePlaysMusicAgain(){
		// Leaves the intro first: pauseDuringIntroSavesNothing shows that pause saves the name
		// only once the game view is up.
		touch(screen.getChildAt(0));
		activity.playMenuSound(true);
		MediaPlayer player=activity.mediaPlayer;
		typeName("Ada");
		// The captured player must be the one paused and then restarted; resume does not replace
		// it.
		controller.pause();
		assertFalse(player.isPlaying());
		assertEquals("Ada",activity.getStringValue("playerName",null));
		controller.resume();
		assertTrue(player.isPlaying());
	}

	@Test
	public void pauseDuringIntroSavesNothing(){
		typeName("Ada");
		controller.pause();
		// Still in the intro, so the typed name never reaches the preferences.
		assertNull(activity.getStringValue("playerName",null));
	}

	@Test
	public void stopReleasesMusicAndSavesAndDestroyReleasesSounds(){
		activity.playMenuSound(true);
		MediaPlayer player=activity.mediaPlayer;
		typeName("Ada");
		// stop releases the music player to END and drops the field; the name is saved here even
		// though the intro was never left, unlike with pause alone.
		controller.pause().stop();
		assertNull(activity.mediaPlayer);
		assertEquals(ShadowMediaPlayer.State.END,shadowOf(player).getState());
		assertEquals("Ada",activity.getStringValue("playerName",null));
		// The sounds outlive stop and are released only at destroy.
		controller.destroy();
		assertNull(activity.soundPool);
	}

	@Test
	public void musicLoopsAtMenuVolume(){
		// A volume set before any music exists still applies to the next player.
		activity.menuSoundVolume(0.5f);
		activity.playMenuSound(true);
		MediaPlayer menu=activity.mediaPlayer;
		// Switching tracks releases the menu player and starts a new one that loops at the stored
		// volume.
		activity.playMenuSound(false);
		MediaPlayer game=activity.mediaPlayer;
		assertEquals(ShadowMediaPlayer.State.END,shadowOf(menu).getState());
		assertEquals(R.raw.menu,shadowOf(menu).getSourceResId());
		assertEquals(R.raw.game,shadowOf(game).getSourceResId());
		assertTrue(game.isLooping()&&game.isPlaying());
		assertEquals(0.5f,shadowOf(game).getLeftVolume(),0);
		// A later change reaches the player already playing.
		activity.menuSoundVolume(0.2f);
		assertEquals(0.2f,shadowOf(game).getRightVolume(),0);
	}

	/** Gives each sound its own stream id and records the streams stopped. */
	@Implements(SoundPool.class)
	public static class StreamSoundPool extends ShadowSoundPool{
		/**
		 * Stream ids, in the order stop received them.
		 */
		List<Integer> stopped=new ArrayList<>();
		@Override
		protected int _play(int soundID,float left,float right,int priority,int loop,float rate){
			// Records the playback in the base shadow, then returns 100 plus the sample id, so
			// stream and sample ids differ and a stop by sample id would show.
			super._play(soundID,left,right,priority,loop,rate);
			return 100+soundID;
		}
		@Implementation
		protected void stop(int streamID){
			stopped.add(streamID);
		}
	}

	@Test
	@Config(shadows=StreamSoundPool.class)
	public void effectsPlayAtEffectVolumeAndStopTheirStream(){
		activity.setEffectVolume(0.3f);
		// Loop -1 repeats forever in SoundPool and must reach the pool unchanged.
		activity.playSound(activity.docking_sound,-1);
		activity.playSound(activity.explosion_sound,0);
		ShadowSoundPool.Playback docking=shadowOf(activity.soundPool).getResourcePlaybacks(R.raw.docking).get(0);
		assertEquals(0.3f,docking.leftVolume,0);
		assertEquals(-1,docking.loop);
		// stopSound must stop the stream that play returned (100 plus the docking id), not the
		// sample id.
		activity.stopSound(activity.docking_sound);
		assertEquals(List.of(100+activity.docking_sound),((StreamSoundPool)Shadow.extract(activity.soundPool)).stopped);
	}

	@Test
	public void settingsReadBack(){
		// All setters sit between beginEditPrefs and endEditPrefs; the values are read back only
		// after the end.
		activity.beginEditPrefs();
		activity.setBooleanValue("b",true);
		activity.setIntegerValue("i",7);
		activity.setFloatValue("f",1.5f);
		activity.setDoubleValue("d",2.25);
		activity.setStringValue("s","text");
		activity.endEditPrefs();
		assertTrue(activity.getBooleanValue("b",false));
		assertEquals(7,activity.getIntegerValue("i",0));
		assertEquals(1.5f,activity.getFloatValue("f",0),0);
		// 2.25 and 1.5 are exact in binary, so a tolerance of 0 holds.
		assertEquals(2.25,activity.getDoubleValue("d",0),0);
		assertEquals("text",activity.getStringValue("s",null));
	}

	@Test
	public void missingKeysGiveDefaultsAndOtherTypesGiveEmptyString(){
		activity.beginEditPrefs();
		activity.setIntegerValue("i",7);
		activity.endEditPrefs();
		assertTrue(activity.getBooleanValue("none",true));
		assertEquals(3,activity.getIntegerValue("none",3));
		assertEquals(0.5f,activity.getFloatValue("none",0.5f),0);
		assertEquals(4.5,activity.getDoubleValue("none",4.5),0);
		assertEquals("def",activity.getStringValue("none","def"));
		// Key i holds an int, so reading it as a string gives "" rather than the default def.
		assertEquals("",activity.getStringValue("i","def"));
	}

	@Test
	public void nameFieldShowsTakesEditsAndGoes(){
		int before=screen.getChildCount();
		activity.nameInput(10,20,200,50,"Ada","your name");
		FrameLayout frame=(FrameLayout)screen.getChildAt(before);
		EditText field=(EditText)frame.getChildAt(0);
		// The field's position comes out as its frame's left and top padding, 10 and 20.
		assertEquals(10,frame.getPaddingLeft());
		assertEquals(20,frame.getPaddingTop());
		assertEquals("Ada",field.getText().toString());
		assertEquals("your name",field.getHint().toString());
		field.setText("Bob");
		assertEquals("Bob",OrbitalRenderer.playerName);
		activity.nameInputOff();
		assertEquals(before,screen.getChildCount());
		// A second nameInputOff with no field showing removes nothing and does not throw.
		activity.nameInputOff();
		assertEquals(before,screen.getChildCount());
	}

	@Test
	public void versionsReachRendererWithTheIdsPrefix(){
		// With no telephony device id, the first entry is ANDROID_ID_ followed by this secure
		// setting.
		Settings.Secure.putString(activity.getContentResolver(),Settings.Secure.ANDROID_ID,"a1b2");
		activity.getVersions();
		// Hardware is always reported as ARM here, and the app version is 1.2.1.
		assertArrayEquals(new String[]{"ANDROID_ID_a1b2",Build.VERSION.RELEASE,"ARM",Build.MODEL,"1.2.1"},OrbitalRenderer.versions);
		// Once the telephony manager has a device id, it wins over the setting, giving
		// ANDROID_TS_3579.
		shadowOf((TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("3579");
		activity.getVersions();
		assertEquals("ANDROID_TS_3579",OrbitalRenderer.versions[0]);
	}

	@Test
	public void marketOpensTheGamesPage(){
		activity.openMarket();
		Intent intent=shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW,intent.getAction());
		// The store's details page, keyed by the package name.
		assertEquals("market://details?id=ch.selrovio.android.orbital",intent.getDataString());
	}
}
