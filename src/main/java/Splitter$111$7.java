import org.eclipse.swt.widgets.Composite;

/**
 * Reindexing runs on this runnable's own thread, between the two inMainThread2 calls that lock and
 * unlock the dialog.
 */
class Splitter$111$7 implements java.lang.Runnable {
    final Splitter.SearchUIDef thisDef;
    final TextSearchUIDef searchUI;
    Splitter$111$7(TextSearchUIDef searchUI, Splitter.SearchUIDef thisDef) {
      this.searchUI = searchUI;
      this.thisDef = thisDef;
    }

    @Override
    public void run() {
    searchUI.splitter.inMainThread2(new Splitter$111$7$1(this), new Composite[]{searchUI.resultsTable});
    MessagesDict.dtmReindexSearchTables();
    searchUI.splitter.inMainThread2(new Splitter$111$7$2(this), new Composite[]{searchUI.resultsTable});
    }
  }
