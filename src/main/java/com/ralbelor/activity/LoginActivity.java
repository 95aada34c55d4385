/*
 * Runs the sign-in screen. It restores the saved username (and the password when "remember" is
 * on), turns parts of the legal and forgot-help sentences into tappable links, and offers
 * password, Google, biometric, QR-scan and intent-supplied logins. Each path ends in logIn or a
 * Google-id sync task. logIn first tries LocalAuthentication and opens HomeActivity directly on a
 * local match; otherwise it starts a NoErrorSynchronizeTask against the server. That task's result
 * opens the home screen, hands off to registration through handleRegister, or shows
 * popupLoginFail, whose forgot-password button runs ResetPasswordAsyncTask. Every new login task
 * cancels the one held in loginTask before replacing it.
 */
package com.ralbelor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.Optional;

import com.ralbelor.ClickApplication;
import com.ralbelor.R;
import com.ralbelor.app.BaseAppHandler;
import com.ralbelor.app.UserInfo;
import com.ralbelor.auth.LocalAuthentication;
import com.ralbelor.auth.SynchronizeTask;
import com.ralbelor.db.model.User;
import com.ralbelor.helper.BiometricAuthHelper;
import com.ralbelor.helper.CheckingUpdateHelper;
import com.ralbelor.helper.RemoteConfigHelper;
import com.ralbelor.helper.TrackingHelper;
import com.ralbelor.model.event.MessageEvent;
import com.ralbelor.net.JSONRequest;
import com.ralbelor.sync.QuestionnaireSyncHelper;
import com.ralbelor.sync.SyncHelper;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.AlertMessage;
import com.ralbelor.util.ContextUtil;
import com.ralbelor.util.NetworkUtil;
import com.cogini.AsyncActionBarActivity;
import com.cogini.DetachableProgressTask;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Implements OnKeyListener so the Enter key on the password field can submit the form through
 * onKey.
 */
public class LoginActivity extends AsyncActionBarActivity implements View.OnKeyListener {
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	/**
	 * When this extra is true, onCreate skips the automatic biometric prompt, but the biometric
	 * button can still open it.
	 */
	public static final String START_FROM_LOGOUT = "start_from_logout";
	@BindView(R.id.cbxRemember) CheckBox cbxRemember;
	@BindView(R.id.password) EditText edtPassword;
	@BindView(R.id.username) EditText edtUsername;
	@BindView(R.id.version) TextView tvVersion;
	@BindView(R.id.tvForgot) TextView tvForgot;
	@BindView(com.ralbelor.dermutopia.R.id.tvPrivacyPolicy) TextView tvPrivacyPolicy;
	@BindView(R.id.login_fee_text_view) TextView tvFee;

	private NoErrorSynchronizeTask loginTask;
	private GoogleSignInClient googleSignInClient;
	/**
	 * The two request codes must differ because onActivityResult tells the Google sign-in result
	 * from the registration result only by this number.
	 */
	private static final int RC_SIGN_IN = 38;
	private static final int RC_REGISTER = 39;
	/**
	 * Filled from the Google account in handleSignInResult and read by handleRegister.
	 * btnRegisterClicked clears both, so a plain registration carries neither value.
	 */
	private String googleId = null, email = null;
	private LocalAuthentication authService;
	private CheckingUpdateHelper checkingUpdateHelper;

	// biometric
	private Executor executor;
	private BiometricPrompt biometricPrompt;
	private BiometricPrompt.PromptInfo promptInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// Binds the annotated view fields and the @OnClick/@OnCheckedChanged handlers. Every use
		// of those fields below depends on this call.
		ButterKnife.bind(this);
		edtPassword.setOnKeyListener(this);
		tvVersion.setText(String.format("v%s", ActivityUtil.getVersion(this)));
		edtUsername.setText(UserInfo.getUsername());
		// Puts the cursor after the restored username instead of at position 0.
		edtUsername.setSelection(edtUsername.getText().toString().length());
		// The stored password is restored only while the remember flag is set. cbxRememberChanged
		// keeps that flag in step with the checkbox.
		if (UserInfo.isRemember()) {
			edtPassword.setText(UserInfo.getRememberPassword());
			cbxRemember.setChecked(true);
		}
		authService = new LocalAuthentication();

