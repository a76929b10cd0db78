import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Toggles the date-range calendars with the date checkbox. Each exclude flag is paired with
 * visibility so that hidden controls take no layout space.
 */
class Splitter$111$1 extends SelectionAdapter {
  final RowData startCompositeData;
  final RowData endCompositeData;
  final Composite calendars;
  final GridData calendarsData;
  final Shell searchDialog;

  final TextSearchUIDef this$1;

  Splitter$111$1(TextSearchUIDef searchUI, RowData startCompositeData, RowData endCompositeData, Composite calendars,
      GridData calendarsData, Shell searchDialog) {
    this$1 = searchUI;
    this.startCompositeData = startCompositeData;
    this.endCompositeData = endCompositeData;
    this.calendars = calendars;
    this.calendarsData = calendarsData;
    this.searchDialog = searchDialog;
    super();
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    Button enableDate2 = (Button) e.getSource();
    boolean enabled = enableDate2.getSelection();
    this.this$1.calStart.setEnabled(enabled);
    this.this$1.calEnd.setEnabled(enabled);
    this.startCompositeData.exclude = !enabled;
    this.endCompositeData.exclude = !enabled;
    this.calendars.setVisible(enabled);
    this.calendarsData.exclude = !enabled;
    // The inner composite is laid out first, flushing cached sizes down its tree, so that the
    // dialog then sees its new size.
    this.calendars.layout(true, true);
    this.searchDialog.layout(true, true);
  }
}
