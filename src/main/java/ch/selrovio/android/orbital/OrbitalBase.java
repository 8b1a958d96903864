/*
 * Hosts the game as an Android activity that first plays an intro video in a centered
 * RelativeLayout, then swaps in a GLView for the game when the video ends or is touched. Other
 * code reaches the activity through the static instance to get music and effects, typed preference
 * reads and batched writes, HTTP GET and POST helpers, an on-screen name field, and Facebook
 * login, posting and queries. Results go back through OrbitalRenderer callbacks. View changes are
 * posted with runOnUiThread, while network and Facebook requests run on plain background threads.
 * Preference writes must go beginEditPrefs, then setters, then endEditPrefs.
 */
package ch.selrovio.android.orbital;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.codecarpet.fbconnect.FBLoginDialog;
import com.codecarpet.fbconnect.FBSession;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

/*
 * OrbitalBase - The main activity for the Orbital game; plays the intro video and then shows the game's GL view
 */

public class OrbitalBase extends Activity implements MediaPlayer.OnCompletionListener{
	/**
	 * Set by the constructor so inner classes, anonymous callbacks and other code can reach the
	 * live activity without holding a reference.
	 */
	public static OrbitalBase instance=null;
	/**
	 * Name of the private SharedPreferences file behind the get*Value and set*Value helpers.
	 * Facebook tokens live in the default preferences instead.
	 */
	public static final String PREFS_NAME = "OrbitalPrefsFile";
	
	/**
	 * Stays null until the intro video finishes. onPause and onResume only pause, resume and save
	 * once it exists.
	 */
	private GLView glView;
	private RelativeLayout rl;

	public OrbitalBase(){
		Log.i("Orbital","Orbital() started");
		// Publishes this object before onCreate runs, so the touch handler and the video
		// completion listener can use instance.
		instance=this;
		mediaPlayer=null;
		// Both volumes start at full (1), the menu track is chosen first, and the video counts as
		// playing until onCompletion clears the flag.
		effectVol_=1; menuVol_=1; isMenu_=true;
		video=null; videoPlays_=true;
		Log.i("Orbital","Orbital() done!!");
	}
	
	public String getVideoURI(){ return null; }
	
