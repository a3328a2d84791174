/*
 * Reads R-logic settings from property 50 of one tree node and hands them to the Markush builder.
 * The data is a count byte followed by that many entries. Each entry gives an R-group index, a
 * range string, a range flag and a logic value.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.MarkushStructureBuilder;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.util.ConversionUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

public class SkcRLogicParser<A, B> {

    private final transient MarkushStructureBuilder<A, B> markushBuilder;

    private final transient SkcTreeNode treeNode;

    public SkcRLogicParser(SkcTreeNode treeNode, MarkushStructureBuilder<A, B> markushBuilder) {
        this.treeNode = treeNode;
        this.markushBuilder = markushBuilder;
    }

    public void parse() {
        Iterator<Map.Entry<Integer, byte[]>> iterator = treeNode.getPropertyIterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, byte[]> entry = iterator.next();
            if (entry.getKey() == 50) {
                readRLogicEntries(entry.getValue());
            }
        }
    }

    private void readRLogicEntries(byte[] logicData) {
        int position = 0;
        int rgroupIndex, byteCount, logic;
        boolean isrange;
        // joinToInt gets a start and an end position one byte apart, so each call reads a single
        // byte; the increments move position past it.
        int counter = ConversionUtil.joinToInt(logicData, position, ++position);
        for (int i = 0; i < counter; i++) {
            rgroupIndex = ConversionUtil.joinToInt(logicData, position++, position);
            byteCount = ConversionUtil.joinToInt(logicData, position++, position);
            // The slice starts one byte back, at the length byte itself, and covers the byteCount
            // string bytes after it.
            final String range = SkcParserUtil.readString(
                    Arrays.copyOfRange(logicData, position - 1, position + byteCount));
            // Each entry takes 4 + byteCount bytes: with byteCount 3, the next entry starts 7
            // bytes later.
            position += byteCount;
            isrange = logicData[position++] == 1;
            logic = logicData[position++] & 0xFF;
            markushBuilder.setRLogicRange(rgroupIndex, range);
            markushBuilder.setRLogic(rgroupIndex, logic, isrange);
        }
    }
}
