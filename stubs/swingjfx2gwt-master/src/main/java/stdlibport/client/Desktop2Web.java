// Stand-in for the swingjfx2gwt template's entry point: convert2GWT puts the jframeClass in place of IsaiahTv.
package stdlibport.client;

public class Desktop2Web
{
	public void onModuleLoad() {
		new IsaiahTv();
	}
}
