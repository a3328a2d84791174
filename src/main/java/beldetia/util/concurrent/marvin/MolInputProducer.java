/*
 * Feeds molecules by reading from a sequence of importers one after another, moving to the next
 * importer once the current one returns null, and wrapping IO failures in ExecutionException. Both
 * hasNext and getNext call advance, which keeps one read-ahead molecule in next. Repeated hasNext
 * calls therefore read nothing more until getNext hands that molecule out and clears it.
 */
package beldetia.util.concurrent.marvin;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.util.concurrent.InputProducer;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

/**
 * @see MolImporter
 */
public class MolInputProducer implements InputProducer {

    private MolImporter[] importers = null;
    private int index = 0;
    private Molecule next = null;

    public MolInputProducer() throws ExecutionException {
        try {
            this.importers = new MolImporter[]{new MolImporter(System.in)};
        } catch (IOException e) {
            throw new ExecutionException(e);
        }
    }

    public MolInputProducer(MolImporter importer) {
        this(new MolImporter[]{importer});
    }

    public MolInputProducer(MolImporter[] importers) {
        this.importers = importers;
    }

    @Override
    public boolean hasNext() throws InterruptedException, ExecutionException {
        advance();
        return next != null;
    }

    @Override
    public Object getNext() throws InterruptedException, ExecutionException {
        try {
            advance();
            return next;
        } finally {
            next = null; //fetched.
        }
    }

    private void advance() throws ExecutionException {
        try {
            // index only grows, so an exhausted importer is never read again; once all importers
            // are done, next stays null, hasNext reports false and getNext returns null.
            while (next == null && index < importers.length) {
                next = read(importers[index]);
                if (next == null) {
                    index += 1;
                }
            }
        } catch (IOException e) {
            throw new ExecutionException(e);
        }
    }

    protected Molecule read(MolImporter importer) throws IOException {
        return importer.read();
    }

    @Override
    public void close() throws ExecutionException {
        try {
            for (int i = 0; i < importers.length; i++) {
                importers[i].close();
            }
        } catch (IOException e) {
            throw new ExecutionException(e);
        }
    }
}
