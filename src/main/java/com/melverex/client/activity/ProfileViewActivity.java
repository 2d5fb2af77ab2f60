/*
 * Keeps all server work off the main thread. Loading the user, sign-in, registration, saving the
 * profile and password reset each start a new thread. Everything that touches views, such as
 * toasts, the progress dialog and refilling the form, is posted to mHandler on the main looper.
 * Form values are read on the main thread before a worker starts, and the worker only uses the
 * User object, the server and the preferences. Sign-in and registration both end in loginDone,
 * which stores the user and preferences before its posted UI step.
 */
package com.melverex.client.activity;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.melverex.android.util.PrefUtils;
import com.melverex.client.AppConstants;
import com.melverex.client.ClientProperties;
import com.melverex.client.DatabaseConstants;
import com.melverex.client.Properties;
import com.melverex.client.R;
import com.melverex.client.event.Events;
import com.melverex.client.fragment.SlidingMenuFragment;
import com.melverex.client.listener.UserIDChangeListener;
import com.melverex.client.social.FacebookConnector;
import com.melverex.domain.Language;
import com.melverex.domain.UTuneMeProfile;
import com.melverex.domain.User;
import com.melverex.domain.type.EventTypeEnum;
import com.melverex.domain.type.GenderEnum;
import com.melverex.domain.type.ProfileFieldEnum;
import com.melverex.domain.type.ServiceEnum;
import com.melverex.service.RadioStationsService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The user's own profile and own account.
 * <p>
 * Sign-in: email and password are checked by the server (getValidatedUser), then the user with
 * that email becomes the current user. Registration: an email no user has yet is stored in the
 * current user's profile on the server. Either success writes utuneme_login_success=true, which
 * lets the user past the trial, and first_start=false. "Forgot password" asks the server to reset
 * the password of the email entered. Facebook login is offered too; FacebookConnector continues
 * from it.
 * <p>
 * The profile part edits name, home location, gender and birthday (saved with updateUser) and
 * opens PreferredLanguagesActivity for the languages.
 * <p>
 * Started from the login screen with "common_login"=true: a successful login closes the login
 * screen and goes on to the next screen the way the login screen does.
 */
public class ProfileViewActivity extends MenuBaseActivity implements View.OnClickListener, UserIDChangeListener {

	public static final String TAG = ProfileViewActivity.class.getName();

	/**
	 * Abbreviated month, two-digit day and four-digit year in the default locale; used only for
	 * display, while the Date itself is kept in birthday.
	 */
	private final SimpleDateFormat birthdayFormat = new SimpleDateFormat("MMM dd, yyyy");

