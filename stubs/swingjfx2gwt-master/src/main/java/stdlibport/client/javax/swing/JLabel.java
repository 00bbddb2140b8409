// Stand-in for the swingjfx2gwt port of JLabel: only what the example calls, rendering nothing.
package stdlibport.client.javax.swing;

public class JLabel
{
	public JLabel(String text) {}
}
