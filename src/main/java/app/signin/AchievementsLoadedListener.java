/*
 * Handles a successful achievements load. Each returned achievement whose id matches an entry in
 * SignInManager.gamesConfig gets a 0 to 100 progress value stored on that entry and is cached
 * under its id in the owner's achievementCache. Unmatched achievements are skipped. After the
 * buffer is walked, the owner is marked connected and not busy, and event 3 is posted to the
 * singleton.
 */
package app.signin;

import app.core.PendingEvent;

import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnSuccessListener;

import mojo.Platform;

public final class AchievementsLoadedListener implements OnSuccessListener {
	public final SignInManager owner;

	@Override
	public final void onSuccess(Object obj) {
		AnnotatedData response = (AnnotatedData) obj;
		SignInManager manager = this.owner;
		AchievementBuffer buffer = (AchievementBuffer) response.get();
		for (int i1 = 0, end = buffer.getCount(); i1 < end; i1++) {
			Achievement source = buffer.get(i1);
			String nameString = source.getAchievementId();
			int type = source.getType();
			int state = source.getState();
			int progress = 0;
			if (type == 1) {
				// Type 1 is incremental, so progress is the integer percentage of steps, e.g. 3 of
				// 8 gives 300 / 8 = 37; otherwise state 0 (unlocked) gives 100 and anything else
				// stays 0.
				progress = source.getCurrentSteps() * 100 / source.getTotalSteps();
			} else if (state == 0) {
				progress = 100;
			}
			AchievementEntry entry = null;
			AchievementEntry[] entries = SignInManager.gamesConfig.entries;
			for (int i3 = 0; i3 < entries.length; i3++) {
				AchievementEntry next = entries[i3];
				if (Platform.equalsSafe(nameString, next.name)) {
					entry = next;
					break;
				}
			}
			// Only configured achievements are updated and cached.
			if (entry != null) {
				entry.progress = progress;
				manager.achievementCache.put(nameString, source);
			}
		}
		manager.connected = true;
		manager.busy = false;
		PendingEvent.dispatchEventLater(SignInManager.instance, 3, null);
	}

	public AchievementsLoadedListener(SignInManager owner) {
		this.owner = owner;
	}
}
