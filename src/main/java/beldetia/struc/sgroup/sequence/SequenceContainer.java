/*
 * Keeps an ordered list of sequences and answers which one holds a given amino-acid sgroup,
 * scanning in insertion order and stopping at the first match.
 */
package beldetia.struc.sgroup.sequence;

import beldetia.struc.sgroup.AminoAcidSgroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SequenceContainer implements Iterable<Sequence> {
    private List<Sequence> sequences;

    public SequenceContainer() {
        this.sequences = new ArrayList<Sequence>();
    }

    public void addSequence(Sequence sequence) {
        sequences.add(sequence);
    }

    public Sequence getSequence(int index) {
        return sequences.get(index);
    }

    public int getSequenceCount() {
        return sequences.size();
    }

    public boolean contains(AminoAcidSgroup aminoAcid) {
        return getSequence(aminoAcid) != null;
    }

    /**
     * Returns the first sequence whose rows hold this exact instance, or null; contains relies on
     * this null result.
     */
    public Sequence getSequence(AminoAcidSgroup aminoAcid) {
        for (Sequence sequence : sequences) {
            if (sequence.contains(aminoAcid)) {
                return sequence;
            }
        }
        return null;
    }

    /**
     * Totals the amino acids of all sequences, each of which sums its own row sizes.
     */
    public int getAminoAcidCount() {
        int size = 0;
        for (Sequence sequence : sequences) {
            size += sequence.getAminoAcidCount();
        }
        return size;
    }

    @Override
    public Iterator<Sequence> iterator() {
        return sequences.iterator();
    }
}
