import org.vafada.swtcalendar.SWTCalendarEvent;
import org.vafada.swtcalendar.SWTCalendarListener;

/**
 * Starts a new search each time the calendar's date changes.
 */
class Splitter$112$1 implements SWTCalendarListener {
  
  final CalendarSearchUIDef searchUI;
  Splitter$112$1(CalendarSearchUIDef searchUI) {
    this.searchUI = searchUI;
  }
  
  @Override
  public void dateChanged(SWTCalendarEvent event) {
    try {
      searchUI.doSearch();
    } catch (Throwable t) {
      throw new RuntimeException(t);
    }
  }
}