    /** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState) {
	    Log.i("Orbital","onCreate(1)");
    	super.onCreate(savedInstanceState);

    	rl=new RelativeLayout(this);
    	rl.setGravity(Gravity.CENTER);
    	
    	// Everything else is layered into this root: the video, then the GL view, then the
    	// optional name field.
    	setContentView(rl);

    	// AddVideoThread is only used as a Runnable here, so its run() executes on the UI thread
    	// and is never started as a separate thread.
    	runOnUiThread(new AddVideoThread());

	    loadSounds();

        Log.i("Orbital","onCreate(9)");
    }

    @Override protected void onPause() {
	    super.onPause();
	    // Before the game view exists, only the intro video is on screen, so there is no music
	    // state to remember and nothing to save.
	    if(glView!=null){
		    glView.onPause();
		    if(mediaPlayer!=null){
			    if(mediaPlayer.isPlaying()){
				    // Remembers that music was playing so onResume restarts it. A player that was
				    // already stopped stays silent after a resume.
				    resumeMediaplayer=true;
				    try{
				    	mediaPlayer.pause();
				    }catch(Exception e){}
			    }else{
				    resumeMediaplayer=false;
			    }
		    }
		    OrbitalRenderer.save();
	    }
    }
    @Override protected void onResume() {
	    super.onResume();
	    if(glView!=null){
		    glView.onResume();
		    // onStop releases the player and nulls it, so after a full stop this branch does
		    // nothing until the game calls playMenuSound again.
		    if(resumeMediaplayer&&mediaPlayer!=null){
			    mediaPlayer.start();
		    }
	    }
    }
    @Override protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
    }
    @Override protected void onDestroy(){
	    // Releases the effect pool. It is nulled so later playSound or stopSound calls fail fast
	    // instead of using a released pool.
	    if(soundPool!=null){
		    soundPool.release();
		    soundPool=null;
	    }
	    super.onDestroy();
    }
    
    /**
     * Passed to the Facebook constructor each time LoginFacebookThread runs.
     */
    public static final String APP_ID = "YOUR_FACEBOOK_APP_ID"; 

    
    MediaPlayer mediaPlayer=null;
    /**
     * Set by onPause and read by onResume. It is true only if music was playing at the moment of
     * the pause.
     */
    private boolean resumeMediaplayer=false;
    /**
     * Volumes in the 0–1 range that MediaPlayer and SoundPool expect. effectVol_ is read on every
     * playSound, and menuVol_ is applied to each new or current music player.
     */
    float effectVol_,menuVol_;
    boolean isMenu_;
    /**
     * Always builds a new player instead of reusing one, so a switch between menu and game music
     * releases the old track first. The new track loops at menuVol_ until stopMusic or the next
     * call.
     */
    private void startMusic(){
    	if(mediaPlayer!=null){
    		mediaPlayer.stop();
    		mediaPlayer.release();
    		mediaPlayer=null;
    	}
		if(isMenu_){
	        // rMenuSound and rGameSound are raw resource ids that must be set before music is
	        // first requested.
	        mediaPlayer=MediaPlayer.create(this,rMenuSound);
		}else{
	        mediaPlayer=MediaPlayer.create(this,rGameSound);
		}
		mediaPlayer.setVolume(menuVol_,menuVol_);
		mediaPlayer.setLooping(true);
		mediaPlayer.start();
    }
    private void stopMusic(){
   		if(mediaPlayer!=null){
   			mediaPlayer.stop();
   			mediaPlayer.release();
   			mediaPlayer=null;
   		}
    }
    
    
    @Override protected void onStart() {
        super.onStart();
    }
    @Override protected void onRestart() {
        super.onRestart();
    }
    @Override protected void onStop() {
    	// Music is released rather than paused when the activity stops, and game state is saved
    	// even if the intro video is still playing.
    	stopMusic();
        OrbitalRenderer.save();
        super.onStop();
    }
    
    public void loadSounds(){
    }
    
    public void playSound(int id,int loop){
    	// Records the stream id returned by SoundPool.play under the sound id, overwriting any
    	// earlier stream. Priority is 0 and rate is 1. loop follows SoundPool: 0 plays once and -1
    	// repeats until stopped.
    	streams.put(id, soundPool.play(id, effectVol_, effectVol_, 0, loop, 1));
    }
    /** The stream that playSound last started for each sound id. */
    private SparseIntArray streams=new SparseIntArray();
    public void stopSound(int id){
    	// Stops only the most recent stream of that sound. SparseIntArray.get returns 0 for an id
    	// that was never played.
    	soundPool.stop(streams.get(id));
    }
    public void setEffectVolume(float volume){
    	// Affects only sounds started afterwards. Streams that are already playing keep their
    	// volume.
    	effectVol_=volume;
    }
	public void playMenuSound(boolean isMenu){
		// Each call restarts the music from the beginning, even if the same track is already
		// playing.
		isMenu_=isMenu;
		startMusic();
	}
	public void menuSoundVolume(float volume){
		menuVol_=volume;
		// Applies the new level at once to the current track. Later tracks pick it up in
		// startMusic.
		if(mediaPlayer!=null){
			mediaPlayer.setVolume(menuVol_,menuVol_);
		}
	}
	
	/**
	 * Each getter opens the private file and returns def when the key is absent.
	 */
	public boolean getBooleanValue(String key,boolean def){
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(key,def);
	}

	public int getIntegerValue(String key,int def){
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getInt(key,def);
	}

	public float getFloatValue(String key,float def){
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getFloat(key,def);
	}
	public double getDoubleValue(String key,double def){
		// Doubles are stored as text. The default goes through the same path, for example def 1.5
		// becomes "1.5" and parses back to 1.5.
		return Double.parseDouble(getStringValue(key,""+def));
	}
	public String getStringValue(String key,String def){
		// Starts as "" so any failure while reading, which is logged, returns an empty string
		// instead of def.
		String val="";
		try{
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			val=settings.getString(key,def);
		}catch(Exception e){
			Log.e("Orbital","getStringValue",e);
		}
		return val;
	}
	
