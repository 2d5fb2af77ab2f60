/*
 * Bound service that manages the app user through the REST client: it signs up a guest, loads a
 * user by ID, and updates a user's whole record or just name and email. The current user ID lives
 * in UserContract, and both sign-up and load write it there and hand it to StreamingApiFactory.
 * Each operation runs in its own AsyncTask. Its background step records any failure in mError, and
 * onPostExecute then reports either onFailure or onSuccess to the caller's callback on the main
 * thread.
 */
package com.melverex.service;

import static com.melverex.util.LogUtils.LOGE;
import static com.melverex.util.LogUtils.makeLogTag;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.melverex.StreamingApiFactory;
import com.melverex.domain.UTuneMeProfile;
import com.melverex.domain.User;
import com.melverex.provider.UserContract;
import com.melverex.rest.RestFactory;

import java.io.IOException;
import java.util.Map;

public class UserService extends Service implements IUserService {
	
	private static final String TAG = makeLogTag(UserService.class);

	
	final IBinder mBinder = new Binder();
	
	public class Binder extends android.os.Binder {
		/**
		 * Lets an in-process client that bound the service call its methods directly.
		 */
		public UserService getService() {
			return UserService.this;
		}
	}
	
	@Override
	public void onCreate() {
	}

	@Override
	public boolean hasUserId() {
		return UserContract.Users.getUid(getContentResolver()) != null;
	}

	@Override
	public String getUserId_2() {
		return UserContract.Users.getUid(getContentResolver());
	}

	@Override
	public void signUp(final Callback<User> cb) {
	    String userId = getUserId_2();
	    if ((userId != null) && ( ! userId.isEmpty()))
	    	load(userId, cb);
	    else
	    {    	
		    SignUpTask task = new SignUpTask(cb);
		    UTuneMeProfile uTuneMeProfile = new UTuneMeProfile();
		    uTuneMeProfile.setName("Guest");
		    task.execute(uTuneMeProfile);
	    }
	}

	@Override
	public void update(User user, final Callback<User> cb) {
		UpdateTask task = new UpdateTask(cb);
		task.execute(user);
	}
	
	@Override
	public void update(Map<String, String> values, final Callback<User> cb) {
		UpdateValuesTask task = new UpdateValuesTask(cb);
		task.execute(values);
	}

	@Override
	public void updateCurrentLocation(double latitude, double longitude) {
		// TODO: implement
	}

	@Override
	public void load(String id, final Callback<User> cb) {
		LoadTask loader = new LoadTask(cb);
		loader.execute(id == null && hasUserId() ? getUserId_2() : id);
	}

	@Override
	public IBinder onBind(Intent intent) {		
		return mBinder;
	}

	/**
	 * mError is written in doInBackground and read in onPostExecute, which AsyncTask runs
	 * afterwards on the main thread; a non-null mError wins even when a result object was
	 * returned.
	 */
	private abstract class TaskWithCallback<X, Y, Z> extends AsyncTask<X, Y, Z> {
		IUserService.Callback<Z> mCallback;
		Throwable mError;
		public TaskWithCallback(IUserService.Callback<Z> cb) {
			mCallback = cb;
		}
		@Override
	    protected void onPostExecute(Z result) {
	        if (mError != null)
	        	mCallback.onFailure(mError);
	       	else 
	        	mCallback.onSuccess(result);
	    }
	}

	private class SignUpTask extends TaskWithCallback<UTuneMeProfile, Void, User> {
		public SignUpTask(IUserService.Callback<User> cb) {
			super(cb);
		}

		@Override
	    protected User doInBackground(UTuneMeProfile... utuneProfile) {
			User result = new User();
	        try {
	            result.setUTuneMeProfile(utuneProfile[0]);                
	            result = RestFactory.getClientInstance().addUser(result);
	            UserContract.Users.setUid(getContentResolver(), result.getId());  
	            StreamingApiFactory.getInstance().setUser(result.getId());
	        } catch (Exception e) {
	            LOGE(TAG, "Failed to sign up: " + e);
	            mError = e;
	        }
	        return result;
	    }
	}

	private class LoadTask extends TaskWithCallback<String, Void, User> {
		public LoadTask(IUserService.Callback<User> cb) {
			super(cb);
		}

		@Override
	    protected User doInBackground(String... uid) {
	        User result = null;
	        try {
	            String uid_ = uid[0];
	            result = RestFactory.getClientInstance().getUser(uid_);
	            UserContract.Users.setUid(getContentResolver(), uid_);
	            StreamingApiFactory.getInstance().setUser(uid_);
	        } catch (Exception e) {
	            LOGE(TAG, "Failed to load user: " + e);
	            mError = e;
	        } 
	        return result;
	    }
	}

	private class UpdateTask extends TaskWithCallback<User, Void, User> {
		public UpdateTask(IUserService.Callback<User> cb) {
			super(cb);
		}

		@Override
	    protected User doInBackground(User... user) {
	        User result = user[0];
	        try {
	            RestFactory.getClientInstance().updateUser(result);
	        } catch (IOException e) {
	            LOGE(TAG, "Failed to update user: " + e); 
	            mError = e;
            }
	        return result;
	    }
	}
	
	private class UpdateValuesTask extends TaskWithCallback<Map<String,String> , Void, User> {
		public UpdateValuesTask(IUserService.Callback<User> cb) {
			super(cb);
		}

		@Override
	    protected User doInBackground(Map<String,String> ... values) {
	        User result = null;
	        Map<String,String> newValues = values[0];
	        try {
	            result = RestFactory.getClientInstance().getUser(getUserId_2());
	            
	            for (final String key : newValues.keySet()) {
	                switch (key) {
	                    case "NAME":{
	                        result.getUTuneMeProfile().name = newValues.get(key);
	                        break;
	                    }  
	                    case "EMAIL":{
	                        result.getUTuneMeProfile().email = newValues.get(key);
	                        break;
	                    }  

	                    default:{
	                        break;
	                    }
	                }
	            }
	            RestFactory.getClientInstance().updateUser(result);
	        } catch (IOException e) {
	            LOGE(TAG, "Failed to update user: " + e); 
	            mError = e;
	        } 
	        return result;
	    }
	}

	private class UpdateCurrentLocationTask extends TaskWithCallback<Double[], Void, User> {
		public UpdateCurrentLocationTask(IUserService.Callback<User> cb) {
			super(cb);
		}

		@Override
	    protected User doInBackground(Double[]... position) {
	        User result = null;
	        try {
	            String uid = getUserId_2();
	            result = RestFactory.getClientInstance().getUser(uid);
	            // TODO: set the location
	            RestFactory.getClientInstance().updateUser(result);
	        } catch (IOException e) {
	            LOGE(TAG, "Failed to update user: " + e); 
	            mError = e;
	        } 
	        return result;
	    }
	}
}
