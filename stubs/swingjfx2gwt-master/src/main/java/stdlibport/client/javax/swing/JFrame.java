// Stand-in for the swingjfx2gwt port of JFrame: only what the example calls, rendering nothing.
package stdlibport.client.javax.swing;

public class JFrame
{
	public void setTitle(String title) {}

	public void add(JLabel label) {}

	public void setSize(int width, int height) {}

	public void setVisible(boolean visible) {}
}
