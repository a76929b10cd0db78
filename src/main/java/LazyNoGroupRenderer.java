import org.eclipse.nebula.widgets.gallery.NoGroupRenderer;

/**
 * Gallery group renderer for virtual items: one group without a header, of which only the
 * visible items are painted or created.
 */
public class LazyNoGroupRenderer extends NoGroupRenderer {

	public LazyNoGroupRenderer() {
		super();
	}
}
