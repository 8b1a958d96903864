/*
 * Starts a local HttpServer that takes every http request Orbital or the Facebook stub sends,
 * whatever host it names. The handler records each request in received and replies with answer.
 * Tests set answer before a call and read received after it. hold lets a test keep a reply back
 * while it acts, to show the work runs off the calling thread. Each test restores the system
 * properties and the renderer's sign-in flags, so no state leaks into the next one.
 */
package ch.selrovio.android.orbital;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/*
 * ServerTest - The score server, encryption and Facebook jobs, run through Orbital against a server on this
 * machine that the JVM's http proxy settings send every http address to
 */

@RunWith(RobolectricTestRunner.class)
public class ServerTest{
	Orbital activity;
	SharedPreferences prefs;
	HttpServer server;
	/**
	 * Copied when the test object is built, before start changes the proxy, so stop can put the
	 * JVM back.
	 */
	Properties saved=(Properties)System.getProperties().clone();
	/** Each request as "METHOD address content-type body", marked "held" when the test could not release it. */
	List<String> received=new CopyOnWriteArrayList<>();
	/**
	 * Body of every reply; an empty one sends no body at all.
	 */
	volatile String answer="";
	/**
	 * A count of 0 lets replies go at once; a test swaps in a latch of 1 to delay the reply until
	 * it counts down or 5 seconds pass.
	 */
	volatile CountDownLatch hold=new CountDownLatch(0);

	@Before
	public void start() throws Exception{
		// Port 0 takes any free port, and a backlog of 0 means the system default.
		server=HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);
		server.createContext("/",exchange->{
			boolean released;
			// If 5 seconds pass without a release, the request is still answered, but its entry is
			// marked held.
			try{ released=hold.await(5,TimeUnit.SECONDS); }catch(InterruptedException e){ throw new IOException(e); }
			received.add((released?"":"held ")+exchange.getRequestMethod()+" "+exchange.getRequestURI()+" "+exchange.getRequestHeaders().getFirst("Content-Type")+" "
				+URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(),"UTF-8"),"UTF-8"));
			byte[] body=answer.getBytes("UTF-8");
			// -1 tells HttpServer that no body follows; 0 would mean a chunked body of unknown
			// length.
			exchange.sendResponseHeaders(200,body.length==0?-1:body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Only the http.* properties are set, so only plain http requests come here.
		System.setProperty("http.proxyHost","127.0.0.1");
		System.setProperty("http.proxyPort",""+server.getAddress().getPort());
		// Shares OrbitalTest's launch, so the media host knows every source.
		activity=OrbitalTest.launch().get();
		prefs=PreferenceManager.getDefaultSharedPreferences(activity);
		// These fields are static and keep values set by earlier tests.
		OrbitalRenderer.fbLoggedIn=false;
		OrbitalRenderer.fbDialogError=false;
	}

	@After
	public void stop(){
		server.stop(0);
		// Puts back the whole property set, which drops the proxy.
		System.setProperties(saved);
	}

	static void await(BooleanSupplier done) throws InterruptedException{
		// Polls up to 100 times at 50 ms, about 5 seconds, and then returns without failing; the
		// assertion that follows reports a miss.
		for(int i=0;i<100&&!done.getAsBoolean();i++) Thread.sleep(50);
	}

	void storeSession(String token,long expires){
		// The keys the activity reads for a stored session; an expiry of 0 never ends under the
		// stub's isSessionValid.
		prefs.edit().putString("FB_ACCESS_TOKEN",token).putLong("FB_ACCESS_EXPIRES",expires).commit();
	}

	/** Asks for a login and answers the sign-in screen that it starts. */
	void signIn(int resultCode,Intent data){
		activity.fbShowLoginDialog();
		// Plays the sign-in screen's part: the result goes back to the activity as if the screen
		// had returned resultCode and data.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,resultCode,data);
	}

	@Test
	public void getRequestEndsEachLineAndGivesEmptyOnFailure(){
		// Every line gets a trailing \n, so "first\nsecond" comes back with one more.
		answer="first\nsecond";
		assertEquals("first\nsecond\n",activity.getRequest("http://scores.example/top"));
		// With the server gone, the connection fails and the failure gives "".
		server.stop(0);
		assertEquals("",activity.getRequest("http://scores.example/top"));
	}

	@Test
	public void getRequestURLDecodesTheServersAddress(){
		// The server answers the Base64 form of the address with a line end; only the decoded
		// address comes back.
		answer=Base64.getEncoder().encodeToString("http://scores.example/submit".getBytes())+"\n";
		assertEquals("http://scores.example/submit",activity.getRequestURL());
		// The file asked for carries the app version 1.2.1 in its name.
		assertTrue(received.get(0).startsWith("GET http://scores.example/gameserver/scoreurl_1.2.1.txt "));
		// An empty answer gives "".
		answer="";
		assertEquals("",activity.getRequestURL());
	}

	@Test
	public void postRequestURLSendsFormAndJoinsLinesWithReturn(){
		// Lines are joined with \r here, and the last one gains one too: "ok\nrank 3" becomes
		// "ok\rrank 3\r".
		answer="ok\nrank 3";
		assertEquals("ok\rrank 3\r",activity.postRequestURL("http://scores.example/submit","name=Ada&score=42"));
		// The form string travels as the body, with the form content type.
		assertEquals("POST http://scores.example/submit application/x-www-form-urlencoded name=Ada&score=42",received.get(0));
	}

