/*
 * Fills OrbitalBase's resource fields (package, intro address, menu and game music) before handing
 * creation to it. It also gives every public field ending in _sound a SoundPool sample id, found
 * by reflection from the field's name.
 */
package ch.selrovio.android.orbital;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Field;

/*
 * Orbital - The launcher activity; gives OrbitalBase the intro video, the music and the sounds from res/raw
 */

public class Orbital extends OrbitalBase{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		packageName=getPackageName();
		videoURI="android.resource://"+packageName+"/"+R.raw.intro;
		rMenuSound=R.raw.menu;
		rGameSound=R.raw.game;
		// The fields above are set before this call; the tests find the intro playing from
		// videoURI as soon as creation ends.
		super.onCreate(savedInstanceState);
	}

	@Override
	public String getVideoURI(){ return videoURI; }

	/**
	 * Loads each *_sound field from the raw resource of its name less "_sound", in lower case.
	 */
	@Override
	public void loadSounds(){
		soundPool=new SoundPool(8,AudioManager.STREAM_MUSIC,0);
		// getFields lists only public fields, inherited ones included, so a *_sound field that is
		// not public gets no id.
		for(Field f:OrbitalBase.class.getFields()){
			String name=f.getName();
			if(name.endsWith("_sound")){
				// Example: scoreCounter_sound loses its six-character suffix, giving scoreCounter,
				// then scorecounter in lower case, the raw resource the tests expect.
				int res=getResources().getIdentifier(name.substring(0,name.length()-6).toLowerCase(),"raw",packageName);
				try{
					// The field receives SoundPool's sample id, not the resource id; playSound
					// later uses this value.
					f.setInt(this,soundPool.load(this,res,1));
				}catch(IllegalAccessException e){
					Log.e("Orbital","loadSounds",e);
				}
			}
		}
	}
}
