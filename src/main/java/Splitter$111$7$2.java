import java.io.IOException;
import java.util.ArrayList;

/**
 * Re-enables the dialog, then reads the filters through computeSearchResults, which touches
 * widgets and so must run where SWT allows widget access.
 */
class Splitter$111$7$2 implements java.lang.Runnable {
    final Splitter$111$7 task;
    Splitter$111$7$2(Splitter$111$7 task) {
      this.task = task;
    }
    @Override
    public void run() {
      Splitter.recursiveSetEnabled(task.searchUI.searchInfoLabel.getShell(), true);
      ArrayList<MessagesDict.SearchResult> searchResults = task.searchUI.computeSearchResults();
      try {
        task.searchUI.splitter.populateSearchResultsWithTextMessages(searchResults, task.thisDef, task.searchUI.resultsTable);
      } catch (IOException ioe) {
        throw new RuntimeException(ioe);
      }
    }
  }
