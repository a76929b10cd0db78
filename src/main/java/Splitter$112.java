/**
 * Calendar search definition (TEXTMESSAGE): browses messages by calendar day. Splitter$112$1
 * re-runs doSearch on every date change of the SWTCalendar.
 */
class Splitter$112 {

	final Splitter splitter;

	Splitter$112(Splitter splitter) {
		this.splitter = splitter;
	}

	void doSearch() {
		throw new UnsupportedOperationException("Splitter$112.doSearch : not yet implemented");
	}
}
