/*
 * Shows one record of a molecule file at a time and steps through the records. setFile resets all
 * state and opens the file once to count its records. It then clamps the requested index and hands
 * it to showRecord, which reopens the file, seeks the record, reads it and fires "molPosition".
 * The canvas paints from the shared molecule field and caches a rendered image sized to itself;
 * setting image to null forces a redraw. The step buttons call showRecord with record plus or
 * minus one, and updateControls enables them from record and count.
 */
package beldetia.marvin.common.swing;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Shows the molecules of a file one at a time, with buttons to step through the records. The
 * shown record (counted from 0) is reported as the "molPosition" property.
 */
public class MoleculeViewer extends JPanel {

    private static final long serialVersionUID = 6146203452357683052L;

    private static final int SIZE = 200;

    private String path = null;
    /**
     * A value of -1 means no record has been shown since the last reset.
     */
    private int record = -1;
    private int count = 0;
    private Molecule molecule = null;
    private Image image = null;

    private final JLabel label = new JLabel(" ", SwingConstants.CENTER);
    private final JButton previous = new JButton("<");
    private final JButton next = new JButton(">");

    private final JComponent canvas = new JComponent() {
        private static final long serialVersionUID = 1L;

        @Override
        protected void paintComponent(Graphics g) {
            if (molecule == null || getWidth() <= 0 || getHeight() <= 0) {
                return;
            }
            // Renders only when there is no cached image or the canvas size changed. If draw
            // returns null, each later paint tries again.
            if (image == null || image.getWidth(null) != getWidth() || image.getHeight(null) != getHeight()) {
                image = draw(molecule, getWidth(), getHeight());
            }
            if (image != null) {
                g.drawImage(image, 0, 0, null);
            }
        }
    };

    /**
     * Creates an empty viewer.
     */
    public MoleculeViewer() {
        super(new BorderLayout());
        canvas.setPreferredSize(new Dimension(SIZE, SIZE));
        JPanel buttons = new JPanel(new BorderLayout());
        buttons.add(previous, BorderLayout.WEST);
        buttons.add(label, BorderLayout.CENTER);
        buttons.add(next, BorderLayout.EAST);
        add(canvas, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        ActionListener step = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // For example, with record 2 the next button asks for 3. An index outside 0 to
                // count - 1 is ignored by showRecord.
                showRecord(record + ((e.getSource() == next) ? 1 : -1));
            }
        };
        previous.addActionListener(step);
        next.addActionListener(step);
        updateControls();
    }

    /**
     * Shows the first record of a file, from which all the records can be reached.
     */
    public MoleculeViewer(String path) {
        this(path, 0);
    }

    /**
     * Shows a record of a file.
     */
    public MoleculeViewer(String path, int record) {
        this();
        setFile(path, record);
    }

    /**
     * Counts the records of a file and shows one of them.
     */
    public void setFile(String path, int record) {
        this.path = path;
        count = 0;
        // The reset comes before reading, so a file that cannot be opened leaves an empty viewer
        // with no record.
        this.record = -1;
        molecule = null;
        image = null;
        label.setText(" ");
        MolImporter importer = null;
        try {
            importer = new MolImporter(path);
            // Each skip that does not report the end adds one, so count is the number of records
            // skipped before the end is reached.
            for (importer.skipRecord(); !importer.isEndReached(); importer.skipRecord()) {
                ++count;
            }
        } catch (IOException e) {
            label.setText("Cannot read the file");
        } finally {
            close(importer);
        }
        updateControls();
        repaint();
        // Clamps the requested index, so record 5 with count 3 shows record 2. With count 0 the
        // index becomes 0, which showRecord rejects, so nothing is shown and no event fires.
        showRecord(Math.max(0, Math.min(record, count - 1)));
    }

    /**
     * Returns the number of records of the file.
     */
    public int getRecordCount() {
        return count;
    }

    /**
     * Reads and shows a record of the file.
     */
    public void showRecord(int index) {
        // Rejected indexes change nothing and fire no event.
        if (path == null || index < 0 || index >= count) {
            return;
        }
        int old = record;
        MolImporter importer = null;
        try {
            importer = new MolImporter(path);
            importer.seekRecord(index, null);
            molecule = importer.read();
            record = index;
            label.setText((index + 1) + " / " + count);
        } catch (IOException e) {
            molecule = null;
            // On a read failure record still moves to the index, so the buttons and "molPosition"
            // follow the request while the canvas stays blank.
            record = index;
            label.setText("Cannot read record " + (index + 1));
        } finally {
            close(importer);
        }
        image = null;
        updateControls();
        repaint();
        // The old value is null when nothing was shown before. Showing the same record again fires
        // nothing, because equal non-null values are not reported.
        firePropertyChange("molPosition", (old >= 0) ? Integer.valueOf(old) : null, Integer.valueOf(record));
    }

    /**
     * Empties the viewer and lets the molecule go.
     */
    public void clear() {
        path = null;
        record = -1;
        count = 0;
        molecule = null;
        image = null;
        label.setText(" ");
        updateControls();
        repaint();
    }

    private void updateControls() {
        // For example, with record 0 and count 1 both buttons are disabled.
        previous.setEnabled(record > 0);
        next.setEnabled(record + 1 < count);
    }

    private static Image draw(Molecule mol, int width, int height) {
        try {
            // A 200 by 150 canvas gives "image:w200,h150". Any result that is not an Image becomes
            // null.
            Object o = MolExporter.exportToObject(mol, "image:w" + width + ",h" + height);
            return (o instanceof Image) ? (Image) o : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static void close(MolImporter importer) {
        if (importer != null) {
            try {
                importer.close();
            } catch (IOException e) {
            }
        }
    }
}
