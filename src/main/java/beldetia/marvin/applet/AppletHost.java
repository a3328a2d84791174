package beldetia.marvin.applet;

import beldetia.marvin.applet.javascript.JavaScriptEvaluator;
import beldetia.marvin.applet.javascript.MJSObject;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Applet host example: a stand-in for the web browser that runs one of the applets (JMView,
 * JMSketch) from the command line. It does the browser's part: it gives the applet its
 * parameters, code base and context, shows it in a window, calls init and start, and stop and
 * destroy when the window is closed. The JavaScript of the page is stood in for by an object that
 * prints each call the page would receive to the standard output.
 * <p>
 * Usage: {@code AppletHost <applet class> [name=value ...]}; the parameters width and height set
 * the size of the window. The code base and document base are the current directory.
 */
public class AppletHost implements AppletStub, AppletContext {

    private final Map<String, String> params;
    private final Map<String, InputStream> streams = new HashMap<String, InputStream>();
    private final URL base;
    private Applet applet = null;
    private JFrame frame = null;
    private boolean active = false;

    private AppletHost(Map<String, String> params) throws MalformedURLException {
        this.params = params;
        this.base = new File(".").getAbsoluteFile().toURI().toURL();
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("Usage: AppletHost <applet class> [name=value ...]");
            System.exit(1);
        }
        Map<String, String> params = new HashMap<String, String>();
        for (String arg : Arrays.asList(args).subList(1, args.length)) {
            int i = arg.indexOf('=');
            params.put(i > 0 ? arg.substring(0, i) : arg, i > 0 ? arg.substring(i + 1) : "");
        }
        JavaScriptEvaluator.setTestingInstance(new PageScript());
        final AppletHost host = new AppletHost(params);
        host.applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        host.applet.setStub(host);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                host.frame = new JFrame(host.applet.getClass().getSimpleName());
                host.frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
                host.frame.getContentPane().add(host.applet);
                host.frame.setSize(host.getSize("width", 640), host.getSize("height", 480));
                host.frame.setVisible(true);
            }
        });
        host.applet.init();
        host.active = true;
        host.applet.start();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                host.frame.validate();
                host.frame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        host.active = false;
                        host.applet.stop();
                        host.applet.destroy();
                        host.frame.dispose();
                    }
                });
            }
        });
    }

    private int getSize(String name, int defaultValue) {
        try {
            return Integer.parseInt(params.get(name));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    // AppletStub

    public boolean isActive() {
        return active;
    }

    public URL getDocumentBase() {
        return base;
    }

    public URL getCodeBase() {
        return base;
    }

    public String getParameter(String name) {
        return params.get(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
        frame.setSize(width, height);
    }

    // AppletContext

    public AudioClip getAudioClip(URL url) {
        return Applet.newAudioClip(url);
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
        return name.equals(params.get("name")) ? applet : null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.singletonList(applet));
    }

    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    public void showDocument(URL url, String target) {
        System.out.println("showDocument(" + url + ", " + target + ")");
    }

    public void showStatus(String status) {
        System.out.println("status: " + status);
    }

    public void setStream(String key, InputStream stream) {
        if (stream != null) {
            streams.put(key, stream);
        } else {
            streams.remove(key);
        }
    }

    public InputStream getStream(String key) {
        return streams.get(key);
    }

    public Iterator<String> getStreamKeys() {
        return streams.keySet().iterator();
    }

    /**
     * The JavaScript of the page: prints each call to the standard output. Members and slots are
     * kept, so what is set can be read back.
     */
    private static class PageScript implements MJSObject {

        private final Map<Object, Object> members = new HashMap<Object, Object>();

        public Object call(String methodName, Object... args) {
            System.out.println("JavaScript call: " + methodName + Arrays.toString(args));
            return null;
        }

        public Object eval(String script) {
            System.out.println("JavaScript eval: " + script);
            return null;
        }

        public Object getMember(String name) {
            System.out.println("JavaScript getMember: " + name);
            return members.get(name);
        }

        public Object getSlot(int index) {
            System.out.println("JavaScript getSlot: " + index);
            return members.get(index);
        }

        public void removeMember(String name) {
            System.out.println("JavaScript removeMember: " + name);
            members.remove(name);
        }

        public void setMember(String name, Object value) {
            System.out.println("JavaScript setMember: " + name + "=" + value);
            members.put(name, value);
        }

        public void setSlot(int index, Object value) {
            System.out.println("JavaScript setSlot: " + index + "=" + value);
            members.put(index, value);
        }
    }
}