		String textActual = getString(R.string.agree_pp);
		SpannableStringBuilder ssb = new SpannableStringBuilder(textActual);

		// make text inside specific line as link
		if (tvPrivacyPolicy != null) {
			try {
				String substringPP  = getString(R.string.privacy_policy);
				// If the translated sentence does not contain the link text, indexOf returns -1
				// and setSpan throws. The catch below then leaves the view showing its layout
				// text.
				int strStartPos = textActual.indexOf(substringPP);
				int strEndPos = strStartPos + substringPP.length();

				ssb.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						Intent intent = new Intent(LoginActivity.this, ExternalLinkActivity.class);
						intent.putExtra("external_link_title", getString(R.string.privacy_policy));
						intent.putExtra("external_link", getString(R.string.privacy_policy_url));
						startActivity(intent);
					}
				}, strStartPos, strEndPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				String substringTOU  = getString(R.string.term_of_use);
				int strStartPosTOU = textActual.indexOf(substringTOU);
				int strEndPosTOU = strStartPosTOU + substringTOU.length();

				ssb.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						Intent intent = new Intent(LoginActivity.this, ExternalLinkActivity.class);
						intent.putExtra("external_link_title", getString(R.string.term_of_use));
						intent.putExtra("external_link", getString(R.string.term_of_use_url));
						startActivity(intent);
					}
				}, strStartPosTOU, strEndPosTOU, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				// Without LinkMovementMethod the TextView does not pass taps to the
				// ClickableSpans, so the links would render but do nothing.
				tvPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
				tvPrivacyPolicy.setText(ssb, TextView.BufferType.SPANNABLE);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}

		if (tvForgot != null) {
			textActual = getString(R.string.forgot_username_or_password);
			ssb = new SpannableStringBuilder(textActual);

			String substringUsername = getString(R.string.username);
			// The span covers the first occurrence of the word. For example, if the word is 8
			// characters long and starts at index 7, the span runs from 7 to 15 (end exclusive).
			int startPos = textActual.indexOf(substringUsername);
			int endPos = startPos + substringUsername.length();

			ssb.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					forgotUsernameClicked();
				}
			}, startPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			String substringPassword = getString(R.string.password);
			startPos = textActual.indexOf(substringPassword);
			endPos = startPos + substringPassword.length();

			ssb.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					forgotPasswordClicked();
				}
			}, startPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			tvForgot.setMovementMethod(LinkMovementMethod.getInstance());
			tvForgot.setText(ssb, TextView.BufferType.SPANNABLE);

		}
		TextView tvLanguage = findViewById(R.id.login_language_text_view);
		if (tvLanguage != null) {
			tvLanguage.setOnClickListener(v -> showLanguageDialog());
		}
		Button btnSignIn = findViewById(R.id.login_google_button);
		if (btnSignIn != null) {
			// The email scope is requested so that handleSignInResult can read account.getEmail()
			// and pass it on to registration.
			GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestEmail()
					.build();
			googleSignInClient = GoogleSignIn.getClient(this, gso);
			btnSignIn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent signInIntent = googleSignInClient.getSignInIntent();
					startActivityForResult(signInIntent, RC_SIGN_IN);
				}
			});
		}
		TextView tvSignIn = findViewById(R.id.tvSignIn);
		if (tvSignIn != null) {
			// A long press on the sign-in title opens the customer-id screen. Returning true
			// consumes the press so no normal click follows.
			tvSignIn.setOnLongClickListener(v -> {
				startActivity(new Intent(this, CustomerIdActivity.class));
				return true;
			});
		}
		// Toggles password visibility when the end-side drawable (index 2) is tapped. The hit zone
		// is x >= right − iconWidth − 40. For example, with getRight() 600 and a 48-pixel icon,
		// releases at x ≥ 512 toggle. Returning false lets the EditText still handle the touch for
		// focus and cursor placement.
		edtPassword.setOnTouchListener((v, event) -> {
			if (edtPassword.getCompoundDrawables()[2] == null) {
				return false;
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (event.getX() >= (edtPassword.getRight() - edtPassword.getCompoundDrawables()[2].getBounds().width() - 40)) {
					// The visible type is set on its own, while hiding again combines PASSWORD
					// with CLASS_TEXT. The icon swaps to match, and the cursor is moved back to
					// the end after the change.
					if (edtPassword.getInputType() != InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
						edtPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
						edtPassword.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_eye_disable, 0);
					} else {
						edtPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
						edtPassword.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_eye, 0);
					}
					edtPassword.setSelection(edtPassword.getText().length());
				}
			}
			return false;
		});

		// Rejects the whole inserted chunk if it holds any whitespace. Returning "" inserts
		// nothing, so pasting "ab c" adds no characters at all. Returning null accepts the source
		// unchanged.
		InputFilter filter = (source, start, end, dest, dstart, dend) -> {
            for (int i = start; i < end; i++) {
                if (Character.isWhitespace(source.charAt(i))) {
                    return "";
                }
            }
            return null;
        };

		edtUsername.setFilters(new InputFilter[]{filter});
		edtPassword.setFilters(new InputFilter[]{filter});

		View btnBiometricLogin = findViewById(R.id.btnBiometricLogin);
		if (btnBiometricLogin != null) {
			// The button is hidden unless the user turned biometrics on and BiometricAuthHelper
			// reports support.
			if (!UserInfo.isEnableBiometricAuthentication() || !BiometricAuthHelper.isAvailable(this)) {
				btnBiometricLogin.setVisibility(View.GONE);
			} else {
				executor = ContextCompat.getMainExecutor(this);
				biometricPrompt = new BiometricPrompt(LoginActivity.this,
						executor, new BiometricPrompt.AuthenticationCallback() {
					@Override
					public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
						super.onAuthenticationSucceeded(result);
						try {
							// The cipher unlocked by the prompt decrypts the Base64 password
							// stored in UserInfo. The result is passed with loginByPassword false,
							// so logIn does not turn biometric login off.
							byte[] passwordDecodedBytes = result.getCryptoObject().getCipher().doFinal(Base64.decode(UserInfo.getEncryptedPassword(), Base64.DEFAULT));
							logIn(UserInfo.getUsername(), new String(passwordDecodedBytes, StandardCharsets.UTF_8), false);
						} catch (Exception e) {
							e.printStackTrace();
							FirebaseCrashlytics.getInstance().recordException(e);
							Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
						}
					}

					// This callback means a biometric was read but not recognised. The prompt
					// stays open for another try, so only a toast is shown.
					@Override
					public void onAuthenticationFailed() {
						super.onAuthenticationFailed();
						Toast.makeText(getApplicationContext(), "Authentication failed", Toast.LENGTH_SHORT).show();
					}
				});

				// A negative button text is required by the PromptInfo builder when
				// device-credential fallback is not allowed.
				promptInfo = new BiometricPrompt.PromptInfo.Builder()
						.setTitle(getString(R.string.login_with_biometric))
						.setSubtitle(getString(R.string.biometric_login_subtitle))
						.setNegativeButtonText(getString(R.string.cancel))
						.build();
				// Prepares the keystore key, together with the IV saved at encryption time, in
				// DECRYPT_MODE, then shows the prompt bound to that cipher. Any keystore or
				// decoding error is reported and no prompt appears. The same runnable serves both
				// the automatic start and the button.
				Runnable runnable = () -> {
					try {
						SecretKey secretKey = BiometricAuthHelper.getSecretKey();
						IvParameterSpec spec = new IvParameterSpec(Base64.decode(UserInfo.getEncryptedIV(), Base64.DEFAULT));
						Cipher cipher = BiometricAuthHelper.getCipher();
						cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);
						biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(cipher));
					} catch (Exception e) {
						e.printStackTrace();
						FirebaseCrashlytics.getInstance().recordException(e);
						Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				};
				// Opens the prompt right away unless this screen was reached by logging out.
				if (!getIntent().getBooleanExtra(START_FROM_LOGOUT, false)) {
					runnable.run();
				}
				btnBiometricLogin.setOnClickListener(v -> runnable.run());
			}
		}
		// Credentials passed in the launching intent trigger an immediate login, treated as a
		// password login.
		Intent intent = getIntent();
		if (intent != null && intent.hasExtra("ralbelor.Username") && intent.hasExtra("ralbelor.Password")) {
			logIn(intent.getStringExtra("ralbelor.Username"), intent.getStringExtra("ralbelor.Password"), true);
		}

		// The fee label is refreshed now and again on every "fetched_configs" local broadcast. The
		// receiver is registered only when tvFee exists, which matches the condition for
		// unregistering in onDestroy.
		if (tvFee != null) {
			updateFee();

			LocalBroadcastManager.getInstance(this).registerReceiver(remoteConfigBroadcastReceiver,
					new IntentFilter("fetched_configs"));
		}
		// Kept in a field so onDestroy can call its onDestroy.
		checkingUpdateHelper = new CheckingUpdateHelper(this);
		checkingUpdateHelper.checkVersion();
	}

	@Override
	protected void onResume() {
		super.onResume();
		TrackingHelper.trackScreen("Sign In", LoginActivity.class);
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent, so later getIntent calls, such as the deep-link data
		// forwarded in checkUserAndOpenHomeScreen, see the newest launch.
		setIntent(intent);
	}

	@Override
	protected void initActionBar() {
		super.initActionBar();
		// A resource flag chooses between hiding the bar and wiring the settings and language
		// controls in its custom view. Either control may be absent from the layout.
		if (getResources().getBoolean(R.bool.login_hide_app_bar)) {
			//noinspection ConstantConditions
			getSupportActionBar().hide();
		} else {
			ImageView imgSetting = actionBar.getCustomView().findViewById(R.id.imgSetting);
			if (imgSetting != null) {
				imgSetting.setOnClickListener((v) -> startActivity(new Intent(this, CustomerIdActivity.class)));
			}
			View tvLanguage = actionBar.getCustomView().findViewById(R.id.actionBar_tvLanguage);
			if (tvLanguage != null) {
				tvLanguage.setOnClickListener(v -> showLanguageDialog());
			}
		}
	}

	@Override
	protected int getActionBarLayout() {
		return R.layout.actionbar_login;
	}

	@Override
	protected void onDestroy() {
		// Unregisters under the same tvFee check used for registering in onCreate.
		if (tvFee != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(remoteConfigBroadcastReceiver);
		}
		super.onDestroy();
		// Cancels any login task still running so that it does not keep working for a destroyed
		// screen.
		if (loginTask != null) {
			loginTask.cancel(true);
		}
		if (checkingUpdateHelper != null) {
			checkingUpdateHelper.onDestroy();
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Enter on the password field clicks the login button and Enter on the username field
		// moves focus to the password. In onCreate, only the password field is given this
		// listener.
		switch (v.getId()) {
			case R.id.password:
				if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
						(keyCode == KeyEvent.KEYCODE_ENTER)) {
					return findViewById(R.id.login_button).performClick();
				}
				break;
			case R.id.username:
				if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
						(keyCode == KeyEvent.KEYCODE_ENTER)) {
					return findViewById(R.id.password).requestFocus();
				}
		}
		return false;
	}

	@Override
	public void onEvent(MessageEvent event) {
		// "logout" events are ignored here, so they never reach the base-class handling. All other
		// events are passed up.
		if (event.message.equalsIgnoreCase("logout")) {
			return;
		}
		super.onEvent(event);
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A Google result is always processed, even when cancelled, because getResult reports the
		// failure. A registration result logs in only on RESULT_OK with data, using the
		// credentials the register screen returned.
		if (requestCode == RC_SIGN_IN) {
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			handleSignInResult(task);
		} else if (requestCode == RC_REGISTER) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				logIn(data.getStringExtra("ralbelor.Username"), data.getStringExtra("ralbelor.Password"), true);
			}
		}
	}

	/**
	 * getResult throws ApiException when sign-in failed or was cancelled. In that case only the
	 * stack trace is printed and no task starts. On success the account id and email are stored
	 * for a possible later registration.
	 */
	private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
		try {
			GoogleSignInAccount account = completedTask.getResult(ApiException.class);
			googleId = account.getId();
			email = account.getEmail();
			if (loginTask != null) {
				loginTask.cancel(true);
			}
			loginTask = new NoErrorSynchronizeTask(this, googleId);
			loginTask.executeInParallel();
			startAsyncTask(loginTask);
		} catch (ApiException e) {
			e.printStackTrace();
		}
	}

	@OnClick(R.id.login_button)
	void btnSignInClicked() {
		// The username is checked before the password, so only the first empty field gets the
		// error and the focus.
		Editable usernameEditable = edtUsername.getText();
		if (TextUtils.isEmpty(usernameEditable)) {
			edtUsername.setError(getString(R.string.username_empty_error));
			edtUsername.requestFocus();
			return;
		}
		Editable passwordEditable = edtPassword.getText();
		if (TextUtils.isEmpty(passwordEditable)) {
			edtPassword.setError(getString(R.string.password_empty_error));
			edtPassword.requestFocus();
			return;
		}
		ActivityUtil.hideKeyboard(this);
		logIn(usernameEditable.toString(), passwordEditable.toString(), true);
	}

	@OnClick(R.id.forgot_password)
	@Optional
	void forgotPasswordClicked() {
		// Builds the URL from the url_format resource using the current customer id and the
		// forgot-password path.
		startExternalActivity(R.string.login_forgot_password,
				getString(R.string.url_format, ActivityUtil.getCustomerId(this), getString(R.string.forgot_password_url)));
	}

	void forgotUsernameClicked() {
		startExternalActivity(R.string.login_forgot_username,
				getString(R.string.url_format, ActivityUtil.getCustomerId(this), getString(R.string.forgot_username_url)));
	}

	@OnCheckedChanged(R.id.cbxRemember)
	void cbxRememberChanged(CheckBox cbx) {
		// The remember flag is saved as soon as the box changes, not at login time.
		UserInfo.setIsRemember(cbx.isChecked());
	}

	@OnClick(R.id.login_info)
	@Optional
	void btnInfoClicked() {
		startExternalActivity(R.string.login_learn_more, getString(R.string.info_url));
	}

	@OnClick(R.id.login_help)
	@Optional
	void btnHelpClicked() {
		startActivity(new Intent(this, HelpActivity.class));
	}

	@OnClick(R.id.login_register)
	@Optional
	void btnRegisterClicked() {
		googleId = null;
		email = null;
		handleRegister();
	}

	@OnClick(R.id.login_contact)
	@Optional
	void btnContactClicked() {
		startActivity(new Intent(this, AboutActivity.class));
	}

	@OnClick(R.id.imgScan)
	@Optional
	void onScanUsername() {
		barcodeLauncher.launch(new ScanOptions());
	}

	/**
	 * Registered as a field initializer because registerForActivityResult must be called before
	 * the activity starts. A cancelled scan gives null contents, which leaves the username
	 * unchanged.
	 */
	private final ActivityResultLauncher<ScanOptions> barcodeLauncher = registerForActivityResult(new ScanContract(),
			result -> {
				if (result != null) {
					String username = result.getContents();
					if (username != null) {
						edtUsername.setText(username);
						edtUsername.setSelection(username.length());
					}
				}
			});

	private void startExternalActivity(int titleRes, String url) {
		Intent intent = new Intent(this, ExternalLinkActivity.class);
		intent.putExtra("external_link_title", getString(titleRes));
		intent.putExtra("external_link", url);
		startActivity(intent);
	}

	/**
	 * Tags crash and analytics reports with the username. A typed or passed-in password turns
	 * biometric login off. A local match opens the home screen with no network. Otherwise
	 * connectivity is required before a server task is started.
	 */
	private void logIn(String username, String password, boolean loginByPassword) {
		FirebaseCrashlytics.getInstance().setUserId(username);
		FirebaseAnalytics.getInstance(getApplicationContext()).setUserId(username);
		if (loginByPassword) {
			UserInfo.setEnableBiometricAuthentication(false);
		}
		if (checkUserAndOpenHomeScreen(username, password, null, false, loginByPassword)) {
			return;
		}
		if (!NetworkUtil.hasNetConnectivity(this)) {
			AlertMessage.showToast(this, R.string.no_internet_connection);
			return;
		}
		if (loginTask != null) {
			loginTask.cancel(true);
		}
		loginTask = new NoErrorSynchronizeTask(this, username, password);
		loginTask.executeInParallel();
		startAsyncTask(loginTask);
	}

	/**
	 * Returns true only when LocalAuthentication returns extras for these credentials. Then
	 * HomeActivity is opened, deep-link data is forwarded, this screen finishes, and sync plus the
	 * questionnaire alarm are started. If extrasForUser throws, the local user record for that
	 * username is deleted and false is returned, so logIn falls back to the server.
	 */
	private boolean checkUserAndOpenHomeScreen(String username, String password, String googleId, boolean isSynced, boolean inputByKeyboard) {
		Bundle extras;
		try {
			extras = authService.extrasForUser(this, username, password, googleId);
		} catch (Exception ex) {
			User.deleteByUsernameOrEmail(username);
			return false;
		}
		if (extras != null) {
			Intent intent = new Intent(this, HomeActivity.class);
			if (getIntent() != null && getIntent().getData() != null) {
				intent.setData(getIntent().getData());
			}
			intent.putExtras(extras);
			intent.putExtra("isSynced", isSynced);
			// True only for a non-Google login whose credentials came from the keyboard. The
			// biometric path passes false.
			intent.putExtra("login_by_password", googleId == null && inputByKeyboard);
			startActivity(intent);
			finish();
			UserInfo.getUserLoggedIn();
			SyncHelper.startSyncSafe();
			QuestionnaireSyncHelper.setAlarm();
			TrackingHelper.trackEvent("login", new Pair<>(FirebaseAnalytics.Param.ITEM_ID, username));
			return true;
		}
		return false;
	}

	/**
	 * Asks the customer server to send a password email for the given address. Uri.encode escapes
	 * the value, so "a+b@x" is sent as "a%2Bb%40x". The result is shown as an error popup or a
	 * success popup.
	 */
	private class ResetPasswordAsyncTask extends DetachableProgressTask<String, JSONRequest.Response> {

		protected ResetPasswordAsyncTask() {
			super(LoginActivity.this, R.string.sync_popup_title, R.string.sync_initiated);
		}

		@Override
		protected JSONRequest.Response doInBackground(String... params) {
			Uri uri = Uri.parse(ActivityUtil.getCustomerUrl(LoginActivity.this) + "home/sendpassword?email=" + Uri.encode(params[0]));
			return new JSONRequest(uri, null).go(LoginActivity.this);
		}

		@Override
		protected void onPostExecute(JSONRequest.Response response) {
			super.onPostExecute(response);
			if (response.error != null) {
				ContextUtil.popupMessage(LoginActivity.this, getString(R.string.error), response.error);
			} else {
				ContextUtil.popupMessage(LoginActivity.this, getString(R.string.pass_success_title),
						getString(R.string.pass_success_content));
			}
		}
	}

	/**
	 * Reports login results through popupLoginFail. The password constructor saves the username to
	 * preferences before syncing, while the Google constructor does not.
	 */
	private static class NoErrorSynchronizeTask extends SynchronizeTask {
		public NoErrorSynchronizeTask(Activity activity, String username, String password) {
			super(activity, username, password);
			ContextUtil.setPrefsString(activity, "ralbelor.Preferences.username", "prefs_username", username);
		}

		public NoErrorSynchronizeTask(Activity activity, String googleId) {
			super(activity, googleId);
		}

		@Override
		protected void onPostExecute(JSONRequest.Response response) {
			cancelDialog();
			// A server error without an exception shows the login-failed dialog only while
			// attached. An exception shows its message. On success the customer is saved, and a
			// reply without "user" sends the user to registration and returns before
			// downloadResources. Every other path reaches downloadResources.
			if (response.exc == null && response.error != null && isAttached()) {
				((LoginActivity) owner).popupLoginFail(response.error, owner.getString(R.string.login_fail_message));
			} else if (response.exc != null) {
				((LoginActivity) owner).popupLoginFail(owner.getString(R.string.error), response.exc.getLocalizedMessage());
			} else if (isAttached()) {
				ActivityUtil.setCustomerId(owner, mCustomer, mCustomerUrlBase);
				if (response.json == null || !response.json.has("user")) {
					((LoginActivity) owner).handleRegister();
					return;
				} else {
					((LoginActivity) owner).checkUserAndOpenHomeScreen(mUsername, mPassword, googleId, true, true);
				}
			}
			downloadResources();
		}
	}

	/**
	 * Retry only closes the dialog. "Forgot password" sends a reset request for the trimmed
	 * username currently typed. The dialog is returned so callers can hold it.
	 */
	public AlertDialog popupLoginFail(String title, String message) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.login_retry, null)
				.setNegativeButton(R.string.login_forgot_password, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String[] params = new String[1];
						params[0] = edtUsername.getText().toString().trim();
						(new ResetPasswordAsyncTask()).executeInParallel(params);
					}
				}).setCancelable(true).create();
		dialog.show();
		return dialog;
	}

	private void showLanguageDialog() {
		String language = UserInfo.getLanguage();
		List<String> languageCodeList = Arrays.asList(getResources().getStringArray(R.array.language_codes));

		// language_codes and languages must have the same order. An unknown current code gives -1,
		// which is clamped to 0. For example, the current code "fr" with codes ["en","de"]
		// preselects "en".
		final int initialSelectedLanguageIndex = Math.max(languageCodeList.indexOf(language), 0);

		new AlertDialog.Builder(LoginActivity.this)
				.setSingleChoiceItems(getResources().getStringArray(R.array.languages), initialSelectedLanguageIndex,
						null)
				.setPositiveButton(R.string.ok, (dialog, which) -> {
					dialog.dismiss();
					final int selectedLanguageIndex = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
					// Choosing the row that was preselected changes nothing. Otherwise the
					// language is switched and the activity is recreated so that its resources
					// reload.
					if (selectedLanguageIndex == initialSelectedLanguageIndex) {
						return;
					}

					String languageSelected = languageCodeList.get(selectedLanguageIndex);
					ClickApplication application = ClickApplication.getInstance();
					application.changeLanguage(languageSelected);

					recreate();
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	/**
	 * Adds google_id and email only when a Google sign-in set them. RC_REGISTER makes the register
	 * screen's result come back through onActivityResult.
	 */
	private void handleRegister() {
		Map<String, Object> map = new HashMap<>();
		if (googleId != null) {
			map.put("google_id", googleId);
		}
		if (email != null) {
			map.put("email", email);
		}
		BaseAppHandler.getInstance().openRegisterScreen(this, RC_REGISTER, map);
	}

	/**
	 * Recomputes the fee text whenever a "fetched_configs" broadcast arrives.
	 */
	private BroadcastReceiver remoteConfigBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateFee();
		}
	};

	/**
	 * Formats register_message with the current remote-config price. It is called only after tvFee
	 * was found to exist.
	 */
	private void updateFee() {
		tvFee.setText(getString(R.string.register_message, RemoteConfigHelper.getInstance().getConfig("dermutopia_price")));
	}
}
