package game;

import mojo.DataReader;
import mojo.PooledObject;

/**
 * Weighted list of step ids; {@link #advance} spreads a number of ticks over the steps by weight.
 */
public final class Ticker extends PooledObject {

	/**
	 * Array of step IDs.
	 */
	public int[] stepIds;
	
	/**
	 * Array of step durations.
	 */
	public int[] stepDurations;
	
	public int totalDuration;

	public int[] elapsed;

	/**
	 * Spreads the ticks over the output counts at random, weighted by the step durations;
	 * a step is no longer picked once its count reaches 10.
	 *
	 * @param count   number of ticks to advance
	 * @param output  array to store updated counts
	 */
	public final void advance (final int count, final byte[] output) {
		for (int i = 0; i < output.length; ++i) output[i] = 0;
		final int[] durations = stepDurations;
		final int numSteps = durations.length;
		if (elapsed == null) {
			elapsed = new int[numSteps];
		}
		final int[] elapsed0 = elapsed;
		// The weights are reset from the durations on every call, so steps capped in an earlier
		// call can be picked again.
		System.arraycopy (durations, 0, elapsed0, 0, numSteps);
		int totalTicks = totalDuration;
		int i;
		for (i = 0; i < count; ++i) {
			int index;
			if (totalTicks > 0) {
				// pick a step with a chance proportional to its remaining weight
				final int roll = BattleScreen.randomInt(totalTicks - 1);
				index = 0;
				int sum = 0;
				while (true) {
					final int last = numSteps - 1;
					// The last step takes any roll past the earlier sums, so its own weight is
					// never added.
					if (index >= last) {
						index = last;
						break;
					}
					sum += elapsed0[index];
					if (roll < sum) {
						break;
					}
					index++;
				}
			} else {
				// totalTicks reaches 0 once every weighted step has hit 10. The loop then stops
				// and the leftover ticks are spread below.
				index = -1;
			}
			if (index == -1) {
				break;
			}
			final int stepId = stepIds[index];
			// output is indexed by step id, so it must be longer than the largest id.
			output[stepId]++;
			if (output[stepId] == 10) {
				totalTicks -= elapsed0[index];
				elapsed0[index] = 0;
			}
		}
		if (i == count) {
			return;
		}
		// Spread the remaining ticks over the entries below 10, starting at index 1.
		int tickRemaining = count - i;
		// The entries from index 1 onward need room below 10 for the remaining ticks, or this loop
		// does not end.
		while (tickRemaining > 0) {
			for (i = 1; i < output.length && tickRemaining > 0; i++) {
				byte a = output[i];
				if (a < 10) {
					a++;
					tickRemaining--;
					output[i] = a;
				}
			}
		}
	}

	public Ticker () {
	}

	@Override
	public final void render (DataReader buffer) {
		int totalDuration = 0;
		final int stepCount = buffer.readIndex();
		stepIds = new int[stepCount];		
		stepDurations = new int[stepCount];

		for (int i = 0; i < stepCount; i++) {
			final int stepId = buffer.readByte();
			stepIds[i] = stepId;
			final int stepDuration = buffer.readByte();
			stepDurations[i] = stepDuration;
			totalDuration += stepDuration;
		}
		// This is the sum of all step weights; for example, weights 3 and 5 give 8.
		this.totalDuration = totalDuration;
	}


}
