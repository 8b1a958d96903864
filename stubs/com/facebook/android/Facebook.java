package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/*
 * Stand-in for the Facebook Android SDK, whose sign-in needs Facebook's servers, which no machine here reaches.
 * It keeps the session, starts a plain sign-in Intent for a result (no such screen exists here) and sends its
 * requests over plain http.
 */

public class Facebook{
	public static final int AUTHORIZE_REQUEST=32665;

	public interface DialogListener{
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	private String accessToken=null;
	private long accessExpires=0;
	private DialogListener listener;

	/**
	 * The app id is ignored; the SDK's constructor throws IllegalArgumentException for a null id.
	 */
	public Facebook(String appId){
	}

	public String getAccessToken(){ return accessToken; }
	public void setAccessToken(String token){ accessToken=token; }
	public long getAccessExpires(){ return accessExpires; }
	public void setAccessExpires(long time){ accessExpires=time; }

	/**
	 * A token is set and its expiry (ms) is 0, for never, or still ahead.
	 */
	public boolean isSessionValid(){
		return accessToken!=null&&(accessExpires==0||System.currentTimeMillis()<accessExpires);
	}

	public void authorize(Activity activity,String[] permissions,DialogListener listener){
		this.listener=listener;
		activity.startActivityForResult(new Intent("com.facebook.android.AUTHORIZE").putExtra("scope",permissions),AUTHORIZE_REQUEST);
	}

	/**
	 * Hands the sign-in screen's result to the listener; expires_in counts seconds from now, and 0 never expires.
	 */
	public void authorizeCallback(int requestCode,int resultCode,Intent data){
		if(requestCode!=AUTHORIZE_REQUEST) return;
		if(resultCode==Activity.RESULT_OK&&data!=null&&data.hasExtra("access_token")){
			long expiresIn=data.getLongExtra("expires_in",0);
			accessToken=data.getStringExtra("access_token");
			accessExpires=expiresIn==0?0:System.currentTimeMillis()+expiresIn*1000;
			listener.onComplete(data.getExtras());
		}else if(data!=null&&data.hasExtra("error")){
			listener.onFacebookError(new FacebookError(data.getStringExtra("error")));
		}else if(resultCode==Activity.RESULT_CANCELED&&data==null){
			listener.onCancel();
		}else{
			listener.onError(new DialogError("sign-in ended with result "+resultCode));
		}
	}

	/**
	 * Only clears the session; the SDK also clears cookies and sends an auth.expireSession
	 * request.
	 */
	public String logout(Context context) throws MalformedURLException,IOException{
		accessToken=null;
		accessExpires=0;
		return "true";
	}

	public String request(String graphPath) throws MalformedURLException,IOException{
		return send(new URL("http://graph.facebook.com/"+graphPath+"?"+encode(new Bundle())),null);
	}

	/**
	 * No check for a method parameter; the SDK throws IllegalArgumentException without one.
	 */
	public String request(Bundle params) throws MalformedURLException,IOException{
		return send(new URL("http://api.facebook.com/restserver.php"),encode(params));
	}

	private String encode(Bundle params) throws IOException{
		if(accessToken!=null) params.putString("access_token",accessToken);
		params.putString("format","json");
		StringBuilder sb=new StringBuilder();
		for(String key:params.keySet()){
			if(sb.length()>0) sb.append('&');
			sb.append(key).append('=').append(URLEncoder.encode(params.getString(key),"UTF-8"));
		}
		return sb.toString();
	}

	/**
	 * GETs the address, or POSTs the form body when there is one, and returns the answer's body.
	 */
	private static String send(URL url,String form) throws IOException{
		HttpURLConnection connection=(HttpURLConnection)url.openConnection();
		try{
			if(form!=null){
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				connection.getOutputStream().write(form.getBytes("UTF-8"));
			}
			return new String(connection.getInputStream().readAllBytes(),"UTF-8");
		}finally{
			connection.disconnect();
		}
	}
}