	private boolean fromCommonLogin;
	private User user;
	/**
	 * The date last shown or picked; readProfileFields saves it only when it differs from the
	 * profile's.
	 */
	private Date birthday;
	private ProgressDialog dialog;
	/**
	 * Main looper, so runnables posted from worker threads run on the thread that owns the views.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	View loginLayout;
	EditText emailText;
	EditText passwordText;
	EditText nameText;
	EditText homeLocationText;
	RadioGroup genderGroup;
	TextView birthdayText;
	TextView languagesText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_view);

		fromCommonLogin = getIntent().getBooleanExtra(AppConstants.DIRECTED_FROM_COMMON_LOGIN, false);
		// FacebookConnector is shared: it must know whether a Facebook login from here closes the
		// login screen too (START_SCREEN) or only refreshes this screen (PROFILE_SCREEN).
		((FacebookConnector) fbConnector).facebookLoginScreen = fromCommonLogin
				? FacebookConnector.START_SCREEN : FacebookConnector.PROFILE_SCREEN;

		checkNsetMenu();
		// Before a login there is nothing the menu could open.
		if (fromCommonLogin) {
			getSlidingMenu().setSlidingEnabled(false);
		}

		loginLayout = findViewById(R.id.profile_login_layout);
		emailText = (EditText) findViewById(R.id.profile_email);
		passwordText = (EditText) findViewById(R.id.profile_password);
		nameText = (EditText) findViewById(R.id.profile_name);
		homeLocationText = (EditText) findViewById(R.id.profile_home_location);
		genderGroup = (RadioGroup) findViewById(R.id.profile_gender);
		birthdayText = (TextView) findViewById(R.id.profile_birthday);
		languagesText = (TextView) findViewById(R.id.profile_languages);

		// Each of these views gets the listener without a null check, so all must exist in
		// profile_view; only menu_button is optional.
		int[] clickable = { R.id.profile_sign_in_button, R.id.profile_register_button, R.id.profile_forgot_password,
				R.id.profile_facebook_login, R.id.profile_save_button, R.id.profile_birthday, R.id.profile_languages,
				R.id.back_button_from_profile_view };
		for (int id : clickable) {
			findViewById(id).setOnClickListener(this);
		}
		View menuButton = findViewById(R.id.menu_button);
		if (menuButton != null) {
			menuButton.setOnClickListener(this);
		}

		// When a user is already in memory, or there is no stored user id to load, the form is
		// filled at once (and left empty without a user). Otherwise the stored id is loaded from
		// the server first.
		if (utmApp.getCurrentUser() != null || PrefUtils.getUserId(this) == null) {
			fillProfile();
		} else {
			loadUser();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The languages may have been changed by PreferredLanguagesActivity.
		showLanguages();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.profile_sign_in_button) {
			signIn();
		} else if (id == R.id.profile_register_button) {
			register();
		} else if (id == R.id.profile_forgot_password) {
			forgotPassword();
		} else if (id == R.id.profile_facebook_login) {
			Events.addEvent(this, EventTypeEnum.LOGIN_INTERACTION, null, null, utmApp.getCurrentStation(),
					ServiceEnum.FACEBOOK, null, fromCommonLogin ? "START_UP" : "PROFILE");
			fbConnector.setupFBConnection();
		} else if (id == R.id.profile_save_button) {
			saveProfile();
		} else if (id == R.id.profile_birthday) {
			pickBirthday();
		} else if (id == R.id.profile_languages) {
			startActivity(new Intent(this, PreferredLanguagesActivity.class));
		} else if (id == R.id.back_button_from_profile_view) {
			onBackPressed();
		} else if (id == R.id.menu_button) {
			toggle();
		}
	}

	@Override
	public void onUserIDChanged() {
		// Posted because loadUser calls this from its worker thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				fillProfile();
			}
		});
	}

	/**
	 * Shows the current user's profile. The sign-in part is hidden once the own login succeeded.
	 */
	void fillProfile() {
		user = utmApp.getCurrentUser();
		// Hidden only once the utuneme_login_success preference is true, which loginDone writes.
		loginLayout.setVisibility(sharedPreferences.getBoolean(DatabaseConstants.UTUNEME_LOGIN_SUCCESS, false)
				? View.GONE : View.VISIBLE);
		if (user == null || user.getUTuneMeProfile() == null) {
			return;
		}
		UTuneMeProfile profile = user.getUTuneMeProfile();
		emailText.setText(profile.getEmail());
		nameText.setText(profile.getName());
		homeLocationText.setText(profile.getHomeLocationName());
		if (profile.getGender() == GenderEnum.Male) {
			genderGroup.check(R.id.profile_gender_male);
		} else if (profile.getGender() == GenderEnum.Female) {
			genderGroup.check(R.id.profile_gender_female);
		} else {
			// A missing gender, or any other value, leaves both buttons unchecked.
			genderGroup.clearCheck();
		}
		birthday = profile.getBirthday();
		birthdayText.setText(birthday != null ? birthdayFormat.format(birthday) : "");
		showLanguages();
	}