	/**
	 * Shared by all setters. It is created by beginEditPrefs and written out by endEditPrefs, so
	 * setters called outside that pair have no editor.
	 */
	private SharedPreferences.Editor editor;
	public void beginEditPrefs(){
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Each begin call replaces the editor, and unsaved puts on the previous one are dropped.
		editor=settings.edit();
	}
	public void setBooleanValue(String key,boolean value){
		editor.putBoolean(key,value);
	}
	public void setIntegerValue(String key,int value){
		editor.putInt(key,value);
	}
	public void setFloatValue(String key,float value){
		editor.putFloat(key,value);
	}
	public void setDoubleValue(String key,double value){
		// Stored as text so getDoubleValue can read it back. For example, 2.25 is saved as "2.25".
		setStringValue(key,""+value);
	}
	public void setStringValue(String key,String value){
		editor.putString(key,value);
	}
	public void endEditPrefs(){
		// commit writes synchronously on the calling thread and is the only place pending values
		// reach the file.
		editor.commit();
	}
    
	/**
	 * True from construction until onCompletion runs. It lets stopVideoPlayback act only once.
	 */
	private boolean videoPlays_;
    private class CustomVideoView extends VideoView{
    	
    	public CustomVideoView(Context context){
    		super(context);
    	}
    	
	    @Override
	    public boolean onTouchEvent(MotionEvent event) {
	    	// Any touch on the intro video skips it. Returning true consumes the event so nothing
	    	// underneath sees it.
	    	instance.stopVideoPlayback();
	        return true;
	    }
    }
    CustomVideoView video=null;
    private class AddVideoThread extends Thread{
    	public AddVideoThread(){
    		
    	}
    	public void run(){
    		if(video!=null){
    			// Clears the field before stopping the old view, so a rerun never leaves two
    			// videos in the layout.
    			VideoView tmpV=video;
    			video=null;
        	    tmpV.stopPlayback();
        	    rl.removeView(tmpV);
    		}
    		// Uses the application context and registers the activity as the completion listener,
    		// so a normal end of the video leads to the same onCompletion as a skip.
    		video = new CustomVideoView(getApplication());
    		video.setOnErrorListener(new MediaPlayer.OnErrorListener(){
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
    				Log.e("orbital","video OnError: what: "+what+" extra: "+extra);
					// Logs the error and reports it as unhandled by returning false.
					return false;
				}
    		});
    		Uri path = Uri.parse(getVideoURI());
    		video.setVideoURI(path);
    		video.setOnCompletionListener(instance);

