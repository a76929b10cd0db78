// Shared by the export wizard pages (res/dig). The program calls these functions, and the pages
// call the program's functions (updateExportOption, addRemoveConversation, identifyProfile).

// The chosen download is being unpacked: hide the choose buttons and show the note.
function showUnzipping() {
	$('.choose-button').hide();
	$('#unzipping').show();
}

// The value of a query parameter of this page's URL, or null.
function queryParam(name) {
	var pairs = window.location.search.substring(1).split('&');
	for (var i = 0; i < pairs.length; i++) {
		var kv = pairs[i].split('=');
		if (kv[0] === name) {
			return kv.length > 1 ? decodeURIComponent(kv[1].replace(/\+/g, ' ')) : '';
		}
	}
	return null;
}
