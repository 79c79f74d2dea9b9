package app.signin;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;
import com.google.android.gms.common.api.internal.LifecycleCallback;

import app.callbacks.SignInCompleteListener;
import app.core.EventDispatcher;
import app.net.Transport;
import app.tasks.AchievementsLoadCompleteListener;

import e1.i_2;
import e1.j_2;
import e1.q_2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import app.cloud.v_2;

import mojo.GameActivity;
import mojo.Platform;

import u.p_2;

import x.e0_2;
import x.k_2;

import app.games.service.m_2;
import app.games.service.n_2;

/**
 * Drives sign-in from run() and reports through EventDispatcher codes: 1 when the connection
 * fails, 2 when disconnected, 3 when connected.
 */
public final class SignInManager extends Transport implements Runnable {
	public static SignInManager instance;

	public boolean connected;
	public boolean busy;
	public t.a_2 signInClient;
	public z0.a_2 achievementsClient;
	public n_2 eventsClient;
	public z0.d_2 snapshotsClient;
	public final HashMap<String, o0.a_2> achievementCache = new HashMap<String, o0.a_2>();
	public String accountId;

	/**
	 * Lazily creates the single instance; flags is set to 29 only on that first creation.
	 */
	public static SignInManager getInstance() {
		if (instance == null) {
			instance = new SignInManager();
			instance.flags = 29;
		}
		return instance;
	}

	@Override
	public final void run() {
		v.d_2 availability = v.d_2.c;
		int error = availability.b(Platform.context, v.e_2.a);
		// A nonzero result means Play services can't be used, so state is reset and no sign-in
		// client is built.
		if (error != 0) {
			onDisconnected();
			Dialog dialog = availability.c(Platform.context, error, 29441, null);
			if (dialog != null) {
				dialog.show();
			} else {
				AlertDialog.Builder b = new AlertDialog.Builder(Platform.context);
				b.setTitle("Google Play Services");
				b.setMessage("Can't connect to Google Play services.");
				b.setNeutralButton("OK",null);
				b.show();
			}
			return;
		}
		GoogleSignInOptions defaults = GoogleSignInOptions.l;
		new HashSet<>();
		new HashMap<>();
		z.i_2.f(defaults);
		HashSet scopes = new HashSet<>(defaults.b);
		boolean serverAuthCode = defaults.e;
		boolean forceRefresh = defaults.f;
		boolean idToken = defaults.d;
		String serverClientId = defaults.g_3;
		Account account = defaults.c;
		String hostedDomain = defaults.h;
		HashMap extensions = GoogleSignInOptions.W(defaults.i);
		String sessionId = defaults.j;
		// Scope n is dropped only when scope o is also requested.
		if (scopes.contains(GoogleSignInOptions.o)) {
			Scope scope = GoogleSignInOptions.n;
			if (scopes.contains(scope)) {
				scopes.remove(scope);
			}
		}
		// Requesting an ID token adds scope m unless an account is set and the scope set is empty.
		if (idToken && (account == null || !scopes.isEmpty())) {
			scopes.add(GoogleSignInOptions.m);
		}
		GoogleSignInOptions options = new GoogleSignInOptions(3, new ArrayList<Scope>(scopes), account, idToken,
				serverAuthCode, forceRefresh, serverClientId, hostedDomain, extensions, sessionId);
		t.a_2 client = new t.a_2(Platform.context, options);
		this.signInClient = client;
		e0_2 apiClient = client.h;
		Context context = client.a;
		GoogleSignInOptions clientOptions = client.d;
		boolean noImplementation = client.e() == 3;
		c0.a_2 logger = u.o_2.a;
		logger.a("silentSignIn()");
		logger.a("getEligibleSavedSignInResult()");
		z.i_2.f(clientOptions);
		p_2 store = p_2.a(context);
		GoogleSignInOptions savedOptions;
		synchronized (store) {
			savedOptions = store.c;
		}
		// A saved sign-in is reused only if it matches the requested options and has not expired.
		t.b_2 result = null;
		if (savedOptions != null) {
			Account savedAccount = savedOptions.c;
			Account requestedAccount = clientOptions.c;
			if ((savedAccount == null ? requestedAccount == null : savedAccount.equals(requestedAccount))
					&& !clientOptions.e
					&& ((!clientOptions.d || savedOptions.d && z.g_2.a(clientOptions.g_3, savedOptions.g_3))
					&& new HashSet<>(new ArrayList(savedOptions.b)).containsAll(new HashSet<>(new ArrayList(clientOptions.b))))) {
				p_2 accountStore = p_2.a(context);
				GoogleSignInAccount signedIn;
				synchronized (accountStore) {
					signedIn = accountStore.b;
				}
				// Expiry h is in seconds, with a 300-second margin: h = 1000 is reused only while
				// the current time is below 700.
				if (signedIn != null && System.currentTimeMillis() / 1000L < signedIn.h - 300L) {
					result = new t.b_2(signedIn, Status.f);
				}
			}
		}
		k_2 pending;
		if (result != null) {
			logger.a("Eligible saved sign in result found");
			BasePendingResult savedResult = new w.n_2<>(apiClient);
			savedResult.g(result);
			pending = new k_2<>(savedResult);
		} else if (noImplementation) {
			t.b_2 failure = new t.b_2(null, new Status(4, null));
			BasePendingResult failedResult = new w.n_2<>(apiClient);
			failedResult.g(failure);
			pending = new k_2<>(failedResult);
		} else {
			logger.a("trySilentSignIn()");
			u.i_2 silent = new u.i_2(apiClient, context, clientOptions);
			apiClient.a(silent);
			pending = new k_2<>(silent);
		}
		g.b_2 converter = t.a_2.k;
		e1.g_2 source = new e1.g_2<>();
		pending.c(new z.v_2(pending, source, converter));
		e1.r_2 aTask = source.a;
		GameActivity activity = Platform.context;
		SignInCallback callback = new SignInCallback(this);
		e1.p_2 executor = e1.h_2.a;
		j_2 listener = new j_2<>(executor, callback);
		aTask.b.a(listener);
		// Drop the listener when the activity stops.
		x.g_2 fragment = LifecycleCallback.b(activity);
		// The callback stored under this tag is reused, so each activity keeps at most one,
		// holding listeners weakly.
		q_2 stopCallback = (q_2) fragment.c(q_2.class, "TaskOnStopCallback");
		if (stopCallback == null) {
			stopCallback = new q_2(fragment);
		}
		synchronized (stopCallback.b) {
			stopCallback.b.add(new WeakReference(listener));
		}
		aTask.f();
		// The completion listener runs on the same executor, after the sign-in callback.
		SignInCompleteListener complete = new SignInCompleteListener(this);
		aTask.b.a(new i_2<>(executor, complete));
		aTask.f();
	}

