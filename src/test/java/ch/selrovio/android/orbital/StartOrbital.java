/*
 * Asserts nothing: it fails only if the launch intent is missing, a cast does not hold or a step
 * throws, and its result is the two printed lines.
 */
package ch.selrovio.android.orbital;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/*
 * StartOrbital - Starts the game as Android does: the manifest's launcher activity through create, start and
 * resume, with the media host knowing every source. Prints the intro video, touches it and prints what took its place.
 */

@RunWith(RobolectricTestRunner.class)
public class StartOrbital{
	@Test
	public void start() throws Exception{
		Context context=RuntimeEnvironment.getApplication();
		// Resolves the activity marked MAIN and LAUNCHER in the manifest rather than naming
		// Orbital.
		Intent launch=context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ShadowMediaPlayer.setMediaInfoProvider(source->new ShadowMediaPlayer.MediaInfo(1000,0));
		// The component's class name is loaded and narrowed to Activity so that buildActivity
		// accepts it.
		Class<? extends Activity> launcher=Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// Unlike OrbitalTest's setup(), only create, start and resume run, with no postCreate or
		// visible step.
		Activity activity=Robolectric.buildActivity(launcher,launch).create().start().resume().get();

		// Same path to the video as in OrbitalTest: the first child of the content's root.
		ViewGroup screen=(ViewGroup)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
		VideoView video=(VideoView)screen.getChildAt(0);
		System.out.println("On screen: the intro video, playing "+shadowOf(video).getVideoURIString());
		OrbitalTest.touch(video);
		System.out.println("After a touch: "+screen.getChildAt(0).getClass().getSimpleName());
	}
}
