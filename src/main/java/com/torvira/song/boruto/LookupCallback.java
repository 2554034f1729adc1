package com.torvira.song.boruto;

final class LookupCallback implements DataLookup.DataCallback {

	LookupCallback (Audio264013 parent, AudioItem item) {
		this.parent = parent;
		this.item = item;
	}
	
	final Audio264013 parent;
	
	final AudioItem item;
	
	/**
	 * The callback method invoked on success.
	 * 
	 * @param result The data. 
	 */
	@Override
	public final void onResult (LookupResult result) {
		parent.applyLookupResult(item, result);
	}

	/**
	 * The callback method invoked on failure.
	 * 
	 * @param errorMessage The error message. 
	 * @param responseCode The response code. 
	 */
	@Override
	public final void onStatus (String errorMessage, int responseCode) {
		// Only response codes -3 and -1 record the message in parent.lookupError. Any other code
		// is dropped without effect, and onResult is not called.
		switch (responseCode) {
		case -3:
			/* Falls through */
		case -1:
			parent.lookupError = errorMessage;
			break;
		default:
			break;
		}
	}
}
