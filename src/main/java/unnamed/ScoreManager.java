/*
 * Connects the game to Google Play Games leaderboards and achievements through Google sign-in, and
 * keeps local best scores in engine storage. restoreSignIn has to run first, because it creates
 * the sign-in client that most entry points check. The activity must also pass sign-in results to
 * onActivityResult. A request made while signed out sets a pending flag or queues data, then
 * starts an interactive sign-in; onConnected later builds the clients, submits the queued work and
 * opens any pending view. The stored AS_SCORE_USE_SERVICE flag, mirrored in signedIn, decides
 * whether a silent sign-in is tried on restore and resume.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

public class ScoreManager {

	/**
	 * Queued scores and their board ids are parallel lists matched by index; onConnected submits
	 * both and then clears them.
	 */
	public final ArrayList<Long> pendingScores = new ArrayList<Long>();
	public final ArrayList<String> pendingBoardIds = new ArrayList<String>();
	public final ArrayList<String> pendingAchievementIds = new ArrayList<String>();
	/**
	 * Parallel lists of achievement ids and increment amounts, matched by index and flushed in
	 * onConnected.
	 */
	public final ArrayList<String> pendingIncrementIds = new ArrayList<String>();
	public final ArrayList<Integer> pendingIncrements = new ArrayList<Integer>();

	public AchievementsClient achievementsClient;
	public LeaderboardsClient leaderboardsClient;
	public GoogleSignInClient signInClient;

	/**
	 * Mirrors the stored AS_SCORE_USE_SERVICE flag. It is set by onConnected, cleared by
	 * onDisconnected and read back in restoreSignIn.
	 */
	public boolean signedIn = false;

	// Request code used to recognise the result of the sign-in activity.
	private static final int RC_SIGN_IN = 9001;

	public boolean active = true;

	/**
	 * Set when a leaderboard or the achievements view is requested while signed out, so that
	 * onConnected can open it after sign-in.
	 */
	public boolean showBoardPending = false;
	public boolean showAchievementsPending = false;

	public ScoreManager() {

	}

	/**
	 * Remembers the last requested board and whether all boards were wanted, so the view can be
	 * opened after a deferred sign-in.
	 */
	public String currentBoardId = "";
	public boolean showAllBoards = false;

	/**
	 * Does nothing until onConnected has created the leaderboards client. Both branches start the
	 * activity with request code 5001 and show an error dialog if the intent task fails.
	 */
	public void openLeaderboardIntent(final String boardId) {

		if (leaderboardsClient == null)
			return;

		// Cleared before the intent request so a later onConnected does not open the board again.
		showBoardPending = false;

		if (showAllBoards) {
			leaderboardsClient.getAllLeaderboardsIntent()
					.addOnSuccessListener(new OnSuccessListener<Intent>() {
						@Override
						public void onSuccess(Intent intent) {
							GameEngine.instance.getActivity().startActivityForResult(intent, 5001);

						}
					})
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(@NonNull Exception e) {
							showAllBoardsError(e);
						}
					});
		} else {
			leaderboardsClient.getLeaderboardIntent(boardId)
					.addOnSuccessListener(new OnSuccessListener<Intent>() {
						@Override
						public void onSuccess(Intent intent) {
							GameEngine.instance.getActivity().startActivityForResult(intent, 5001);

						}
					})
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(@NonNull Exception e) {
							showLeaderboardError(e);
						}
					});
		}
		GameEngine.logInfo("Score", "show board");
	}

	private void showAllBoardsError(Exception e) {
		showErrorDialog(e, GameEngine.instance.getActivity().getString(StringIds.leaderboardError));
	}

	private void showLeaderboardError(Exception e) {
		showErrorDialog(e, GameEngine.instance.getActivity().getString(StringIds.leaderboardError));
	}

	public void showLeaderboard(final String boardId, boolean showAll) {
		if (!hasSignInClient())
			return;

		currentBoardId = boardId;
		showAllBoards = showAll;

		// Uses the cached Google account, not the signedIn flag, to decide whether the view can
		// open now.
		if (isSignedIn() && leaderboardsClient != null) {
			openLeaderboardIntent(boardId);
		} else {
			showBoardPending = true;
			// remember the best score so it is submitted online once sign-in is done
			long best = getBestScore(boardId);
			// The best score already queued for this board is stored under its own key, so
			// repeated calls while signed out queue a given best only once. With a local best of
			// 500 and a stored queued best of 300, 500 is recorded and queued; a second call then
			// finds 500 and queues nothing.
			long queuedBest = GameEngine.instance.getInt("AS_SCORE_BEST_ONLINE_" + boardId, 0);
			if (queuedBest < best && best > 0 && !signedIn) {
				GameEngine.instance.putInt("AS_SCORE_BEST_ONLINE_" + boardId, (int) best);
				GameEngine.logDebug("Score", "send new init score");
				pendingScores.add(best);
				pendingBoardIds.add(boardId);
			}
			startSignIn();
		}

	}

	/**
	 * The returned task is not observed, and nothing is queued when the client is missing.
	 */
	public void submitScore(final String boardId, final long score) {

		if (leaderboardsClient == null)
			return;

		leaderboardsClient.submitScore(boardId, score);
		GameEngine.logInfo("Score", "send score " + score);
	}

	public void showAchievements() {
		if (!hasSignInClient())
			return;

		if (isSignedIn() && achievementsClient != null) {
			openAchievementsIntent();
		} else {
			showAchievementsPending = true;
			startSignIn();
		}
	}

	public boolean hasSignInClient() {
		return signInClient != null;
	}

	/**
	 * Reports whether Google sign-in has a cached account; this can differ from signedIn, which
	 * only mirrors the stored flag.
	 */
	public final boolean isSignedIn() {
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(GameEngine.instance.getActivity());
		return account != null;
	}

	public final void startSignIn() {
		if (signInClient == null)
			return;
		Intent intent = signInClient.getSignInIntent();
		GameEngine.instance.getActivity().startActivityForResult(intent, RC_SIGN_IN);
	}

	/**
	 * Acts only on the sign-in request code, and returns false whatever the code is.
	 */
	public boolean onActivityResult(int requestCode, int actualResultCode, Intent intent) {

		if (requestCode == RC_SIGN_IN) {
			Task<GoogleSignInAccount> task =
					GoogleSignIn.getSignedInAccountFromIntent(intent);

			try {
				GoogleSignInAccount account = task.getResult(ApiException.class);
				onConnected(account);
			} catch (ApiException apiException) {
				String message = apiException.getMessage();
				if (message == null || message.isEmpty()) {
					message = GameEngine.instance.getActivity().getString(StringIds.signInError);
				}

				// A message shorter than ten characters, for example one of length 6, is replaced
				// by the localized sign-in error text.
				if (message.length() < 10) {
					message = GameEngine.instance.getActivity().getString(StringIds.signInError);
				}
				// A failed sign-in clears the clients and the stored flag, so the next restore or
				// resume tries no silent sign-in.
				onDisconnected();
				// No dialog is built for an activity that is finishing.
				if (!GameEngine.instance.getActivity().isFinishing()) {
					new AlertDialog.Builder(GameEngine.instance.getActivity()).setMessage(message).setNeutralButton(android.R.string.ok, null).show();
				}

			}
		}

		return false;
	}

	public final void onConnected(GoogleSignInAccount googleSignInAccount) {
		GameEngine.logInfo("Score", "onConnected(): connected to Google APIs");

		achievementsClient = Games.getAchievementsClient(GameEngine.instance.getActivity(), googleSignInAccount);
		leaderboardsClient = Games.getLeaderboardsClient(GameEngine.instance.getActivity(), googleSignInAccount);
		signedIn = true;
		GameEngine.instance.putInt("AS_SCORE_USE_SERVICE", 1);

		//send pending score
		for (int i = 0; i < pendingScores.size(); i++) {
			submitScore(pendingBoardIds.get(i), pendingScores.get(i));
		}
		pendingBoardIds.clear();
		pendingScores.clear();

		//send pending incs (before unlocks)
		for (int i = 0; i < pendingIncrementIds.size(); i++) {
			incrementAchievement(pendingIncrementIds.get(i), pendingIncrements.get(i));
		}
		pendingIncrementIds.clear();
		pendingIncrements.clear();

		//unlock pending
		for (int i = 0; i < pendingAchievementIds.size(); i++) {
			unlockAchievement(pendingAchievementIds.get(i));
		}
		pendingAchievementIds.clear();

		//pending board?
		if (showBoardPending && currentBoardId.length() > 0) {
			openLeaderboardIntent(currentBoardId);
		}

		//pending achievements ?
		if (showAchievementsPending) {
			openAchievementsIntent();
		}
	}

	/**
	 * Checks the signedIn flag rather than the account cache; when not signed in, the unlock is
	 * dropped, not queued.
	 */
	public void unlockIfSignedIn(final String id) {
		if (!hasSignInClient())
			return;

		if (signedIn){
			unlockAchievement(id);
		}
	}

	/**
	 * A null or empty id, or a missing client, makes this a no-op.
	 */
	public final void unlockAchievement(final String id){
		if (id == null)
			return;
		if (id.length() == 0)
			return;

		if (achievementsClient == null){
			return;
		}

		achievementsClient.unlock(id);
	}

	public final void incrementAchievement(final String id, int number){
		if (id == null)
			return;
		if (id.length() == 0)
			return;

		if (achievementsClient == null){
			return;
		}

		// incrementImmediate returns a task that is not observed here.
		achievementsClient.incrementImmediate(id, number);
	}

	/**
	 * The status is 0 unless the exception is an ApiException. The dialog is posted to the UI
	 * thread so this method can be called from any thread. The exception is logged on every path,
	 * including when posting fails.
	 */
	public final void showErrorDialog(Exception e, final String where) {

		int status = 0;
		if (e instanceof ApiException) {
			status = ((ApiException) e).getStatusCode();
		}

		final String message = GameEngine.instance.getActivity().getString(StringIds.errorFormat, where, status, e);
		try {
			GameEngine.instance.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (GameEngine.instance.getActivity().isFinishing()) {
						GameEngine.logException(e);
						return;
					}

					new AlertDialog.Builder(GameEngine.instance.getActivity())
							.setMessage(message)
							.setNeutralButton(android.R.string.ok, null).show();

					GameEngine.logException(e);
				}
			});
		} catch (Exception ex) {
			GameEngine.logException(e);
		}
	}

	/**
	 * Only store type 0 creates a sign-in client. For other stores hasSignInClient stays false, so
	 * showLeaderboard and showAchievements return at once.
	 */
	public void restoreSignIn() {

		// Read before the client is created, so the silent sign-in below runs only when the stored
		// flag is 1.
		boolean usedService = GameEngine.instance.getInt("AS_SCORE_USE_SERVICE", 0) == 1;
		signedIn = usedService;
		if (signedIn) {
			GameEngine.logInfo("Score", "use service yes");
		} else {
			GameEngine.logInfo("Score", "use service no");
		}

		if (GameEngine.instance.getStoreType() == 0) {
			GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build();
			signInClient = GoogleSignIn.getClient(GameEngine.instance.getActivity(), gso);

			if (usedService)
				trySilentSignIn();
		}
	}

	/**
	 * With both clients null, submitScore, unlockAchievement and incrementAchievement become
	 * no-ops until the next onConnected.
	 */
	public final void onDisconnected() {
		GameEngine.logInfo("Score", "onDisconnected()");
		achievementsClient = null;
		leaderboardsClient = null;
		signedIn = false;

		GameEngine.instance.putInt("AS_SCORE_USE_SERVICE", 0);
	}

	/**
	 * trySilentSignIn still returns early unless the signedIn flag is set.
	 */
	public void onResume() {
		if (hasSignInClient()) {
			trySilentSignIn();
		}
	}

	/**
	 * Runs only when a client exists and signedIn is set. The completion listener is tied to the
	 * activity and forwards the result to onSilentSignInComplete.
	 */
	public final void trySilentSignIn() {

		if (signInClient == null)
			return;

		if (!signedIn) {
			return;
		}

		GameEngine.logInfo("Score", "signInSilently()");

		signInClient.silentSignIn().addOnCompleteListener(GameEngine.instance.getActivity(),
				new OnCompleteListener<GoogleSignInAccount>() {
					@Override
					public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
						onSilentSignInComplete(task);
					}
				});
	}

	/**
	 * Failure calls onDisconnected, which clears the stored flag, so silent attempts stop until an
	 * interactive sign-in succeeds.
	 */
	private void onSilentSignInComplete(Task<GoogleSignInAccount> task) {
		if (task.isSuccessful()) {

			GameEngine.logInfo("Score", "signInSilently(): success");
			GoogleSignInAccount account = task.getResult();
			onConnected(account);
		} else {
			GameEngine.logWarning("Score", "signInSilently(): failure");
			onDisconnected();
		}
	}

	/**
	 * Best scores are kept per board under AS_SCORE_BEST_ plus the board id, defaulting to 0.
	 */
	public long getBestScore(String boardId){
		return GameEngine.instance.getInt("AS_SCORE_BEST_" + boardId, 0);
	}

	/**
	 * Returns true only when score is strictly above the stored best, which it then replaces. With
	 * a best of 100, a score of 80 returns false but is still sent to the service when signed in,
	 * because submission does not depend on the comparison.
	 */
	public boolean submitBestScore(String boardId, long score){
		boolean insert = false;
		long best = getBestScore(boardId);
		if (score > best) {
			insert = true;
			GameEngine.instance.putInt("AS_SCORE_BEST_" + boardId, (int)score);
		}

		if (hasSignInClient() && signedIn) {
			submitScore(boardId, score);
		}

		return insert;
	}

	/**
	 * Returns without opening anything when the sign-in client or the achievements client is
	 * missing, but the pending flag has already been cleared by then. The view uses the same
	 * request code, 5001, as the leaderboards.
	 */
	public final void openAchievementsIntent() {
		showAchievementsPending = false;

		//sign in?
		if (!hasSignInClient())
			return;

		if (achievementsClient == null)
			return;

		showAchievementsPending = false;

		achievementsClient.getAchievementsIntent()
				.addOnSuccessListener(new OnSuccessListener<Intent>() {
					@Override
					public void onSuccess(Intent intent) {
						GameEngine.instance.getActivity().startActivityForResult(intent, 5001);
					}
				})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception e) {
						showAchievementError(e);
					}
				});
	}

	private void showAchievementError(Exception e) {
		showErrorDialog(e, GameEngine.instance.getActivity().getString(StringIds.achievementsError));
	}
}
