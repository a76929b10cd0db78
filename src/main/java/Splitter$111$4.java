import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * Search button handler. doSearch only starts a thread, so the button is re-enabled once that
 * thread has started, not when results arrive.
 */
class Splitter$111$4 extends SelectionAdapter {
  final Button refreshResultsButton;
  
  final TextSearchUIDef this$1;

  Splitter$111$4(TextSearchUIDef searchUI, Button refreshResultsButton) {
    this$1 = searchUI;
    this.refreshResultsButton = refreshResultsButton;
    super();
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    refresh();
  }

  public void widgetDefaultSelected(SelectionEvent e) {
    refresh();
  }

  private void refresh() {
    try {
      this.refreshResultsButton.setEnabled(false);
      this.this$1.doSearch();
      this.refreshResultsButton.setEnabled(true);
    } catch (Throwable t) {
      throw new RuntimeException(t);
    }
  }
}
