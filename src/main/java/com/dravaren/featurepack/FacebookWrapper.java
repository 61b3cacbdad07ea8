/*
 * Connects native code to the Facebook SDK for login and feed posting. login and post return a new
 * Object token at once, and the outcome reaches native code later through the notify methods with
 * that token. One status callback, attached to whichever session createNewSession made active,
 * serves both a pending login (m_LoginToken) and a pending permission request
 * (m_PermissionListener with m_RequestedPermissions). post first asks for publish_actions through
 * askPermissions and, once granted, shows a feed dialog on the UI thread. The user id and name are
 * cached in shared preferences and refreshed by a "me" request after each login.
 */
package com.dravaren.featurepack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.facebook.android.FacebookError;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.util.Arrays;
import java.util.List;

public class FacebookWrapper { 

	// Nested classes
    
	interface PermissionListener {
		void onCancel();
		void onError(String description);
		void onGranted();
	}
	
	// Constants
	
	private static final String USER_DETAILS_KEY 	= "FACEBOOK_USER_DETAILS";
	private static final String USER_ID_KEY 		= "FACEBOOK_USER_ID";
	private static final String USER_NAME_KEY 		= "FACEBOOK_USER_NAME";
	
	// Members
	private Activity 	m_Activity 		= null;
	private String 		m_UserId 		= null;
	private String 		m_UserName 		= null;
	/**
	 * Non-null while a login is in flight, so repeated login calls return this same token; the
	 * invokeLogin methods set it to null before notifying native code.
	 */
	private Object 		m_LoginToken 	= null;
	
	/**
	 * Set together in askPermissions and cleared together, so a non-null listener means a
	 * permission request is in progress.
	 */
	private PermissionListener	m_PermissionListener 	= null;
	private String[]			m_RequestedPermissions 	= null; 
	