	void showLanguages() {
		User current = utmApp.getCurrentUser();
		StringBuilder names = new StringBuilder();
		if (current != null && current.getUTuneMeProfile() != null && current.getUTuneMeProfile().getLanguages() != null) {
			for (Language language : current.getUTuneMeProfile().getLanguages()) {
				if (names.length() > 0) {
					names.append(", ");
				}
				// Names are in English, joined with ", ", e.g. "English, French".
				names.append(language.getLocalizedLanguageName("en"));
			}
		}
		languagesText.setText(names.toString());
	}

	private void loadUser() {
		// Posted before the thread starts, so on the handler's queue the show always runs before
		// the worker's hide.
		showDialog();
		new Thread(new Runnable() {
			public void run() {
				try {
					// On failure the current user stays as it was, but the dialog is still hidden
					// and the form refilled.
					utmApp.setCurrentUser(melverexServerService.getUser(PrefUtils.getUserId(ProfileViewActivity.this)));
				} catch (Exception e) {
					Log.e(TAG, "Could not load user " + e);
				}
				hideDialog();
				onUserIDChanged();
			}
		}).start();
	}

	private void pickBirthday() {
		Calendar cal = Calendar.getInstance();
		if (birthday != null) {
			cal.setTime(birthday);
		}
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				Calendar picked = Calendar.getInstance();
				// clear() drops the current time of day, so birthday is midnight of the picked
				// day. The month is zero-based in both DatePicker and Calendar, so it passes
				// straight through.
				picked.clear();
				picked.set(year, month, day);
				birthday = picked.getTime();
				birthdayText.setText(birthdayFormat.format(birthday));
			}
		}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
	}

	/**
	 * Copies the form's profile fields into the profile and sends an event for each changed one.
	 */
	private void readProfileFields(UTuneMeProfile profile) {
		String name = nameText.getText().toString().trim();
		// An empty name leaves the stored one; a name change sends no event.
		if (name.length() > 0) {
			profile.setName(name);
		}
		String home = homeLocationText.getText().toString().trim();
		if (home.length() > 0 && !home.equals(profile.getHomeLocationName())) {
			profile.homeLocationName = home;
			Events.addEvent(this, EventTypeEnum.PROFILE_UPDATED_INTERACTION, ProfileFieldEnum.LOCATION);
		}
		int checked = genderGroup.getCheckedRadioButtonId();
		// With no button checked the profile's gender is kept, so no GENDER event is sent.
		GenderEnum gender = checked == R.id.profile_gender_male ? GenderEnum.Male
				: checked == R.id.profile_gender_female ? GenderEnum.Female : profile.getGender();
		if (gender != profile.getGender()) {
			profile.gender = gender;
			Events.addEvent(this, EventTypeEnum.PROFILE_UPDATED_INTERACTION, ProfileFieldEnum.GENDER);
		}
		// birthday is null only until a profile with a birthday is shown or a date is picked.
		if (birthday != null && !birthday.equals(profile.getBirthday())) {
			profile.birthday = birthday;
			Events.addEvent(this, EventTypeEnum.PROFILE_UPDATED_INTERACTION, ProfileFieldEnum.DOB);
		}
	}

	private void saveProfile() {
		final User current = utmApp.getCurrentUser();
		if (current == null) {
			toast("No profile to save yet");
			return;
		}
		// The fields are read here on the main thread; the worker only sends the updated object.
		readProfileFields(current.getUTuneMeProfile());
		showDialog();
		new Thread(new Runnable() {
			public void run() {
				try {
					melverexServerService.updateUser(current);
					// Either outcome ends with a toast posted to the main thread.
					toast("Profile saved");
				} catch (IOException e) {
					Log.e(TAG, "Could not save the profile " + e);
					toast("Could not save the profile. Try again.");
				}
				hideDialog();
			}
		}).start();
	}

	private String readEmail() {
		String email = emailText.getText().toString().trim();
		// Invalid input shows a toast and returns null; every caller stops on null.
		if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			toast("Enter a valid email address");
			return null;
		}
		return email;
	}

	/**
	 * Signs in with email and password. Only a password the server accepts logs the user in.
	 */
	private void signIn() {
		final String email = readEmail();
		// Not trimmed, so leading and trailing spaces count as part of the password.
		final String password = passwordText.getText().toString();
		if (email == null) {
			return;
		}
		if (password.length() == 0) {
			toast("Enter your password");
			return;
		}
		showDialog();
		new Thread(new Runnable() {
			public void run() {
				try {
					// The password is checked first, and only then is the user looked up by email.
					// A missing user or id is reported like a wrong password.
					if (melverexServerService.getValidatedUser(email, password)) {
						User signedIn = melverexServerService.getUserByEmail(email);
						if (signedIn != null && signedIn.getId() != null) {
							loginDone(signedIn);
							return;
						}
					}
					toast("Wrong email or password");
				} catch (Exception e) {
					Log.e(TAG, "Sign-in failed " + e);
					toast("Could not sign in. Try again.");
				} finally {
					// Also runs after the return on the success path, so the dialog is dismissed
					// on every outcome.
					hideDialog();
				}
			}
		}).start();
	}

	/**
	 * Registers the email for the current user (a new user when there is none). An email that
	 * already belongs to a user must sign in instead.
	 */
	private void register() {
		final String email = readEmail();
		if (email == null) {
			return;
		}
		User current = utmApp.getCurrentUser();
		// A new User has no id, which below selects addUser instead of updateUser.
		final User registering = (current != null) ? current : new User();
		readProfileFields(registering.getUTuneMeProfile());
		showDialog();
		new Thread(new Runnable() {
			public void run() {
				try {
					User existing = null;
					try {
						// An unknown email arrives as FileNotFoundException, the 404 case, and
						// means the email is free.
						existing = melverexServerService.getUserByEmail(email);
					} catch (FileNotFoundException e) {
						// 404: no user has this email yet
					}
					if (existing != null && existing.getId() != null) {
						toast("This email is already registered. Sign in with your password.");
						return;
					}
					registering.getUTuneMeProfile().setEmail(email);
					User registered = registering;
					if (registering.getId() == null) {
						// New accounts start with resume-from-last-station on, which nextScreen
						// reads.
						registering.getUserSettings().setResumeFromLastStation(true);
						// The user the server returns is used from here on, since loginDone stores
						// its id.
						registered = melverexServerService.addUser(registering);
					} else {
						melverexServerService.updateUser(registering);
					}
					sharedPreferences.edit().putBoolean(DatabaseConstants.EMAIL_EDITED, true).commit();
					Events.addEvent(ProfileViewActivity.this, EventTypeEnum.PROFILE_UPDATED_INTERACTION, ProfileFieldEnum.EMAIL);
					loginDone(registered);
				} catch (Exception e) {
					Log.e(TAG, "Registration failed " + e);
					toast("Could not register. Try again.");
				} finally {
					hideDialog();
				}
			}
		}).start();
	}

	private void forgotPassword() {
		final String email = readEmail();
		if (email == null) {
			return;
		}
		// No progress dialog for a reset; the result shows only as a toast.
		new Thread(new Runnable() {
			public void run() {
				try {
					toast(melverexServerService.resetPassword(email) ? "Password reset. Check your email."
							: "Could not reset the password for " + email);
				} catch (IOException e) {
					toast("Could not reset the password. Try again.");
				}
			}
		}).start();
	}

	/**
	 * Runs on the worker thread after the server accepted the sign-in or registration.
	 */
	private void loginDone(User loggedIn) {
		utmApp.setCurrentUser(loggedIn);
		// commit writes synchronously on this worker thread. The user id and flags are therefore
		// stored before the station update and the EVENT_USER_ID_CHANGE broadcast go out.
		sharedPreferences.edit()
				.putString(DatabaseConstants.USER_ID, loggedIn.getId())
				.putBoolean(DatabaseConstants.UTUNEME_LOGIN_SUCCESS, true)
				.putBoolean(DatabaseConstants.FIRST_START, false)
				.commit();

		Intent stations = new Intent(this, RadioStationsService.class);
		stations.setAction("com.melverex.intent.action.UPDATE_STATIONS");
		stations.putExtra("com.melverex.intent.extra.USER_ID", loggedIn.getId());
		startService(stations);
		sendBroadcast(new Intent(AppConstants.EVENT_USER_ID_CHANGE));

		// Activity and view changes are posted to the main thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (fromCommonLogin) {
					// The login screen's static handler is null when that screen is not alive;
					// then only the next screen is started.
					if (CommonLoginScreenActivity.handleCloseInstance != null) {
						CommonLoginScreenActivity.handleCloseInstance.sendEmptyMessage(CommonLoginScreenActivity.CLOSE_HOME_SCREEN);
					}
					Intent next = nextScreen();
					next.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(next);
					finish();
				} else {
					fillProfile();
					Toast.makeText(ProfileViewActivity.this, "Logged in", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * The screen the login screen would open after a login (CommonLoginScreenActivity.readyToPlay_).
	 */
	private Intent nextScreen() {
		ClientProperties clientProperties = ClientProperties.getInstance(this);
		User current = utmApp.getCurrentUser();
		// Checks run in order. A demarcated client on its single-station first start goes to
		// station selection. A single-station client plays. Otherwise a known previous station
		// with the resume setting plays, and anything else browses. The station-selection and
		// browse paths clear the previous station first.
		if (clientProperties.getType() == Properties.Type.DEMARCATED && utmApp.getSingleStationClientFirstStart()) {
			utmApp.setPreviousStation(null);
			return new Intent(this, InitialStationSelector.class);
		} else if (clientProperties.isSingleStationClient()) {
			return new Intent(this, PlayActivity.class);
		} else if (utmApp.getPreviousStationId() != null && current != null && current.getUserSettings() != null
				&& current.getUserSettings().isResumeFromLastStation()) {
			return new Intent(getApplicationContext(), PlayActivity.class);
		}
		utmApp.setPreviousStation(null);
		return new Intent(getApplicationContext(), DynamicBrowseAndSearchActivity.class);
	}

	private void toast(final String message) {
		// Posted so that worker threads can call it.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ProfileViewActivity.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	public void showDialog() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// A new dialog on each call; hideDialog dismisses only the one last stored in
					// dialog.
					dialog = new ProgressDialog(ProfileViewActivity.this);
					dialog.setMessage("Loading...");
					dialog.setCanceledOnTouchOutside(false);
					dialog.setIndeterminate(true);
					dialog.show();
				} catch (Exception e) {
					// If show() throws, the exception is printed and the screen carries on without
					// a dialog.
					e.printStackTrace();
				}
			}
		});
	}

	public void hideDialog() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
	}

	public void checkNsetMenu() {
		// Without menu_frame in this layout, the sliding menu gets the menu_frame layout and
		// sliding is turned on. With menu_frame present, the menu sits in the layout itself, the
		// behind view is an empty View and sliding is off. In both cases a SlidingMenuFragment is
		// put into menu_frame.
		if (findViewById(R.id.menu_frame) == null) {
			setBehindContentView(R.layout.menu_frame);
			getSlidingMenu().setSlidingEnabled(true);
			getSlidingMenu().setTouchModeAbove(0); // margin touch mode
			getSlidingMenu().setShadowWidthRes(R.dimen.shadow_width);
			getSlidingMenu().setShadowDrawable(R.drawable.shadow);
			getSlidingMenu().setBehindOffsetRes(R.dimen.slidingmenu_offset);
			getSlidingMenu().setFadeDegree(0.35f);
		} else {
			View v = new View(this);
			setBehindContentView(v);
			getSlidingMenu().setSlidingEnabled(false);
			getSlidingMenu().setTouchModeAbove(2); // no touch mode
		}
		getSupportFragmentManager()
		.beginTransaction()
		.replace(R.id.menu_frame, new SlidingMenuFragment())
		.commit();
	}
}
