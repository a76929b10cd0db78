import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Text;

/**
 * Enter starts a search and the cancel icon clears this field. The listener is also attached to
 * the participant filter field.
 */
class Splitter$111$6 extends SelectionAdapter {

  final Text text;
  final TextSearchUIDef this$1;
  Splitter$111$6(TextSearchUIDef searchUI, Text text) {
    this$1 = searchUI;
    this.text = text;
    super();
  }

  public void widgetDefaultSelected(SelectionEvent e) {
    try {
      // 256 is the cancel-icon detail of a search field
      if (e.detail == 256) {
        text.setText("");
      } else {
        this.this$1.doSearch();
      }
    } catch (Throwable t) {
      throw new RuntimeException(t);
    }
  }

  }
