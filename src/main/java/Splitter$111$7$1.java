/**
 * Shows a wait message and disables the whole dialog while reindexing.
 */
class Splitter$111$7$1 implements java.lang.Runnable {
    final Splitter$111$7 task;
    Splitter$111$7$1(Splitter$111$7 task) {
      this.task = task;
    }
    @Override
    public void run() {
      task.searchUI.searchInfoLabel.setText("Refreshing search index, please wait...");
      Splitter.recursiveSetEnabled(task.searchUI.searchInfoLabel.getShell(), false);
    }
  }
