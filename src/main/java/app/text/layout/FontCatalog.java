/*
 * Reads a count-prefixed list of font entries, then picks as the shared active entry the first one
 * naming the cached ParcelCodec name or naming nothing. findMetrics returns null until such an
 * entry has been chosen.
 */
package app.text.layout;

import app.logging.ParcelCodec;
import mojo.DataReader;
import mojo.PooledObject;

public final class FontCatalog extends PooledObject {

	public FontEntry[] records;
	public static FontEntry active;

	@Override
	public final void render(final DataReader reader) {
		final int length = reader.readIndex();
		records = new FontEntry[length];
		for (int i = 0; i < length; ++i) {
			final FontEntry spec = new FontEntry();
			spec.render(reader);
			records[i] = spec;
		}
		// Select the first entry that lists the current name or lists no names.
		final String localeName = ParcelCodec.cachedName;
		for (int i = 0; i < records.length; ++i) {
			final FontEntry spec = records[i];
			// An empty name list matches any name, so the inner loop is skipped.
			boolean matches = 0 == spec.names.length;
			for (int j = 0; j < spec.names.length && !matches; ++j) {
				matches |= localeName.equals(spec.names[j]);
			}
			if (matches) {
				active = spec;
				break;
			}
		}
	}

	/**
	 * Gets a metrics instance as per the active font entry.
	 */
	public static TextMetrics findMetrics(final int weight) {
		final FontEntry active = FontCatalog.active;
		if (null == active)
			return null;
		TextMetrics metrics = null;
		for (int j = 0, jend = active.codes.length; j < jend; ++j) {
			if (active.weights[j] == weight) {
				// Codes and weights are parallel arrays, so the first equal weight picks its
				// registry slot; with no equal weight null is returned.
				metrics = TextMetrics.registry[active.codes[j]];
				break;
			}
		}
		return metrics;
	}

}
