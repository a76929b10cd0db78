import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Clears the search text from the fallback toolbar button.
 */
class Splitter$111$5 extends SelectionAdapter {
  final TextSearchUIDef this$1;

  Splitter$111$5(TextSearchUIDef searchUI) {
    this$1 = searchUI;
    super();
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    this.this$1.text.setText("");
  }
}
