import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

// Stands in for the applet host (browser plug-in, appletviewer): a Frame holding the applet.
public class agrX5Viewer {

	static agrX5 open() {
		Frame frm = new Frame("AGGRESSOR");
		agrX5 agr = new agrX5();
		frm.add(agr);
		frm.addNotify(); // init() measures fonts through getGraphics()
		agr.init();
		// Runs after addNotify, because the frame's insets are only known once its peer exists.
		fit(frm, agr);
		// The applet may change its own size, as the board change does, and the frame is refitted
		// each time.
		agr.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				fit(frm, agr);
			}
		});
		frm.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		frm.setVisible(true);
		// start() only once the frame is showing, as an applet host would call it.
		agr.start();
		return agr;
	}

	// frame follows the applet's size
	static void fit(Frame frm, agrX5 agr) {
		Insets ins = frm.getInsets();
		frm.setSize(agr.getWidth() + ins.left + ins.right, agr.getHeight() + ins.top + ins.bottom);
	}

	public static void main(String[] args) {
		open();
	}
}