    	    // Fills the root and is centered both ways, so the video scales inside the full screen
    	    // area.
    	    RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
    	    lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	    lp.addRule(RelativeLayout.CENTER_VERTICAL);
       	    rl.addView(video, lp);
    		video.start();
    	}
    }
    public void stopVideoPlayback(){
    	// The guard makes repeated touches harmless: onCompletion clears videoPlays_, so only the
    	// first skip removes the video and creates the game view.
    	if(videoPlays_){
    		video.stopPlayback();
        	onCompletion(null);
    	}
	}
    @Override
	public void onCompletion(MediaPlayer mp){
    	Log.i("Orbital", "onCompletion(1)");
    	
    	// Takes the video out before the GLView is added. From then on glView is non-null, which
    	// turns on the pause and resume handling.
    	rl.removeView(video);
    	
	    glView = new GLView(getApplication());
	    rl.addView(glView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	    videoPlays_=false;

        Log.i("Orbital","onCompletion(9)");
    }

    String getRequest(String urlStr){
    	URL url;
		HttpURLConnection urlConnection = null;
		String retStr="";
		try {
			url = new URL(urlStr);

			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
    		urlConnection.setDoOutput(false);
    		// Sets only a 10-second read timeout. Any failure is printed and leaves the result as
    		// "".
    		urlConnection.setReadTimeout(10000);
    		urlConnection.connect();
            BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = rd.readLine()) != null){
                // Every line, including the last, ends with '\n', so a one-line body such as "abc"
                // comes back as "abc\n".
                sb.append(line + '\n');
            }
    		retStr=sb.toString();
       	} catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
       		e.printStackTrace();
    	} finally {
    		if(urlConnection!=null)
    			urlConnection.disconnect();
    	}
		// Logs the whole response body, or "" when the request failed.
		Log.i("orbital","HTTP String: "+retStr);
    	return retStr;
    }
   	String getRequestURL(){
    	String encoded=getRequest("http://scores.example/gameserver/scoreurl_1.2.1.txt");
    	// An empty or failed fetch returns "" without decoding. Otherwise the body, trailing
    	// newline included, is passed to Encrypter.decodeBase64.
    	if(encoded.length()==0)return "";
    	else return base64decode(encoded);
    }
    String postRequestURL(String targetURL, String urlParameters){
    	  URL url;
    	  HttpURLConnection connection = null;  
    	  try {
    	    //Create connection
    	    url = new URL(targetURL);
    	    connection = (HttpURLConnection) url.openConnection();
    	    connection.setRequestMethod("POST");
    	    connection.setRequestProperty("Content-Type", 
    	        "application/x-www-form-urlencoded");

    	    connection.setUseCaches(false);
    	    connection.setDoInput(true);
    	    connection.setDoOutput(true);

    	    //Send request
    	    DataOutputStream wr = new DataOutputStream (
    	        connection.getOutputStream ());
    	    // DataOutputStream.writeBytes writes only the low byte of each char, so the parameters
    	    // must already be URL-encoded ASCII.
    	    wr.writeBytes (urlParameters);
    	    wr.flush ();
    	    wr.close ();

    	    //Get Response	
    	    InputStream is = connection.getInputStream();
    	    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
    	    StringBuffer response = new StringBuffer(); 
    	    String line;
    	    while((line = rd.readLine()) != null) {
    	      response.append(line);
    	      // Lines are rejoined with '\r', so a two-line reply "a","b" becomes "a\rb\r".
    	      response.append('\r');
    	    }
    	    rd.close();
    	    return response.toString();

    	  } catch (Exception e) {

    	    e.printStackTrace();
    	    // Any exception, including an HTTP error status that makes getInputStream throw,
    	    // yields "" after printing the trace.
    	    return "";

    	  } finally {

    	    if(connection != null) {
    	      connection.disconnect(); 
    	    }
    	  }
    	}
   	String encrypt(String input,boolean onlyEncrypt){
   		// The flag picks the direction: true runs Encrypter.encrypt and false runs
   		// Encrypter.decrypt.
   		if(onlyEncrypt) {
   			return Encrypter.encrypt(input);
   		}else{
   			return Encrypter.decrypt(input);
   		}
   	}
   	String base64decode(String input){
   		return Encrypter.decodeBase64(input);
   	}

    public void nameInput(int x, int y, int w, int h, String name, String nameHint){
	        	Log.i("Orbital", "nameInput( x=" + x+", y=" + y+", w=" + w+", h=" + h+", name="+name+", nameHint="+nameHint+")");
 
    	// Position and size are in pixels. The field is built on the UI thread by
    	// AddNameInputThread.
    	runOnUiThread(new AddNameInputThread(true,x,y,w,h,name,nameHint));
    }
    public void nameInputOff(){
    	// Posts the removal branch, whose zero sizes and empty strings are ignored.
    	runOnUiThread(new AddNameInputThread(false,0,0,0,0,"",""));
    }
    private FrameLayout nameLayout;
    private EditText nameView;
    /**
     * Only ever passed to runOnUiThread, so it runs as a Runnable on the UI thread. The add flag
     * chooses between showing and removing the field.
     */
    public class AddNameInputThread extends Thread{
    	private boolean add;
    	private int w;
    	private int h;
    	private int x;
    	private int y;
    	String name,nameHint;
    	public AddNameInputThread(boolean add,int x, int y, int w, int h, String name, String nameHint){
    		this.add=add;
    		this.w=w;
    		this.h=h;
    		this.x=x;
    		this.y=y;
    		this.name=name;
    		this.nameHint=nameHint;
    	}
    	public void run(){
    		if(add){
	            /* using pixels */
	            nameView = new EditText(instance);
	            nameView.setHeight(h);
	            nameView.setWidth(w);
		    	// setTextSize(float) takes scaled pixels. It is sized from the box height, for
		    	// example h=50 gives 20.
		    	nameView.setTextSize(h*0.4f);
	            nameView.setBackgroundColor(Color.TRANSPARENT);
	            nameView.setTextColor(Color.WHITE);
	            nameView.setSingleLine();
		    	nameView.setText(name);
		    	nameView.setHint(nameHint);
		    	nameView.setTextColor(0xffa1e557);
		    	
		        nameView.addTextChangedListener(new TextWatcher(){
					@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
					@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					@Override public void afterTextChanged(Editable s) {
						// Every edit forwards the full current text to the renderer, so the game
						// always holds the latest name without polling.
						OrbitalRenderer.nameChanged(nameView.getText().toString());
					}
		        });

				nameLayout=new FrameLayout(instance);
				// The top-left padding places the field at (x, y) inside a frame that sits in the
				// root layout above the game view.
				nameLayout.setPadding(x,y,0,0);

				rl.addView(nameLayout);
				nameLayout.addView(nameView);
				nameView.bringToFront();

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// Forces the soft keyboard open and focuses the field so typing can start at once.
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				nameView.requestFocus();
    		}else{
    			// Does nothing when no field is shown. It hides the keyboard before removing the
    			// views, while the window token is still valid.
    			if(nameLayout!=null){
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(nameView.getWindowToken(), 0);
					rl.removeView(nameLayout);
					nameLayout=null;
					nameView=null;
    			}
    		}
    	}
    }
    

    public FBLoginDialog login_;
    public FBSession session_;
	private Facebook facebook;
	public static int rFacebookIcon;
    
    public void fbLogout(){
    	// With a valid session, logout makes a network call, so it runs on a background thread.
    	// Otherwise only the stored token is cleared.
    	if(facebook!=null && facebook.isSessionValid()){
	    	Thread th=new Thread(){
	    		public void run(){
	    			try {
	    				facebook.logout(instance);
	    				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
	    				// Expiry -1 and a null token are the same defaults LoginFacebookThread
	    				// reads, so the next login starts without a saved session.
	    				prefs.edit().putLong("FB_ACCESS_EXPIRES", -1).commit();
	    				prefs.edit().putString("FB_ACCESS_TOKEN", null).commit();
	    				facebook=null;
	    			} catch (MalformedURLException e) {
	    				e.printStackTrace();
	    			} catch (IOException e) {
	    				e.printStackTrace();
	    			}
	    		}
	    	};
	    	th.start();
    	}else{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
			prefs.edit().putLong("FB_ACCESS_EXPIRES", -1).commit();
			prefs.edit().putString("FB_ACCESS_TOKEN", null).commit();
    	}
    }
    
    public void fbShowLoginDialog(){
	    	Log.i("Orbital","Orbital::fbShowLoginDialog()");
    	// Authorization starts UI, so the restore-or-login step runs on the UI thread.
    	runOnUiThread(new LoginFacebookThread());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("Orbital", "onActivityResult(): "+requestCode);
        // Hands the result of the authorization activity back to the SDK so the DialogListener in
        // doLogin gets its callback.
        facebook.authorizeCallback(requestCode, resultCode, data);
    }
    private class LoginFacebookThread extends Thread{
    	/**
    	 * Both stay null for a plain login. When set, they hold a pending post to send once login
    	 * succeeds.
    	 */
    	String attachement=null,link=null;

    	public LoginFacebookThread(){
    	}
    	public LoginFacebookThread(String att,String lnk){
    		attachement=att;link=lnk;
    	}
    	public void doLogin(){
        	// Requests the publish_stream permission. Exactly one listener callback reports the
        	// outcome to the renderer.
        	facebook.authorize(instance, new String[] {"publish_stream"}, new Facebook.DialogListener() {
                @Override
                public void onComplete(Bundle values) {
                	Log.i("Orbital", "DialogListener::onComplete()");
    				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
    				// Saves expiry and token in the default preferences so run() can restore the
    				// session next time without a dialog.
    				prefs.edit().putLong("FB_ACCESS_EXPIRES", facebook.getAccessExpires()).commit();
    				prefs.edit().putString("FB_ACCESS_TOKEN", facebook.getAccessToken()).commit();
    				if(attachement!=null){
    		    		// Posted on its own thread. retry=false stops a failing post from causing
    		    		// another login.
    		    		new PostFacebookThread(attachement,link,false).start();
    				}else{
    					OrbitalRenderer.fbLoginSuccess(true,false);
    				}
                }

                @Override
                public void onFacebookError(FacebookError error) {
                	Log.i("Orbital", "DialogListener::onFacebookError()");
					// The second flag of fbLoginSuccess is true only for a DialogError. Every
					// failure or cancel also clears the stored session.
					OrbitalRenderer.fbLoginSuccess(false,false);
                    fbLogout();
                }

                @Override
                public void onError(DialogError e) {
                	Log.i("Orbital", "DialogListener::onError()");
					OrbitalRenderer.fbLoginSuccess(false,true);
                    fbLogout();
                }

                @Override
                public void onCancel() {
					OrbitalRenderer.fbLoginSuccess(false,false);
                    fbLogout();
                }
        	});
    	}
    	public void run(){
        	// Builds a new Facebook object on every login request, replacing any earlier one.
        	facebook = new Facebook(APP_ID);


        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
        	// An expiry of -1 and a null token are the values written after a logout, so the
        	// session check below sends the user to doLogin.
        	long expires=prefs.getLong("FB_ACCESS_EXPIRES", -1);
        	String token=prefs.getString("FB_ACCESS_TOKEN", null);

        	facebook.setAccessExpires(expires);
        	facebook.setAccessToken(token);
        	
            if(!facebook.isSessionValid()){
                doLogin();
            }else{
            	OrbitalRenderer.fbLoginSuccess(true,false);
            }
            
    	}
    }
    private class PostFacebookThread extends Thread{
    	private String attachement;
    	private String actionLink;
    	/**
    	 * Defaults to true for posts started by shareFacebook. Posts sent after a re-login pass
    	 * false.
    	 */
    	private boolean retry=true;
    	public PostFacebookThread(String att,String link){
    		attachement=att;actionLink=link;
    	}
    	public PostFacebookThread(String att,String link,boolean ret){
    		attachement=att;actionLink=link;retry=ret;
    	}
    	public void run(){
	        Bundle b = new Bundle();
	        // Uses the REST method call form of Facebook.request, with the attachment and action
	        // links passed as given.
	        b.putString("method", "facebook.Stream.publish");
	        b.putString("attachment", attachement);
	        b.putString("action_links", actionLink);
	        
	        try {
	        	String response = facebook.request(b);
	        	Log.i("Orbital", response);
	        	// A reply containing both "error_code" and "error_msg" triggers one re-login on
	        	// the UI thread. That login posts again with retry off, so one share causes at
	        	// most one extra login.
	        	if(retry&&response.contains("error_code")&&response.contains("error_msg")){
	        		final LoginFacebookThread logIn=new LoginFacebookThread(attachement,actionLink);
	        		runOnUiThread(new Runnable(){ public void run(){ logIn.doLogin(); } });
	        	}
	        } catch (MalformedURLException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
    	}
    }
    
    public void shareFacebook(String attachement,String link){
        new PostFacebookThread(attachement,link).start();
    }
    public void getFacebookUserName(){
        Thread th=new Thread(){
    		public void run(){
    	        	try {
    	                // Runs off the UI thread because request blocks on the network. The raw
    	                // response text goes to the renderer unparsed.
    	                String resp = facebook.request("me");
    	            	Log.i("Orbital", resp);
    					OrbitalRenderer.gotUserInfo(resp);
    	            } catch (MalformedURLException e) {
    	                e.printStackTrace();
    	            } catch (IOException e) {
    	                e.printStackTrace();
    	            }
    		}
    	};
    	th.start();
    }
    public void getFacebookFriends(final String fbID){
        Thread th=new Thread(){
    		public void run(){
    	        Bundle parameters = new Bundle();
    	        parameters.putString("method", "facebook.fql.query");
    	        // The FQL query selects the uid and name of the current user's friends who use
    	        // this app. The raw reply is forwarded unparsed.
    	        String query="SELECT uid, name FROM user WHERE is_app_user = 1 AND uid IN (SELECT uid2 FROM friend WHERE uid1 = me())";
    	        parameters.putString("query", query);
    	        try {
    	        	String response = facebook.request(parameters);
    	        	Log.i("Orbital", response);
    					OrbitalRenderer.gotFacebookFriends(response);
    	        } catch (MalformedURLException e) {
    	            e.printStackTrace();
    	        } catch (IOException e) {
    	            e.printStackTrace();
    	        }
    		}
    	};
    	th.start();
    }
    
    public void getVersions(){
        TelephonyManager mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
        String uuid=mTelephonyMgr.getDeviceId();
        // The telephony device id gets the prefix "ANDROID_TS_". Without one, the Settings.Secure
        // ANDROID_ID is used with the prefix "ANDROID_ID_", so the two sources stay distinct.
        if(uuid==null) uuid="ANDROID_ID_" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); 
       	else{ uuid="ANDROID_TS_"+uuid; }
        String version=Build.VERSION.RELEASE;
        String model=Build.MODEL;
        // The hardware field is a fixed string, not read from the device.
        String hardware="ARM";
        
        // Kept as the reported version if the package lookup fails.
        String appVersion="n.n.n";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	        appVersion = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	
        
        OrbitalRenderer.versions(uuid,version,hardware,model,appVersion);    
    }
    
    public void openMarket(){
    	Intent intent = new Intent(Intent.ACTION_VIEW);
    	// Opens this app's listing through a market: URI. startActivity needs an app that handles
    	// that scheme.
    	intent.setData(Uri.parse("market://details?id=ch.selrovio.android.orbital"));
    	startActivity(intent);
    }
    
    /**
     * Used by playSound and stopSound and released in onDestroy. The int fields below hold sound
     * ids that are passed to playSound.
     */
    public SoundPool soundPool=null;
	public int scoreCounter_sound;
	public int explosion_sound;
	public int cannonshot_sound;
	public int deathline_sound;
	public int docking_sound;
	public int wall_bounce_sound;
	public int ball_bounce_sound;
	public int ball_bounce_implosion_sound; 
	public int ball_bounce_implosion1_sound; 
	public int ball_bounce_implosion2_sound; 
	public int shout_5cleared_wawawewa_sound;
	public int shout_wawawewa_sound;
	public int shout_thatwasclose_sound;
	public int shout_4inarow_incredible_sound;
	public int shout_orbital_sound;
	public int shout_gravitymode_sound;
	public int shout_puremode_sound;
	public int shout_buylater_sound;
	public int shout_liteover_sound;
	public int shout_buy_sound;
	public int shout_combo1_sound;
	public int shout_combo2_sound;
	public int shout_combo3_sound;
	public int shout_combo4_sound;
	public int shout_combo5_sound;
	public int shout_sniper_sound;
	public int shout_doublehit_sound;
	public int shout_triblehit_great_sound;
	public int shout_fullex_sound;
	public int shout_oops_sound;
	public int implosion_sound;
	public int implosion1_sound;
	public int implosion2_sound;
	public int menu_click_sound;
	public int shout_gameover_sound;
	/**
	 * Raw resource ids for the game and menu music tracks, read by startMusic.
	 */
	public int rGameSound; public int rMenuSound;
    public String packageName;
    public String videoURI;
}
