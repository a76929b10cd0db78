import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows or hides the participant filter area with its checkbox. The text field itself stays
 * enabled, so computeSearchResults goes by the checkbox state, not by the field.
 */
class Splitter$111$3 extends SelectionAdapter {
  final GridData participantFilterData;
  final Composite participantFilteringMaster;
  final Shell searchDialog;

  final TextSearchUIDef this$1;

  Splitter$111$3(TextSearchUIDef searchUI, GridData participantFilterData, Composite participantFilteringMaster,
      Shell searchDialog) {
    this$1 = searchUI;
    this.participantFilterData = participantFilterData;
    this.participantFilteringMaster = participantFilteringMaster;
    this.searchDialog = searchDialog;
    super();
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    Button enableParticpantFiltering2 = (Button) e.getSource();
    boolean enabled = enableParticpantFiltering2.getSelection();
    this.participantFilterData.exclude = !enabled;
    this.participantFilteringMaster.setVisible(enabled);
    this.participantFilteringMaster.layout();
    this.searchDialog.layout();
  }
}
