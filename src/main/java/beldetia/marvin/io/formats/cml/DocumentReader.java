package beldetia.marvin.io.formats.cml;

import beldetia.common.util.ColorParser;
import beldetia.formats.MolFormatException;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MFont;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Reads the document level parts of an MRV document: the set colours, fonts and line thicknesses,
 * the page settings, and the steps that end the reading of a document.
 */
public class DocumentReader {

    /** Value of a set that has the default colour. */
    private static final String DEFAULT_COLOR = "D";

    /** Value of a set that has no colour. */
    private static final String NO_COLOR = "N";

    /**
     * Converts the attachment points of the structures of a read document and expands the
     * S-groups that are shown expanded, as it is done for a read molecule.
     *
     * @param useSgroupAPO whether the atoms had S-group attachment points, which leave the
     *                     R-group attachments as they are
     */
    static void postProcessDocument(MDocument doc, boolean useSgroupAPO) {
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject o = doc.getObject(i);
            if (o instanceof MChemicalStruct) {
                Molecule mol = (Molecule) ((MChemicalStruct) o).getMoleculeGraph();
                if (!useSgroupAPO) {
                    MolImportUtil.convertRgroupAttachments(mol);
                }
                MolImportUtil.convertAttachments(mol.getGraphUnion());
                mol.setGUIContracted(false);
            }
        }
    }

    /**
     * Resolves the references of the graphics objects of a read document and adds the electron
     * containers, whose electrons refer to atoms.
     */
    static void endObjectReading(MDocument doc, Map objMap, List<Object> atomSetPts,
                                 List<Object> eflowPts, List<Object> electrons) throws MolFormatException {
        MObjectReader.resolvePoints(doc, objMap, atomSetPts, eflowPts);
        if (electrons != null) {
            for (Object o : electrons) {
                doc.addObject((MObject) o);
            }
        }
    }

    /**
     * Reads a set colour list such as "0:#ff0000,1:D,2:N". Type 1 gives an Integer colour for a
     * set; type 2, for extra labels, gives a Long with up to two colours, written as
     * "#ff0000|#00ff00". The default and no-colour sets give "D" and "N".
     *
     * @return the values by set index, or null if the text is null
     */
    static Map<Integer, Object> readSetRGB(String str, String propertyName, int type)
            throws MolFormatException {
        if (str == null) {
            return null;
        }
        Map<Integer, Object> map = new HashMap<Integer, Object>();
        StringTokenizer st = new StringTokenizer(str, ", \t\n\r");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            int ptr = token.indexOf(':');
            try {
                if (ptr < 0) {
                    throw new IllegalArgumentException();
                }
                Integer key = Integer.valueOf(token.substring(0, ptr));
                String value = token.substring(ptr + 1);
                if (value.equals(DEFAULT_COLOR) || value.equals(NO_COLOR)) {
                    map.put(key, value);
                } else if (type == 2) {
                    int bar = value.indexOf('|');
                    long rgb = parseRGB(bar < 0 ? value : value.substring(0, bar));
                    if (bar >= 0) {
                        rgb |= ((long) parseRGB(value.substring(bar + 1))) << 32;
                    }
                    map.put(key, Long.valueOf(rgb));
                } else {
                    map.put(key, Integer.valueOf(parseRGB(value)));
                }
            } catch (IllegalArgumentException e) {
                throw new MolFormatException("MDocument property \"" + propertyName
                        + "\" is in bad format");
            }
        }
        return map;
    }

    private static int parseRGB(String s) {
        return ColorParser.parseColor(s).getRGB() & 0xffffff;
    }

    static void setAtomSetRGB(MDocument doc, Map<Integer, Object> rgbs) {
        if (rgbs != null) {
            for (Map.Entry<Integer, Object> e : rgbs.entrySet()) {
                int i = e.getKey();
                if (e.getValue() instanceof Integer) {
                    doc.setAtomSetRGB(i, (Integer) e.getValue());
                } else {
                    doc.setAtomSetColorMode(i, colorMode(e.getValue()));
                }
            }
        }
    }

    static void setBondSetRGB(MDocument doc, Map<Integer, Object> rgbs) {
        if (rgbs != null) {
            for (Map.Entry<Integer, Object> e : rgbs.entrySet()) {
                int i = e.getKey();
                if (e.getValue() instanceof Integer) {
                    doc.setBondSetRGB(i, (Integer) e.getValue());
                } else {
                    doc.setBondSetColorMode(i, colorMode(e.getValue()));
                }
            }
        }
    }

    static void setExtraLabelSetRGB(MDocument doc, Map<Integer, Object> rgbs) {
        if (rgbs != null) {
            for (Map.Entry<Integer, Object> e : rgbs.entrySet()) {
                int i = e.getKey();
                if (e.getValue() instanceof Long) {
                    long rgb = (Long) e.getValue();
                    doc.setExtraLabelSetRGBs(i, (int) rgb, (int) (rgb >>> 32));
                } else {
                    doc.setExtraLabelSetColorMode(i, colorMode(e.getValue()));
                }
            }
        }
    }

    private static int colorMode(Object value) {
        return NO_COLOR.equals(value) ? MDocument.SETCOLOR_COLORLESS : MDocument.SETCOLOR_DEFAULT;
    }

    static void setAtomSetFont(MDocument doc, Map<Integer, MFont> fonts) {
        if (fonts != null) {
            for (Map.Entry<Integer, MFont> e : fonts.entrySet()) {
                doc.setAtomSetFont(e.getKey(), e.getValue());
            }
        }
    }

    static void setBondSetThickness(MDocument doc, Map<Integer, Double> thicknesses) {
        if (thicknesses != null) {
            for (Map.Entry<Integer, Double> e : thicknesses.entrySet()) {
                doc.setBondSetThickness(e.getKey(), e.getValue());
            }
        }
    }

    static void setPageEnabled(PageSettings settings, String value) {
        if (value != null) {
            settings.setEnabled(Boolean.parseBoolean(value));
        }
    }

    /**
     * The page is written 1-based.
     */
    static void setSelectedPage(PageSettings settings, String value) throws MolFormatException {
        if (value != null) {
            settings.setSelectedPage(readInt(value, "multipageSelectedPage") - 1);
        }
    }

    static void setColumnCount(PageSettings settings, String value) throws MolFormatException {
        if (value != null) {
            settings.setColumnCount(readInt(value, "multipageColumnCount"));
        }
    }

    static void setRowCount(PageSettings settings, String value) throws MolFormatException {
        if (value != null) {
            settings.setRowCount(readInt(value, "multipageRowCount"));
        }
    }

    private static int readInt(String value, String propertyName) throws MolFormatException {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new MolFormatException("MDocument property \"" + propertyName
                    + "\" is in bad format, integer expected.");
        }
    }
}