	/**
	 * Clears the clients but keeps achievementsClient and achievementCache; it differs from
	 * onConnectionFailed only in sending event 2.
	 */
	public final void onDisconnected() {
		this.signInClient = null;
		this.eventsClient = null;
		this.snapshotsClient = null;
		this.connected = false;
		this.busy = false;
		EventDispatcher.dispatchEventLater(this, 2, null);
	}

	public final void onConnectionFailed() {
		this.signInClient = null;
		this.eventsClient = null;
		this.snapshotsClient = null;
		this.connected = false;
		this.busy = false;
		EventDispatcher.dispatchEventLater(this, 1, null);
	}

	/**
	 * resultPending is set before the activity starts, so it is already true when the result
	 * returns.
	 */
	public static void launchSignIn(Intent intent, int requestCode) {
		GameActivity.resultPending = true;
		Platform.context.startActivityForResult(intent, requestCode);
	}

	/**
	 * Being connected with no stored account counts as a failure and sends event 1.
	 */
	public final boolean hasAccount() {
		if (!this.connected) {
			return false;
		} else {
			p_2 store = p_2.a(Platform.context);
			GoogleSignInAccount account;
			synchronized (store) {
				account = store.b;
			}
			if (account == null) {
				onConnectionFailed();
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds every client from one account; a null account throws before any client changes.
	 */
	public final void setupClients(GoogleSignInAccount signInAccount) {
		if (signInAccount == null) {
			throw new NullPointerException("GoogleSignInAccount must not be null");
		}
		this.achievementsClient = new z0.a_2(Platform.context, n0.d_2.a(signInAccount));
		new z0.e_2(Platform.context, n0.d_2.a(signInAccount));
		this.eventsClient = new n_2(Platform.context, n0.d_2.a(signInAccount));
		this.snapshotsClient = new z0.d_2(Platform.context, n0.d_2.a(signInAccount));
		w.d_2 gamesClient = this.achievementsClient;
		x.n_2.a_2 popupCall = new x.n_2.a_2<>();
		popupCall.a = new b0.a_2(1, Platform.view);
		popupCall.d = 6617;
		gamesClient.c(1, popupCall.a());
		x.n_2.a_2 call = new x.n_2.a_2<>();
		call.a = new z0.p_2();
		call.d = 6616;
		gamesClient.c(1, call.a());
		PageIndex index = Transport.timers;
		// A null index or an empty entry list skips loading, and the manager is marked connected
		// straight away.
		if (index != null && index.entries.length > 0) {
			// Achievement state is loaded off this thread; connected becomes true only once
			// AchievementsLoadedListener finishes.
			new Thread(new Runnable() {
				@Override
				public final void run() {
					SignInManager manager = SignInManager.this;
					w.d_2 client = manager.eventsClient;
					x.n_2.a_2 loadCall = new x.n_2.a_2<>();
					loadCall.a = new m_2();
					loadCall.d = 6602;
					e1.r_2 task = client.c(0, loadCall.a());
					task.b(new AchievementsLoadedListener(manager));
					task.a(new DisconnectOnFailure(manager));
					AchievementsLoadCompleteListener complete = new AchievementsLoadCompleteListener(manager);
					e1.p_2 executor = e1.h_2.a;
					task.b.a(new i_2<>(executor, complete));
					task.f();
				}
			}).start();
		} else {
			this.connected = true;
			this.busy = false;
			EventDispatcher.dispatchEventLater(instance, 3, null);
		}
	}

	/**
	 * Does nothing without an account; exceptions are logged rather than thrown, and a success
	 * launches the returned intent.
	 */
	public final void loadEvents() {
		if (!hasAccount()) {
			return;
		}
		try {
			w.d_2 client = this.eventsClient;
			x.n_2.a_2 call = new x.n_2.a_2<>();
			call.a = v_2.g;
			call.d = 6601;
			e1.r_2 task = client.c(0, call.a());
			task.b(new LaunchIntentOnSuccess());
			task.a(new ReportErrorOnFailure());
		} catch (Exception e) {
			Platform.logError(e);
		}
	}

	/**
	 * Follows the same rules as loadEvents, using the snapshots client.
	 */
	public final void loadSnapshots() {
		if (!this.hasAccount()) {
			return;
		}
		try {
			w.d_2 client = this.snapshotsClient;
			x.n_2.a_2 call = new x.n_2.a_2<>();
			call.a = g.b_2.c;
			call.d = 6630;
			e1.r_2 task = client.c(0, call.a());
			task.b(new LaunchSignInOnSuccess());
			task.a(new ReportSignInFailure());
		} catch (Exception e) {
			Platform.logError(e);
		}
	}
}
