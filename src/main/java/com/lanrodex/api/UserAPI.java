/*
 * Wraps the remote "auth" handler for email login, registration, Facebook sign-in, password
 * recovery and device authorization. Each method checks or unpacks its input into a string map and
 * sends it through the inherited sendRequest. Its listener then stores a User, a Device or true on
 * the returned Promise. Only login and recover validate their strings before sending; register and
 * facebook read fields straight from the given User.
 */
package com.lanrodex.api;

import com.lanrodex.api.model.User;
import com.lanrodex.api.promise.Promise;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAPI extends BaseAPI {
	private static final String KEY_HANDLER_AUTH = "auth";
	private static final String KEY_METHOD_USER_LOGIN = "userLogin";
	private static final String KEY_METHOD_USER_REGISTER = "userRegister";
	private static final String KEY_METHOD_USER_FACEBOOK = "facebookAuth";
	private static final String KEY_METHOD_PASS_RECOVER = "recoverPassword";
	private static final String KEY_METHOD_DEVICE_AUTH = "deviceAuthorization";

	private static final String KEY_NAME = "name";
	private static final String KEY_EMAIL = "email";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_BIRTHYEAR = "yearOfBirth";
	private static final String KEY_GENDER = "gender";
	private static final String KEY_FACEBOOK_ID = "facebookId";
	private static final String KEY_FACEBOOK_URL = "facebookUrl";

	/**
	 * Both checks run before the map is built, so an invalid email or password throws
	 * IllegalArgumentException and no request is sent.
	 */
	public static Promise<User> login(String emailAddress, String password)
			throws JSONException {
		if (!Util.isEmail(emailAddress))
			throw new IllegalArgumentException("Email address is invalid");
		if (!Util.isPassword(password))
			throw new IllegalArgumentException("Password is invalid");
		final HashMap<String, String> args = new HashMap<String, String>();
		args.put(KEY_EMAIL, emailAddress);
		args.put(KEY_PASSWORD, password);		
		final Promise<User> promise = new Promise<User>();
		sendRequest(false, KEY_HANDLER_AUTH, KEY_METHOD_USER_LOGIN, args,
				promise, new Listener() {
					@Override
					public void onSuccess(Body body) throws JSONException {
						// The model is a new User built from the response; this code does not copy
						// the email or password onto it.
						User u = new User((JSONObject) body.getData());
						promise.setStatus(Promise.Status.SUCCESS);
						promise.setModel(u);
						promise.notifyUpdate();
					}
				});

		return promise;
	}

	/**
	 * Only a null user is rejected, and the fields are not validated here. getGender and
	 * getBirthYear must return non-null objects, or toString throws NullPointerException before
	 * any request is sent.
	 */
	public static Promise<User> register(User user) throws JSONException {
		if (user == null)
			throw new IllegalArgumentException("User is required");

		final HashMap<String, String> args = new HashMap<String, String>();
		args.put(KEY_EMAIL, user.getEmail());
		args.put(KEY_PASSWORD, user.getPassword());
		args.put(KEY_NAME, user.getName());
		args.put(KEY_GENDER, user.getGender().toString());
		args.put(KEY_BIRTHYEAR, user.getBirthYear().toString());
		final Promise<User> promise = new Promise<User>();
		sendRequest(false, KEY_HANDLER_AUTH, KEY_METHOD_USER_REGISTER, args,
				promise, new Listener() {
					@Override
					public void onSuccess(Body body) throws JSONException {
						User u = new User((JSONObject) body.getData());
						promise.setStatus(Promise.Status.SUCCESS);
						promise.setModel(u);
						promise.notifyUpdate();
					}
				});

		return promise;
	}

	/**
	 * Unlike register, no password is sent; the Facebook id and URL go out instead. A null gender
	 * or birth year throws NullPointerException just as in register.
	 */
	public static Promise<User> facebook(User user) throws JSONException {
		if (user == null)
			throw new IllegalArgumentException("User is required");
		final HashMap<String, String> args = new HashMap<String, String>();
		args.put(KEY_EMAIL, user.getEmail());
		args.put(KEY_NAME, user.getName());
		args.put(KEY_GENDER, user.getGender().toString());
		args.put(KEY_BIRTHYEAR, user.getBirthYear().toString());
		args.put(KEY_FACEBOOK_ID, user.getFacebookId());
		args.put(KEY_FACEBOOK_URL, user.getFacebookUrl());

		final Promise<User> promise = new Promise<User>();
		sendRequest(false, KEY_HANDLER_AUTH, KEY_METHOD_USER_FACEBOOK, args,
				promise, new Listener() {
					@Override
					public void onSuccess(Body body) throws JSONException {
						User u = new User((JSONObject) body.getData());
						promise.setStatus(Promise.Status.SUCCESS);
						promise.setModel(u);
						promise.notifyUpdate();
					}
				});

		return promise;
	}
	
	/**
	 * Sends only the email, after Util.isEmail accepts it. The promise reports true on success,
	 * and the response body is not read.
	 */
	public static Promise<Boolean> recover(String emailAddress) throws JSONException {
		if (!Util.isEmail(emailAddress)){
			throw new IllegalArgumentException("Email address is invalid");
		}
		final HashMap<String, String> args = new HashMap<String, String>();
		args.put(KEY_EMAIL, emailAddress);
		
		final Promise<Boolean> promise = new Promise<Boolean>();
		sendRequest(false, KEY_HANDLER_AUTH, KEY_METHOD_PASS_RECOVER, args,
				promise, new Listener() {
					@Override
					public void onSuccess(Body body) throws JSONException {
						promise.setStatus(Promise.Status.SUCCESS);
						promise.setModel(true);
						promise.notifyUpdate();
					}
				});
		
		return promise;
	}

	/**
	 * Sends no arguments, so null is passed in place of the map; the response object becomes a
	 * com.lanrodex.api.model.Device.
	 */
	public static Promise<com.lanrodex.api.model.Device> device() throws JSONException {
		final Promise<com.lanrodex.api.model.Device> promise = new Promise<com.lanrodex.api.model.Device>();
		sendRequest(false, KEY_HANDLER_AUTH, KEY_METHOD_DEVICE_AUTH, null,
				promise, new Listener() {
					@Override
					public void onSuccess(Body body) throws JSONException {
						com.lanrodex.api.model.Device d = new com.lanrodex.api.model.Device((JSONObject) body.getData());
						promise.setStatus(Promise.Status.SUCCESS);
						promise.setModel(d);
						promise.notifyUpdate();
					}
				});

		return promise;
	}
}
