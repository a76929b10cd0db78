import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows or hides the device combo and its container together with the device-filter checkbox.
 */
class Splitter$111$2 extends SelectionAdapter {
  final GridData deviceFilterData;
  final Composite deviceFilteringMaster;
  final Shell searchDialog;

  final TextSearchUIDef this$1;

  Splitter$111$2(TextSearchUIDef searchUI, GridData deviceFilterData, Composite deviceFilteringMaster, Shell searchDialog) {
    this$1 = searchUI;
    this.deviceFilterData = deviceFilterData;
    this.deviceFilteringMaster = deviceFilteringMaster;
    this.searchDialog = searchDialog;
    super();
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    Button enableDeviceFiltering2 = (Button) e.getSource();
    boolean enabled = enableDeviceFiltering2.getSelection();
    this.this$1.deviceFilterCombo.setEnabled(enabled);
    // Assumes the combo's layout data is a GridData, as set when the combo was created. Any other
    // type fails this cast.
    GridData deviceFilterComboData = (GridData) this.this$1.deviceFilterCombo.getLayoutData();
    deviceFilterComboData.exclude = !enabled;
    this.deviceFilterData.exclude = !enabled;
    this.this$1.deviceFilterCombo.setVisible(enabled);
    this.deviceFilteringMaster.setVisible(enabled);
    this.deviceFilteringMaster.layout();
    this.searchDialog.layout();
  }
}
