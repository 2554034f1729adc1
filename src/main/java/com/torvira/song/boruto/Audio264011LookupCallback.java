package com.torvira.song.boruto;

/**
 * Callback for data lookup
 */
final class Audio264011LookupCallback implements DataLookup.DataCallback {

	/**
	 * Holds the activity and the item given at construction; onResult passes both back with the
	 * result, so the result stays tied to this item.
	 */
	final Audio264011 activity;
	final AudioItem item;

	Audio264011LookupCallback(Audio264011 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStatus(String status, int statusCode) {
		// Only codes -3 and -1 overwrite lookupStatusMessage; any other code leaves the previous
		// message in place.
		switch (statusCode) {
			case -3:
			case -1:
				// Keep the status message for these status codes
				activity.lookupStatusMessage = status;
				break;
			default:
				// All other status codes are ignored
				break;
		}
	}

	@Override
	public final void onResult(LookupResult result) {
		// Pass the lookup result on to the activity
		Audio264011.applyLookupResult(activity, item, result);
	}
}
