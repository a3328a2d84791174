package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.io.Encoding;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * File writing for the load and save module of a panel. Write errors are shown by the panel.
 */
public abstract class LoadSaveBase {

    /**
     * The panel the module works for.
     */
    protected MolPanel molPanel = null;

    /**
     * Writes or appends text in the default encoding.
     *
     * @return true if the file was written
     */
    protected boolean simpleWrite(File file, String s, boolean append) {
        try {
            return simpleWrite(file, s.getBytes(Encoding.DEFAULT.name()), append);
        } catch (IOException e) {
            molPanel.getErrorDisplay().error("Cannot write file " + file.getName(), e);
            return false;
        }
    }

    /**
     * Writes or appends text, with each "\n" written as the given line ending.
     */
    protected boolean simpleWrite(File file, String s, boolean append, String eol) {
        return simpleWrite(file, s.replace("\n", eol), append);
    }

    /**
     * Writes or appends bytes.
     *
     * @return true if the file was written
     */
    protected boolean simpleWrite(File file, byte[] bytes, boolean append) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file, append);
            out.write(bytes);
            return true;
        } catch (IOException e) {
            molPanel.getErrorDisplay().error("Cannot write file " + file.getName(), e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Replaces the bytes from <code>start</code> to <code>end</code> (exclusive) of the file with
     * <code>bytes</code>, moving the rest of the file after them. Binary and text content are
     * written as they are.
     *
     * @param binary whether the content is of a binary format
     */
    protected void replaceFileContents(RandomAccessFile raf, long start, long end, byte[] bytes,
            boolean binary) throws IOException {
        byte[] tail = new byte[(int) (raf.length() - end)];
        raf.seek(end);
        raf.readFully(tail);
        raf.seek(start);
        raf.write(bytes);
        raf.write(tail);
        raf.setLength(start + bytes.length + tail.length);
    }
}