    /**
     * Shared by every session that createNewSession builds. The login branch runs first; the
     * permission branch runs after it in the same call unless the early return below fires.
     */
    Session.StatusCallback m_StatusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception error) {
        	
        	// While a login is pending, a transitional state returns here and so also skips the
        	// permission branch for this call.
        	if (m_LoginToken != null) {
	        	if (session.isOpened()) 
	        	{
	        		// Login is not reported yet: onLoginComplete first fetches the user details
	        		// and clears the token only when that request ends.
	        		onLoginComplete(m_LoginToken);
	        	} 
	        	else if (session.isClosed() || session.isOpened()) 
	        	{
	        		if (error != null) 
	        		{
	        			if (error instanceof FacebookOperationCanceledException) {
	        				invokeLoginCancel(m_LoginToken);
	        			}
						else {
							invokeLoginError(m_LoginToken, error.getMessage());
						}
        			}
	        		else {
	        			invokeLoginError(m_LoginToken, "Unknown error.");
	        		}
	        	}
	        	else {
	        		// Session is still in a transitional state; wait for the next callback.
	        		return;
	        	}
        	}
        	
        	// Both fields are copied and cleared before any listener method runs, so a listener
        	// that starts another askPermissions is not rejected as already in progress.
        	if (m_RequestedPermissions != null && m_PermissionListener != null) {
				PermissionListener listener 			= m_PermissionListener;
				String[] 		   requestedPermissions = m_RequestedPermissions;
				m_PermissionListener 	= null;
				m_RequestedPermissions 	= null; 
				
	        	if (session.isOpened()) 
	        	{
	        		// Granted only if every requested name is in the session's list; for example,
	        		// asking for publish_actions when the list holds only public_profile gives
	        		// onError.
	        		boolean receivedAllRequestedPermissions = true;
	        		
					List<String> currentPermissions = session.getPermissions();
					for(String requestedPermission : requestedPermissions) {
						if (currentPermissions.contains(requestedPermission) == false) {
							receivedAllRequestedPermissions = false;
							break;
						}
					}
					
					if (receivedAllRequestedPermissions) {
						listener.onGranted();
					} 
					else {
						listener.onError("One or more requester permissions were denied.");
					}
	        	} 
	        	else if (session.isClosed() || session.isOpened()) 
	        	{
	        		if (error != null) 
	        		{
	        			if (error instanceof FacebookOperationCanceledException) {
	        				listener.onCancel();
	        			}
						else {
							listener.onError(error.getMessage());
						}
        			}
	        		else {
	        			listener.onError("Unknown error.");
	        		}
	        	}
        	}
        }
    };
	
	private final String m_AppId;
	private final TokenCachingStrategy m_Strategy;
	
	// Construction
	public FacebookWrapper(Activity activity) {
		m_Activity = activity;
		loadUserDetails();
		
		// Both fields must be set before createNewSession, because the session builder reads them;
		// m_Activity must be set before loadUserDetails.
		m_AppId		= nativeGetAppId();
		m_Strategy 	= new SharedPreferencesTokenCachingStrategy(m_Activity);
		
		createNewSession();
	}
	
	// Interface
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(m_Activity, requestCode, resultCode, data);
		}
	}  
	
	/**
	 * Cached value from preferences or the last "me" request; null until a "me" request has
	 * returned a user.
	 */
	public String getUserId() {
		return m_UserId;
	}
	
	public String getUserName() {
		return m_UserName;
	}

	public boolean isLoggedIn() { 
        Session session = Session.getActiveSession();
        return session != null && session.isOpened(); 
    }
	
	/**
	 * Synchronized together with the token check, so a second call while a login is pending gets
	 * the pending token and starts nothing.
	 */
	public synchronized Object login(Activity activity) {
		
		final Object resultToken;
		
		if (m_LoginToken != null) { 
			resultToken = m_LoginToken; 
		}
		else {
			
			m_LoginToken = new Object();

			// The session work runs later on the UI thread; the token is returned to the caller
			// before it runs.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					try {
						Session session = Session.getActiveSession();
						
				        // A session that is not open is replaced by a new one with the same app id
				        // and token cache.
				        // An open session is not opened again: the login completes with it at once.
				        if (session.isOpened() == false) {
				        	session = createNewSession();
				        }
				        else {
				        	onLoginComplete(m_LoginToken);
				        	return;
				        }
				        
				        Session.OpenRequest openRequest = new Session.OpenRequest(m_Activity);
				        
				        // Permissions
				        List<String> permissions = Arrays.asList("public_profile"); 
				        // Login asks only for read access; publish_actions is requested later by
				        // post.
				        openRequest.setPermissions(permissions);
				        
				        // Callback
				        openRequest.setCallback(m_StatusCallback);
				        
				        // Login
			        	session.openForRead(openRequest);
					} 
					catch (FacebookError e) {
						invokeLoginError(m_LoginToken, e.getMessage());
					}
					catch (Exception e) {
						invokeLoginError(m_LoginToken, e.getMessage());
					}
				}
			});
    		
    		resultToken = m_LoginToken;
		}
		return resultToken;
	}
	
	public synchronized void logout() {
		final Session session = Session.getActiveSession();
        if (session.isOpened()) {
        	session.close();
        }
	}
	
	/**
	 * Returns null when there is no active session; otherwise the returned token is the one passed
	 * later to the notifyPost methods.
	 */
	public Object post(final Bundle params) {
				
		Session sessionTest = Session.getActiveSession();
		boolean invalidInputArgument = sessionTest == null;
		
		Object result = null;
		if (invalidInputArgument == false) {
			
			result = new Object();
			// For closure.
			final Object postToken 		= result; 
			final Session finalSession 	= sessionTest;
			
			askPermissions(new String[] { "publish_actions" }, new PermissionListener() {

				@Override
				public void onCancel() {
					invokePostCancel(postToken);
				}

				@Override
				public void onError(String description) {
					invokePostError(postToken, description);
				}

				@Override
				public void onGranted() {
                
					// onGranted runs from the status callback, and the dialog is built and shown
					// on the UI thread.
					m_Activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							doPost(finalSession, postToken, params);
						}
					});
				}  
			});
		}
		return result;
	}
	
	/**
	 * A result with a post_id counts as complete; no error and no post_id is reported as a cancel.
	 */
	private void doPost(final Session session, final Object postToken, final Bundle params) {
        WebDialog.FeedDialogBuilder builder = new WebDialog.FeedDialogBuilder(m_Activity, session, params);
        builder.setOnCompleteListener(new WebDialog.OnCompleteListener() { 

			@Override
			public void onComplete(Bundle values, FacebookException error) {
				if (error == null) {
					final String postId = values.getString("post_id");
					if (postId != null) {
						invokePostComplete(postToken, postId);
					} 
					else { 
						invokePostCancel(postToken);
					}
				} 
				else if (error instanceof FacebookOperationCanceledException) { 
					invokePostCancel(postToken);
				} 
				else { 
					invokePostError(postToken, error.getMessage());
				} 
			} 
        }).build().show();
	}
	
	// Implementation
	private synchronized void askPermissions(final String[] permissions, final PermissionListener listener) {
    	try { 	

    		if (m_PermissionListener != null) {
    			listener.onError("Permission query already in progress");
    		}
    		else {
	    		Session workingSession;
	    		Session session = Session.getActiveSession();
	            	
	            	workingSession = session;
	            	
	            	if (session.isOpened() == false) {
	            		workingSession = createNewSession();	
	            	}
	            	
	            	// Cloned so later changes to the caller's array cannot alter the check in the
	            	// status callback.
	            	m_RequestedPermissions 	= permissions.clone();
	            	m_PermissionListener 	= listener;
	            	
	            	Session.NewPermissionsRequest newPermissionsRequest;
	            	
	            	// Public publishing permissions.
	        		newPermissionsRequest = new Session.NewPermissionsRequest(m_Activity, permissions);
	        		newPermissionsRequest.setCallback(m_StatusCallback);
	        		workingSession.requestNewPublishPermissions(newPermissionsRequest);
    		}
    	} 
    	catch (FacebookError e) {
    		// Clearing both fields keeps a failed request from blocking later ones.
    		m_PermissionListener 	= null;
    		m_RequestedPermissions 	= null;
    		listener.onError(e.getMessage());
    	}
    	catch (Exception e) {
    		m_PermissionListener 	= null;
    		m_RequestedPermissions 	= null;
    		listener.onError(e.getMessage());
    	}
	}
	
	/**
	 * The shared callback is removed from the old session so it does not fire for two sessions;
	 * the new one uses the same app id and token caching strategy.
	 */
	private Session createNewSession() {
		
		Session currentSession = Session.getActiveSession();
		if (currentSession != null) {
			currentSession.removeCallback(m_StatusCallback);
		}

        Session newSession = new Session.Builder(m_Activity)
        	.setApplicationId(m_AppId)
        	.setTokenCachingStrategy(m_Strategy)
        	.build();
        
		newSession.addCallback(m_StatusCallback);
		Session.setActiveSession(newSession);
		
		return newSession;
	}
 
	/**
	 * Each invokeLogin method clears the token before notifying, so native code may start a new
	 * login from inside the notification.
	 */
	private void invokeLoginCancel(Object token) {
		m_LoginToken = null;
		notifyLoginCancel(token);
	}
	
	private synchronized void invokeLoginComplete(Object token) {
    	m_LoginToken = null;
		notifyLoginComplete(token);
	}
	
	private void invokeLoginError(Object token, String description) {
    	m_LoginToken = null;
		notifyLoginError(token, description);
	}
	
	/**
	 * Post tokens are not stored here, so the post variants only forward to native code.
	 */
	private void invokePostCancel(Object token) {
		notifyPostCancel(token);
	}	
	
	private void invokePostComplete(Object token, String postId) {
		notifyPostComplete(token, postId);
	} 
 
	private void invokePostError(Object token, String description) {
		notifyPostError(token, description);
	}

	private void loadUserDetails() { 
		
		// Both values are null until saveUserDetails has run once.
		SharedPreferences settings = m_Activity.getSharedPreferences(USER_DETAILS_KEY, Context.MODE_PRIVATE);
		
		m_UserId	= settings.getString(USER_ID_KEY, null);
		m_UserName	= settings.getString(USER_NAME_KEY, null);
	}
	
	/**
	 * If the "me" request returns no user, the cached details are reloaded; either way the login
	 * is reported complete. If building or starting the request throws, completion is still
	 * reported with the cached details.
	 */
	private void onLoginComplete(final Object token) {
		
		Session session = Session.getActiveSession();
		try {
			
			loadUserDetails();
			
			Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
				
				@Override
				public void onCompleted(GraphUser user, Response response) {
					 
					if (user != null) {
						m_UserId 	= user.getId();
						m_UserName 	= user.getName();
						saveUserDetails();
					}
					else {
						loadUserDetails();
					}
					invokeLoginComplete(token);
                } 
			});
		    
		    request.executeAsync();
		} 
		catch (Exception e) {
			e.printStackTrace();
			invokeLoginComplete(token);
		}
	}
	
	/**
	 * commit writes to storage synchronously before returning.
	 */
	private void saveUserDetails() {
		
		SharedPreferences settings = m_Activity.getSharedPreferences(USER_DETAILS_KEY, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    
	    editor.putString(USER_ID_KEY, m_UserId);
	    editor.putString(USER_NAME_KEY, m_UserName);
	    
	    editor.commit();
	}
	// Native callbacks
	native String 	nativeGetAppId();
	native void 	notifyLoginComplete(Object token);
	native void 	notifyLoginCancel(Object token);
	native void 	notifyLoginError(Object token, String description);
	
	native void 	notifyPostComplete(Object token, String postId);
	native void 	notifyPostCancel(Object token);
	native void 	notifyPostError(Object token, String description);
}
