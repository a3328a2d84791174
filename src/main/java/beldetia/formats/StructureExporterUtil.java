/*
 * Implements the document exporter interface by passing each call, with its arguments unchanged,
 * to the static MolExporter method of the same name, so every result and every IOException comes
 * from MolExporter.
 */
package beldetia.formats;

import beldetia.core.spi.StructureExporterIface;
import beldetia.struc.MDocument;

import java.io.IOException;

/**
 * The document exporter that {@link MDocument} loads by name.
 */
public class StructureExporterUtil implements StructureExporterIface {

    /**
     * The param value is not checked here and is passed on as given.
     */
    public String convertToString(MDocument doc, String format, int param) throws IOException {
        return MolExporter.convertToString(doc, format, param);
    }

    public String exportToFormat(MDocument doc, String format) throws IOException {
        return MolExporter.exportToFormat(doc, format);
    }

    public byte[] exportToBinFormat(MDocument doc, String format) throws IOException {
        return MolExporter.exportToBinFormat(doc, format);
    }

    /**
     * The result is typed only as Object, so callers must know what MolExporter returns for the
     * format they ask for.
     */
    public Object exportToObject(MDocument doc, String format) throws IOException {
        return MolExporter.exportToObject(doc, format);
    }
}