	@Test
	public void encryptRoundTripsAndBadTextGivesEmpty(){
		// The flag picks the direction: true encrypts, false decrypts.
		String secret=activity.encrypt("Ada;4200",true);
		assertNotEquals("Ada;4200",secret);
		assertEquals("Ada;4200",activity.encrypt(secret,false));
		// Text that is not an encrypted Base64 string fails inside Encrypter and gives "".
		assertEquals("",activity.encrypt("not encrypted",false));
	}

	@Test
	public void storedValidSessionLogsInWithoutSignIn(){
		// An expiry of 0 never ends, so the session is valid and no sign-in screen starts.
		storeSession("token",0);
		activity.fbShowLoginDialog();
		assertTrue(OrbitalRenderer.fbLoggedIn);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void signInStoresSessionAndReportsSuccess(){
		// expires_in of 3600 s becomes now plus 3,600,000 ms in the stub, so the stored expiry
		// lies ahead.
		signIn(Activity.RESULT_OK,new Intent().putExtra("access_token","token").putExtra("expires_in",3600L));
		assertTrue(OrbitalRenderer.fbLoggedIn);
		assertEquals("token",prefs.getString("FB_ACCESS_TOKEN",null));
		assertTrue(prefs.getLong("FB_ACCESS_EXPIRES",-1)>System.currentTimeMillis());
	}

	@Test
	public void failedSignInReportsAndClearsStoredSession(){
		// Null data on cancel reaches onCancel, an error extra reaches onFacebookError, and OK
		// without a token reaches onError, the only case flagged as a dialog error.
		Intent[] results={null,new Intent().putExtra("error","denied"),new Intent()};
		for(Intent data:results){
			// An expiry of 1 ms after the epoch is long past, so the stored session is invalid and
			// the sign-in screen starts.
			storeSession("old",1);
			OrbitalRenderer.fbDialogError=false;
			signIn(data==null?Activity.RESULT_CANCELED:Activity.RESULT_OK,data);
			assertFalse(OrbitalRenderer.fbLoggedIn);
			assertEquals(data==results[2],OrbitalRenderer.fbDialogError);
			assertNull(prefs.getString("FB_ACCESS_TOKEN",null));
		}
	}

	@Test
	public void logoutClearsStoredSession() throws Exception{
		// After a login, the clearing is only waited for; without one, as below, the token is
		// already gone when fbLogout returns.
		storeSession("token",0);
		activity.fbShowLoginDialog();
		activity.fbLogout();
		await(()->prefs.getString("FB_ACCESS_TOKEN",null)==null);
		// Logout stores an expiry of -1 rather than removing the key.
		assertEquals(-1,prefs.getLong("FB_ACCESS_EXPIRES",0));
		storeSession("token",0);
		activity.fbLogout();
		assertNull(prefs.getString("FB_ACCESS_TOKEN",null));
	}

	@Test
	public void sharePostsAndOnErrorSignsInAndPostsOnceMoreOffTheMainThread() throws Exception{
		storeSession("token",0);
		activity.fbShowLoginDialog();
		// An error answer makes the activity start the sign-in screen and post again.
		answer="{\"error_code\":190,\"error_msg\":\"expired\"}";
		// The reply is held while shareFacebook returns, so the post cannot be running on the
		// caller's thread.
		hold=new CountDownLatch(1);
		activity.shareFacebook("{\"name\":\"Orbital\"}","[{\"text\":\"Play\"}]");
		hold.countDown();
		// Idles the main looper on each poll so the sign-in, started from the main thread, can
		// appear.
		await(()->{ shadowOf(Looper.getMainLooper()).idle(); return shadowOf(activity).peekNextStartedActivityForResult()!=null; });
		assertTrue(received.get(0).startsWith("POST http://api.facebook.com/restserver.php application/x-www-form-urlencoded "));
		assertTrue(received.get(0).contains("method=facebook.Stream.publish"));
		assertTrue(received.get(0).contains("attachment={\"name\":\"Orbital\"}"));
		assertTrue(received.get(0).contains("action_links=[{\"text\":\"Play\"}]"));
		// Held again: receiveResult returns while the second post still waits, so that post runs
		// off the main thread.
		hold=new CountDownLatch(1);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
			Activity.RESULT_OK,new Intent().putExtra("access_token","new"));
		hold.countDown();
		await(()->received.size()==2);
		assertTrue(received.get(1).startsWith("POST "));
		// The second post carries the new token, not the stored one.
		assertTrue(received.get(1).contains("access_token=new"));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void userNameAndFriendsReachTheRenderer() throws Exception{
		storeSession("token",0);
		activity.fbShowLoginDialog();
		answer="{\"name\":\"Ada\"}";
		// Cleared first, so the poll waits for this call's answer and not an earlier test's value.
		OrbitalRenderer.userInfo=null;
		activity.getFacebookUserName();
		await(()->OrbitalRenderer.userInfo!=null);
		assertEquals(answer,OrbitalRenderer.userInfo);
		// The graph path me, with the token and format=json in the query.
		assertTrue(received.get(0).startsWith("GET http://graph.facebook.com/me?"));
		answer="[{\"uid\":7,\"name\":\"Bob\"}]";
		OrbitalRenderer.friends=null;
		activity.getFacebookFriends("7");
		await(()->OrbitalRenderer.friends!=null);
		assertEquals(answer,OrbitalRenderer.friends);
		assertTrue(received.get(1).contains("method=facebook.fql.query"));
		assertTrue(received.get(1).contains("query=SELECT uid, name FROM user WHERE is_app_user = 1"));
	}
}
