/*
 * Drives Google Play Games sign-in and the achievement and leaderboard calls through one shared
 * instance. run checks Play services, then tries a silent sign-in whose callback either builds the
 * games clients in setupClients or starts the interactive sign-in. setupClients sets the popup
 * view and gravity, then loads achievements on a background thread; that load, or an empty config,
 * ends with connected set and event 3 posted. onDisconnected and onConnectionFailed clear the
 * clients and post events 2 and 1. The show and submit methods act only while hasAccount holds.
 */
package app.signin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.internal.GamesCalls;

import com.google.android.gms.common.api.GoogleApi;
import app.cloud.TokenVerifier;
import app.core.PendingEvent;
import com.google.android.gms.games.Games;

import java.util.HashMap;

import com.google.android.gms.common.api.internal.TaskApiCall;

import mojo.EventDispatcher;
import mojo.GameActivity;
import mojo.Platform;

import com.google.android.gms.tasks.Task;

import app.games.service.AchievementsClient;
import app.games.service.GamesClient;
import app.games.service.PlayersClient;
import app.games.service.LeaderboardsClient;
import app.games.service.SetPopupGravityOp;
import app.games.service.SubmitScoreOp;

public final class SignInManager extends EventDispatcher implements Runnable {
	public static SignInManager instance;
	/**
	 * The games configuration (achievements and leaderboards) read from the game data.
	 */
	public static GamesConfig gamesConfig;

	public int flags;
	/**
	 * Set true only once clients are built and achievements are loaded, or none are configured;
	 * each reset path clears it.
	 */
	public boolean connected;
	public boolean busy;
	public GoogleSignInClient signInClient;
	public GamesClient gamesClient;
	public AchievementsClient achievementsClient;
	public LeaderboardsClient leaderboardsClient;
	/**
	 * Keyed by achievement id; AchievementsLoadedListener adds only ids matching a gamesConfig
	 * entry, and the reset paths do not clear it.
	 */
	public final HashMap<String, Achievement> achievementCache = new HashMap<String, Achievement>();
	public String accountId;

	public static SignInManager getInstance() {
		if (instance == null) {
			instance = new SignInManager();
			// 29 is binary 11101, so bits 0, 2, 3 and 4 are set: isFeatureEnabled(2) and (3)
			// return true, (1) and (6) false.
			instance.flags = 29;
		}
		return instance;
	}

	/**
	 * Features by bit: 1 favorite, 2 leaderboards, 3 achievements, 6 sign out.
	 */
	public final boolean isFeatureEnabled(int f) {
		return (flags & (1 << f)) != 0;
	}

	@Override
	public final void run() {
		GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
		int error = availability.isGooglePlayServicesAvailable(Platform.context);
		// A non-zero result means Play services cannot be used; state is reset first, then the
		// library's resolution dialog is shown, or a plain alert when it offers none.
		if (error != 0) {
			onDisconnected();
			Dialog dialog = availability.getErrorDialog(Platform.context, error, 29441, null);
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
		GoogleSignInClient client = new GoogleSignInClient(Platform.context, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
		// Stored before the silent sign-in so SignInCallback can ask it for the interactive
		// sign-in Intent.
		this.signInClient = client;
		// A saved sign-in is reused; otherwise SignInCallback starts the interactive sign-in.
		client.silentSignIn().addOnCompleteListener(new SignInCallback(this));
	}

	/**
	 * Clears the clients but keeps gamesClient and achievementCache; it differs from
	 * onConnectionFailed only in sending event 2.
	 */
	public final void onDisconnected() {
		this.signInClient = null;
		this.achievementsClient = null;
		this.leaderboardsClient = null;
		this.connected = false;
		this.busy = false;
		PendingEvent.dispatchEventLater(this, 2, null);
	}

	public final void onConnectionFailed() {
		this.signInClient = null;
		this.achievementsClient = null;
		this.leaderboardsClient = null;
		this.connected = false;
		this.busy = false;
		PendingEvent.dispatchEventLater(this, 1, null);
	}

	public static void launchForResult(Intent intent, int requestCode) {
		// The pending-result flag is set before the activity starts, so it is already true when a
		// result can arrive.
		GameActivity.resultPending = true;
		Platform.context.startActivityForResult(intent, requestCode);
	}

	public final boolean hasAccount() {
		// Being connected is not enough: if Play no longer reports a signed-in account, state is
		// reset through onConnectionFailed, which posts event 1.
		if (!this.connected) {
			return false;
		} else {
			GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(Platform.context);
			if (account == null) {
				onConnectionFailed();
				return false;
			}
		}
		return true;
	}

	public final void setupClients(GoogleSignInAccount signInAccount) {
		if (signInAccount == null) {
			throw new NullPointerException("GoogleSignInAccount must not be null");
		}
		this.gamesClient = new GamesClient(Platform.context, new Games.GamesOptions(signInAccount));
		new PlayersClient(Platform.context, new Games.GamesOptions(signInAccount));
		this.achievementsClient = new AchievementsClient(Platform.context, new Games.GamesOptions(signInAccount));
		this.leaderboardsClient = new LeaderboardsClient(Platform.context, new Games.GamesOptions(signInAccount));
		GoogleApi gamesClient = this.gamesClient;
		TaskApiCall.Builder popupCall = new TaskApiCall.Builder<>();
		// The popup view and its gravity go through gamesClient, not the achievements client, and
		// are submitted before achievements load.
		popupCall.operation = GamesCalls.setPopupView(Platform.surfaceView);
		popupCall.methodKey = 6617;
		gamesClient.submit(1, popupCall.build());
		TaskApiCall.Builder call = new TaskApiCall.Builder<>();
		call.operation = new SetPopupGravityOp();
		call.methodKey = 6616;
		gamesClient.submit(1, call.build());
		GamesConfig index = SignInManager.gamesConfig;
		// With no config or no achievement entries there is nothing to load, so the manager
		// connects at once with event 3.
		if (index != null && index.entries.length > 0) {
			new Thread(new Runnable() {
				@Override
				public final void run() {
					SignInManager manager = SignInManager.this;
					GoogleApi client = manager.achievementsClient;
					TaskApiCall.Builder loadCall = new TaskApiCall.Builder<>();
					loadCall.operation = GamesCalls.LOAD_ACHIEVEMENTS;
					loadCall.methodKey = 6602;
					// On success AchievementsLoadedListener fills progress and finishes
					// connecting; on failure DisconnectOnFailure resets everything and posts event
					// 2.
					Task task = client.submit(0, loadCall.build());
					task.addOnSuccessListener(new AchievementsLoadedListener(manager));
					task.addOnFailureListener(new DisconnectOnFailure(manager));
				}
			}).start();
		} else {
			this.connected = true;
			this.busy = false;
			PendingEvent.dispatchEventLater(instance, 3, null);
		}
	}

	public final void showAchievements() {
		if (!hasAccount()) {
			return;
		}
		// Only errors thrown while submitting are caught here; a failed task is logged by
		// ReportErrorOnFailure and a successful one launches its Intent.
		try {
			GoogleApi client = this.achievementsClient;
			TaskApiCall.Builder call = new TaskApiCall.Builder<>();
			call.operation = TokenVerifier.INSTANCE;
			call.methodKey = 6601;
			Task task = client.submit(0, call.build());
			task.addOnSuccessListener(new LaunchIntentOnSuccess());
			task.addOnFailureListener(new ReportErrorOnFailure());
		} catch (Exception e) {
			Platform.logError(e);
		}
	}

	/**
	 * Follows the same rules as showAchievements, using the leaderboards client.
	 */
	public final void showLeaderboards() {
		if (!this.hasAccount()) {
			return;
		}
		try {
			GoogleApi client = this.leaderboardsClient;
			TaskApiCall.Builder call = new TaskApiCall.Builder<>();
			call.operation = GamesCalls.ALL_LEADERBOARDS_INTENT;
			call.methodKey = 6630;
			Task task = client.submit(0, call.build());
			task.addOnSuccessListener(new LaunchIntentOnSuccess());
			task.addOnFailureListener(new ReportErrorOnFailure());
		} catch (Exception e) {
			Platform.logError(e);
		}
	}

	/**
	 * Submits to the first leaderboard of type 0, only when the score beats the best one sent
	 * in this run.
	 */
	public final void submitScore(long score) {
		// gamesConfig must be set before this is called, since its leaderboards array is read
		// directly.
		int i = 0, j = gamesConfig.leaderboards.length;
		LeaderboardEntry link = null;

		// first link of type 0, if any
		for(;i<j;++i){
			link = gamesConfig.leaderboards[i];
			if (link.type == 0) {
				break;
			}
		}
		// If the loop ran past the end, link still holds the last entry examined, so it is cleared
		// to mean no type-0 leaderboard.
		if (i == j) link = null;

		if (link == null) return;
		// With bestScore 500, a score of 500 or 400 returns here; 600 passes and becomes the new
		// best.
		if(score <= link.bestScore)return;

			// The best is recorded before the account check, so a score beaten while signed out is
			// not sent later by an equal or lower score.
			link.bestScore = score;
			String leaderboardId = link.name;
			if(hasAccount()){
				try {
					GoogleApi client = leaderboardsClient;
					TaskApiCall.Builder builder = new TaskApiCall.Builder<>();
					builder.operation = new SubmitScoreOp(leaderboardId, score);
					builder.methodKey = 6637;
					client.submit(1, builder.build());
				} catch (Exception e) {
					Platform.logError(e);
				}
			}
	}
}
