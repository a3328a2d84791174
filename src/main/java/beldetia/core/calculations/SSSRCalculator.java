package beldetia.core.calculations;

import beldetia.struc.Gearch;
import beldetia.struc.Smolecule;
import beldetia.struc.StaticMolecule;
import beldetia.struc.WSmolecule;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Finds a cycle basis of the molecule, one connected fragment at a time. Each ring is a bond bit
 * set. Rings are found by passing path messages between ring atoms in synchronous rounds, and a
 * closed ring is kept only if it is linearly independent (over XOR) of the rings already kept for
 * that fragment.
 */
class SSSRCalculator {

    /**
     * Network node of an atom, holding the messages it receives and the messages it passes on.
     */
    private final class INode {

        /**
         * a buffer of <code>IMessage</code> received from neighbouring <code>nodes</code> is memorized here
         */
        private IMessage[] receiveB;
        /**
         * number of messages in <code>receiveB</code>
         */
        private int recsize = 0;
        /**
         * a buffer of <code>IMessage</code> to pass to neigbouring <code>nodes</code> is memorized here
         */
        private IMessage[] sendB;
        /**
         * number of messages in <code>sendB</code>
         */
        private int sendsize = 0;


    /**
     * Constructs a <code>INode</code> object.
     */
        INode(int len) {
            // len is the neighbour count and must be positive, because add() grows by doubling
            // recsize and a zero-length buffer would never grow. networkInit builds nodes only for
            // atoms left with at least two ring neighbours.
            receiveB = new IMessage[len];
        }


    /**
     * Adds <code>msg</code> to <code>receiveB</code>.
     */
        final void add(IMessage msg) {
            if (receiveB == null) {
                receiveB = new IMessage[4];
            } else if (recsize >= receiveB.length) {
                IMessage[] tmpm = new IMessage[recsize * 2];
                System.arraycopy(receiveB, 0, tmpm, 0, recsize);
                receiveB = tmpm;
            }
            receiveB[recsize++] = msg;
        }


    /**
     * Adds <code>msg</code> to send buffer <code>sendB</code>.
     */
        final void addToSend(IMessage msg) {
            if (sendB == null) {
                sendB = new IMessage[4];
            } else if (sendsize >= sendB.length) {
                IMessage[] tmpm = new IMessage[sendsize * 2];
                System.arraycopy(sendB, 0, tmpm, 0, sendsize);
                sendB = tmpm;
            }
            sendB[sendsize++] = msg;
        }


    /**
     * Returns the number of <code>IMessage</code> in receive buffer
     */
        final int getReceivedSize() {
            return recsize;
        }


    /**
     * Returns the receive buffer with <code>IMessage</code>s in it.
     */
        final IMessage[] getReceived() {
            return receiveB;
        }


    /**
     * Returns the number of <code>IMessage</code> in send buffer
     */
        final int getSendSize() {
            return sendsize;
        }


    /**
     * Returns the buffer with <code>IMessage</code> to send to neigbouring <code>nodes</code>.
     */
        final IMessage[] getSend() {
            return sendB;
        }


    /**
     * Empties send buffer, it belongs to this <code>node</code>.
     */
        final void emptySendBuffer() {            
            // Slots are nulled because these messages have already gone to the unused pool and are
            // reused elsewhere.
            for (int n = 0; n < sendsize; n++) {
                sendB[n] = null;
            }            
            sendsize = 0;
        }


    /**
     * Empties receive buffer, it belongs to this <code>node</code>.
     */
        final void emptyReceivedBuffer() {
            for (int n = 0; n < recsize; n++) {
                receiveB[n] = null;
            }            
            recsize = 0;
        }
    }


/**
     * Message passed between <code>nodes</code>. It carries the atom it originates from, the atoms
     * already on its path, the bond it started on and a bit label of the bonds it has traversed.
     */
    final class IMessage {

        /**
     * atom identifying the origin of this message
     */
        int first;
        /**
     * <code>node</code> s, which are on the path of this message, are memorized here
     */
        BitSet last;
        /**
     * bond from which this message starts
     */
        int firstEdge;
        /**
     * label contains the bond indexes of the path
     */
        long[] label;


    /**
         * Constructs an <code>IMessage</code> object, with <code>last</code> <code>node</code>,
         * <code>firstEdge</code> bond and label length information.
         * 
     * @param first the atom identifying the origin of this message
     * @param lastNode the atom from which a message has come previously
         * @param firstEdge the bond from which since the beginning of the spanning is kept this message
     * @param messageSize size of the molecule's bonds array
     */
        IMessage(int first, int lastNode, int firstEdge,
            int messageSize) {
            this.first = first;
            last = new BitSet();
            last.set(lastNode);
            this.firstEdge = firstEdge;
            // Labels hold one bit per bond in messageCount/64+1 words: 10 bonds need 1 word, 64
            // bonds need 2.
            label = new long[(messageSize / 64) + 1];
            SSSRCalculator.set(firstEdge, label);
        }


    /**
     * Returns the <code>first</code> field of the <code>IMessage</code>.
     */
        final int getFirst() {
            return first;
        }


        /**
     * Returns the last field (the atoms already on the path) of the <code>IMessage</code>.
     */
        final BitSet getLast() {
            return last;
        }


        /**
         * Sets the last field of this message by mixing the last field of this message with the actual one.
     * 
         *@param n the new <code>last</code> field
     */
        final void mergeLast(BitSet n) {                                    
            // Only the path atoms are combined; the label keeps this message's own bonds.
            last.or(n);
        }


        /**
     * Returns the <code>firstEdge</code> field of this <code>IMessage</code>.
     */
        final int getFirstEdge() {
            return firstEdge;
        }


        /**
     * Returns the actual label field of this <code>IMessage</code>.
     */
        final long[] getLabel() {
            return label;
        }


        /**
     * Sets the actual label to <code>n</code>.
     * 
     * @param n the label, which will be set 
     */
        final void setLabel(long[] n) {
            // Only the overlapping words are copied; extra words of label keep their values.
            int len = (label.length < n.length) ? label.length : n.length;
            System.arraycopy(n, 0, label, 0, len);
        }


        /**
     * Sets the actual <code>last</code> field.
     */
        final void setLast(int l) {
            last.set(l);
        }


    /**
     * Clears last field.
     */
        final void clear() {
            last.clear();
        }


        /**
     * Sets a bit of the label, the <code>n</code> index defines which bit to set.
     * 
     * @param n defines the bit which will be set.
     */
        final void setMessage(int n) {
            SSSRCalculator.set(n, label);
        }


    /**
     * Sets the actual <code>IMessage</code> to <code>info</code>.
     */
        final void set(IMessage info) {
            this.first = info.getFirst();
            this.last.or(info.getLast());
            this.firstEdge = info.getFirstEdge();
            long[] in = info.getLabel();
            // Grows label so that the copy covers every word of the source label.
            if (in.length > label.length) {
                label = new long[in.length];
            }
            setLabel(in);
        }


    /**
     * Sets the actual <code>IMessage</code> with the received values.
     */
        final void set(int n1, int n2, int n3, int n4) {
            this.first = n1;
            // Resets the path and label so a recycled message carries nothing from its earlier
            // use.
            this.last.clear();
            this.last.set(n2);
            this.firstEdge = n3;
            int messageSize = n4;
            if (messageSize / 64 + 1 > label.length) {
                label = new long[messageSize / 64 + 1];
            } else {
                SSSRCalculator.clear(label);
            }

            SSSRCalculator.set(firstEdge, label);
        }
    }
    private static final Logger logger = Logger.getLogger(SSSR.class.getName());
    /**
     * corresponds to maximum ringSize
     */
    private static final int CAGELIMIT = 14;
    /**
     * molecule where the cycle-basis system search is performing
     */
    protected Smolecule molecule;
    /**
     * <code>molecule</code>'s <code>nodes</code> to detect the cycle-basis system
     */
    private INode[] nodes;
    /**
     * possible length of a
     * message: a <code>IMessage</code> indicates a <code>bond</code> cycle
     * <br>messageCount =  <code>molecule.getBondCount()</code>
     */
    private int messageCount;
    /**
     * recycled <code>IMessage</code> s which can be reused instead of creating new ones
     */
    private IMessage[] unused;
    /**
     * number of <code>IMessage</code> object in <code>unused</code> array
     */
    private int unusedLength = 0;

    /**
     * <code>ringLengthFragStart</code> stores the number of rings found before the actual fragment
     * <code>fragSSSRLength</code> is the fragment's SSSR-length
     */
    private int ringLengthFragStart = 0;
    private int fragSSSRLength = 0;
    private List<long[]> sssrRingsList;
    /**
     * array of echelonized system of the extracted rings
     */
    private long[][] upEchel;
    /**
     * number of rows in <code>upEchel</code>
     */
    private int echelonCount = 0;
    /**
     * messages received at a node, indexed by their first bond and the side of that bond they started from
     */
    private IMessage[][] mergeSlots;
    /**
     * positions of the <code>mergeSlots</code> messages in the receive buffer
     */
    private int[][] mergeSlotIndex;

    /**
     * Constructs a <code>SSSRCalculator</code> for <code>molecule</code>, using the bond count
     * as message length stored in <code>messageCount</code>
     */
    public SSSRCalculator(Smolecule molecule) {
        this.molecule = molecule;
        // The bond count is read once here, and labels, merge slots and bit sets are sized from
        // it, so the molecule's bond count must not change afterwards.
        messageCount = molecule.getBondCount();
    }






   /**
     * It fills the <code>nodes</code> of the molecule.
     *
     * <p><code>atoms</code> not belonging to any ring are cut out from the molecules by <code>cutBranch()</code> .</p>
     * <p><code>nodes</code> correspond to a filtered atomic array : a the i-th place of the <code>nodes</code> array corresponds
     * a node if the i-th atom is actually in the fragment.</p>
     */
    private int[] networkInit(BitSet actmol, int[] branches) {

        int atomCount = molecule.getAtomCount();
        int nodeCount = 0;
        int bondCount = 0;
        // 0 or 1 means no ring is left. 2 means every remaining atom has exactly two ring
        // neighbours, a single cycle. A larger value needs the message search.
        int lastIndex = cutBranch(actmol, branches);

        switch (lastIndex) {
            case 0:
            case 1:
                fragSSSRLength = 0;
                // In these cases the second entry is not a bond count; ringSearch uses it only to
                // bound the rounds.
                return new int[]{lastIndex, 1};
            case 2:
                fragSSSRLength = 1;
                return new int[]{lastIndex, 1};
            default: {
                if (nodes == null || atomCount > nodes.length) {
                    nodes = new INode[atomCount];
                }

                int numNum = 0;

                for (int n = actmol.nextSetBit(0); n >= 0; n = actmol.nextSetBit(n + 1)) {
                    if (branches[n] > 0) {
                        numNum += branches[n];
                        nodeCount++;
                        int nc = molecule.getNeighborCount(n);
                        if (nodes[n] == null) {
                            nodes[n] = new INode(nc);
                        }
                        for (int j = 0; j < nc; j++) {
                            int neighbor = molecule.getNeighbor(n, j);
                            if (branches[neighbor] > 0) {
                                // The message sits at n as if it had just crossed bond n–neighbor
                                // from neighbor: its origin and path are that neighbour, and its
                                // label holds that one bond.
                                IMessage message = getNewPmessage(null, neighbor, molecule.getBondIndex(n, neighbor));


                                nodes[n].addToSend(message);
                            }
                        }
                    }
                }

                // Every remaining bond is counted from both of its ends, so numNum is twice the
                // bond count.
                bondCount = numNum / 2;
                // Cyclomatic number E − V + 1 of the connected ring system. For example, 11 bonds
                // and 10 atoms give 2 rings.
                fragSSSRLength = bondCount - nodeCount + 1;
                fragSSSRLength = (fragSSSRLength > 0) ? fragSSSRLength : 0;
                                echelonCount = 0;
                
                // upEchel holds at most fragSSSRLength rows. gaussElim's insertion shift relies on
                // that room, and addToRing stops once the count is reached.
                if (upEchel == null || fragSSSRLength > upEchel.length) {
                    upEchel = new long[fragSSSRLength][];
                }

                // Slots are indexed by bond, then by side: 0 when the message started at getAtom1
                // of that bond.
                if (mergeSlotIndex == null ||
                        messageCount > mergeSlotIndex.length) {                    
                    mergeSlotIndex = new int[messageCount][2];
                    mergeSlots = new IMessage[messageCount][2];
                }
                break;
            }
        }
                
        return new int[]{lastIndex, bondCount};
    }

    /**
     * Extracts the cycle-basis rings of the fragment given by <code>actmol</code>.
     */
    private void ringSearch(BitSet actmol) {

        int atomCount = actmol.cardinality();
        int[] branches = new int[molecule.getAtomCount()];

        // Rings of earlier fragments stay in the list, so this fragment's counts are taken from
        // this start.
        ringLengthFragStart = sssrRingsList.size();
        
        int[] res = networkInit(actmol, branches);
        
        int lastIndex = res[0];
        int atomBranchCount = res[1];
        
        int single = (atomCount < atomBranchCount) ? atomCount : atomBranchCount;
        
        // Each round adds one bond to every message, so after r rounds rings of up to 2(r+1) bonds
        // can close. For example, 6 atoms and 6 bonds give single = 4, so rounds run for count 1
        // to 3.
        single = (single / 2) + 1;
                
        boolean halt = false;
        int count = 1;

       if (fragSSSRLength > 0) {
            if (lastIndex == 2) {
                generateOneRingBondSet(branches, molecule, messageCount);
                
                if  (logger.isLoggable(Level.FINE)) {
                    logger.fine("Simple case, number of rings: " + fragSSSRLength);
                }
                
            } else {
                // All sends of a round finish before any receive, so every message received in a
                // round has the same number of bonds.
                while ((fragSSSRLength > sssrRingsList.size() - ringLengthFragStart) && count < single) {
                                        
                   for (int n = actmol.nextSetBit(0); n >= 0; n = actmol.nextSetBit(n + 1)) {
                        send(n);
                    }

                    // Once halt is set the remaining nodes are skipped, and the while condition
                    // then ends the search.
                    for (int n = actmol.nextSetBit(0); n >= 0 && !halt; n = actmol.nextSetBit(n + 1)) {
                        halt = receiveMerge(n);
                    }

                    for (int n = actmol.nextSetBit(0); n >= 0 && !halt; n = actmol.nextSetBit(n + 1)) {
                        halt = receiveNodeColl(n);
                    }
                    count++;
                }
                if  (logger.isLoggable(Level.FINE)) {
                    logger.fine("Original case, number of rings: " + fragSSSRLength);
                }
            }

            // Also needed after an early halt, which leaves messages in the buffers and merge
            // slots filled.
            freeup();
        }
    }

    /**
     * Takes the fragment id of the lowest-index atom not yet taken and puts every atom with that
     * id into actmol. Taken atoms are marked -1 so later calls skip them. Returns the number
     * taken, or 0 once every atom is taken.
     */
    private static int fillActualSet(int[] fragIds, BitSet actmol) {

        actmol.clear();
        int firstNode = -1;
        for (int i = 0; i < fragIds.length; i++) {

            if (fragIds[i] >= 0) {
                firstNode = i;
                break;
            }
        }
        if (firstNode == -1) {
            return 0;
        } else {
            int num = fragIds[firstNode];
            int count = 0;
            for (int i = firstNode; i < fragIds.length; i++) {
                if (fragIds[i] == num) {
                    fragIds[i] = -1;
                    actmol.set(i);
                    count++;
                }
            }
            return count;
        }
    }

    private static int[] fillFragIDs(Smolecule mol) {
        int atomCount = mol.getAtomCount();
        Gearch gearch = mol.gearch();
        int[] fragIds = new int[atomCount];
        for (int i = 0; i < atomCount; i++) {
            fragIds[i] = gearch.fragId(0, i);
        }
        return fragIds;
    }

    /**
     * It passes the <code>IMessage</code> s of the <code>start</code> <code>node</code> to every neighbouring
     * <code>node</code> which is not yet on the path of the message.
     *<p>
     * To send a <code>IMessage</code> to a <code>node</code> means to make a copy of the <code>IMessage</code>, update its <code>last</code> information
     * and <code>bond</code>-information and add it to the <code>node</code>'s corresponding <code>receiveB</code>.</p>
     */
    final void send(int start) {

        INode nd0 = nodes[start];

        if (nd0 != null) {
            IMessage[] msg0s = nd0.getSend();
            IMessage msg0;
            int nc = molecule.getNeighborCount(start);
            for (int i = 0; i < nc; i++) {
                int nbr1 = molecule.getNeighbor(start, i);
                // Only ring atoms have nodes. The path check below keeps a message from returning
                // to an atom already on its path.
                if (nodes[nbr1] != null) {
                    for (int n = 0; n < nd0.getSendSize(); n++) {
                        msg0 = msg0s[n];
                        if (!msg0.getLast().get(nbr1)) {
                            int bond1 = molecule.getBondIndex(start, nbr1);
                            // Copy of msg0, extended by start and by bond start–nbr1.
                            IMessage msg1 = getNewPmessage(msg0, 0, 0);
                            msg1.setLast(start);
                            msg1.setMessage(bond1);
                            nodes[nbr1].add(msg1);
                        }
                    }
                }
            }
            // Recycled only after every neighbour got its copy, because the copies are made from
            // these messages.
            for (int i = 0; i < nd0.getSendSize(); i++) {
                addToUnused(msg0s[i]);
            }
            nd0.emptySendBuffer();
        }
    }


    /**
     * Merges the received <code>IMessage</code> s which started from the same side of the same bond,
     * then joins the two messages of each bond reached from both of its sides.
     * <p>
     * Returns <code>true</code> when the ring basis of the fragment is complete.</p>
     */
    final boolean receiveMerge(int index) {
        INode nd = nodes[index];

        if (nd != null) {
            IMessage[] received = nd.getReceived();
            int rSize = nd.getReceivedSize();

            for (int i = 0; i < rSize; i++) {
                IMessage msg = received[i];
                int bond = msg.getFirstEdge();
                int site = (molecule.getAtom1(bond) == msg.getFirst()) ? 0 : 1;

                // The first message per bond and side is kept. Later ones with the same first bond
                // and side reached this node by other routes; their path atoms are folded into the
                // kept one and they are dropped.
                if (mergeSlots[bond][site] == null) {
                    mergeSlots[bond][site] = msg;
                    mergeSlotIndex[bond][site] = i;
                } else {
                    mergeSlots[bond][site].mergeLast(msg.getLast());
                    addToUnused(msg);
                    received[i] = null;
                }
            }

            for (int n = 0; n < rSize; n++) {
                IMessage msg = received[n];
                if (msg != null) {
                    int bond = msg.getFirstEdge();
                    // Two messages from opposite ends of the same first bond meet here. With k
                    // bonds each, sharing only that bond, their union is a ring of 2k−1 bonds,
                    // e.g. k = 3 gives a 5-ring.
                    if (mergeSlots[bond][0] != null && mergeSlots[bond][1] != null) {
                        boolean test = join(mergeSlots[bond][0],
                                mergeSlots[bond][1]);
                        // Returns with the slots still filled; freeup clears them.
                        if (test) {
                            return true;
                        }
                        // Both halves stop propagating whether or not the ring was kept.
                        addToUnused(mergeSlots[bond][0]);
                        addToUnused(mergeSlots[bond][1]);
                        received[mergeSlotIndex[bond][0]] = null;
                        received[mergeSlotIndex[bond][1]] = null;
                    }
                }
            }

            // The slots are shared by all nodes, so they are reset for the next node.
            for (int bond = 0; bond < messageCount; bond++) {
                mergeSlots[bond][0] = null;
                mergeSlots[bond][1] = null;
            }
        }
        return false;
    }

    /**
     * Deletes doubly-linked <code>IMessage</code> s from one <code>node</code> to itself, that is :two of the received <code>IMessage</code>s
     * have the same <code>first</code> information.
     *
    */
    final boolean receiveNodeColl(int index) {

        INode nd = nodes[index];

        if (nd != null) {
            IMessage[] received = nd.getReceived();
            int rSize = nd.getReceivedSize();
            IMessage msg0;
            boolean[] send = new boolean[rSize];

            for (int n = 0; n < rSize; n++) {

                msg0 = received[n];

                if (msg0 != null) {
                    int first = msg0.getFirst();
                    for (int m = n + 1; m < rSize; m++) {
                        IMessage msg1 = received[m];
                        if (msg1 != null) {
                            // Same origin but different first bonds, since same bond and side were
                            // merged already. With k bonds each this closes an even ring of 2k
                            // bonds, e.g. k = 3 gives a 6-ring.
                            if (first == msg1.getFirst()) {
                                boolean join = join(msg0, msg1);
                                if (join) {
                                    return true;
                                } else {
                                    // Messages that met are not forwarded, even when their ring
                                    // was dependent.
                                    send[n] = true;
                                    send[m] = true;
                                }
                            }
                        }
                    }
                }
            }

            // Survivors form the next round's send buffer; addToUnused ignores nulls.
            for (int i = 0; i < rSize; i++) {
                if (received[i] != null && !send[i]) {
                    nd.addToSend(received[i]);
                } else {
                    addToUnused(received[i]);
                }
            }
            nd.emptyReceivedBuffer();
        }
        return false;
    }

    /**
     * Joins the paths of two <code>IMessage</code> s into a ring.
     *
     * <p>The ring is only tried if the two labels share no bond apart from their first edges;
     * <code>true</code> is returned when the added ring completes the ring basis of the fragment,
     * <code>false</code> otherwise.</p>
     */
    final boolean join(IMessage msgA, IMessage msgB) {                    
        boolean independant = false;
        long[] tempLabel = new long[messageCount / 64 + 1];

        long[] ringLabel = new long[messageCount / 64 + 1];

        or(tempLabel, msgA.getLabel());
        or(tempLabel, msgB.getLabel());
        // PseudoRing
        or(ringLabel, tempLabel);
        // (A|B)^A^B equals A&B, the bonds both paths share.
        xor(ringLabel, msgA.getLabel());
        xor(ringLabel, msgB.getLabel());

        // In receiveMerge both paths start on the same bond, which the ring contains once. For
        // example, A = {1,2,3} and B = {1,4,5} with first edge 1 leave nothing shared, so the
        // candidate is {1,2,3,4,5}.
        clear(msgA.getFirstEdge(), ringLabel);
        clear(msgB.getFirstEdge(), ringLabel);

        // Only paths that are disjoint apart from their first edges form a simple ring.
        if (isZero(ringLabel)) {                    
            independant = addToRing(tempLabel, ringLabel);
        }

        return independant;
    }

    /**
     * Receives one ring and tries to add it to the rings cycle-basis system (<code>sssrRingsList</code>).
     *
     * the ring is stored into the echelon matrix <code>upEchel</code>, the ring is kept
     * only if it is independant of the former ones (if the corresponding vector is
     * linearly independant). Returns <code>true</code> when the ring basis of the fragment is complete.
     */
    final boolean addToRing(long[] tempLabel, long[] ringLabel) {
            boolean indep = false;
            // contains() also answers true once the basis is full, so nothing more is added.
            if (!contains(tempLabel)) {
                // gaussElim reduces and stores its argument, so it works on a copy in the spare
                // ringLabel buffer while tempLabel stays intact for the result list.
                System.arraycopy(tempLabel, 0, ringLabel, 0, tempLabel.length);
                boolean gauss = gaussElim(ringLabel);
                if (gauss) {
                    sssrRingsList.add(tempLabel);
                    if (sssrRingsList.size() - ringLengthFragStart == fragSSSRLength) {
                        indep = true;
                    }
                }
            }
            return indep;
    }

    /**
     * Rows stay sorted by strictly increasing leading bond position. A new vector is XORed with
     * any row sharing its leading position; if it reduces to zero it is dependent and false is
     * returned. For example, rows {0,1,2} and {2,3} reduce {0,1,3} to {2,3}, then to nothing.
     */
    final boolean gaussElim(long[] gmat) {
        boolean isNonZero = false;
        int firstOne = getFirstSetBitPosition(gmat);
            if (echelonCount == 0) { 
                upEchel[echelonCount++] = gmat;
                isNonZero = true;
            } else {
                int prev = -1;
                long[] factor = null;
                for (int i = 0; i < echelonCount; i++) {
                    factor = upEchel[i];                    
                    int curr = getFirstSetBitPosition(factor);
                    
                    // Inserts before the first row with a larger leading position. A zero vector
                    // has position length*64 and is never inserted.
                    if (prev < firstOne && firstOne < curr) {
                        
                        // The shift needs echelonCount < upEchel.length.
                        System.arraycopy(upEchel, i, upEchel, i + 1, echelonCount - i);
                        upEchel[i] = gmat;
                        echelonCount++;

                        isNonZero = true;
                        break;
                    } else if (firstOne == curr) {
                        for (int n = 0, l = gmat.length; n < l; n++) {
                            gmat[n] = gmat[n] ^ factor[n];
                        }
                        firstOne = getFirstSetBitPosition(gmat);
                    }
                }
                // The leading position lies past every row, so the vector is appended at the end.
                if (!isNonZero && !isZero(gmat)) {
                    upEchel[echelonCount++] = gmat;
                    isNonZero = true;
                }
            }
            return isNonZero;
    }

    private boolean contains(long[] temp) {
        int ss = sssrRingsList.size();
        if (ss - ringLengthFragStart == 0) {
            return false;
        }
        if (ss - ringLengthFragStart == fragSSSRLength) {
            return true;
        }

        // Only rings of this fragment are compared.
        for (int n = ss - 1; n >= ringLengthFragStart; n--) {
            long[] ring = sssrRingsList.get(n);
            int len = temp.length;
            boolean eq = true;
            for (int i = 0; i < len && eq; i++) {
                if ((temp[i] ^ ring[i]) != 0) {
                    eq = false;
                }
            }
            if (eq) {
                return true;
            }
        }
        return false;
    }

    final void addToUnused(IMessage msg) {
        if (msg != null) {

            // Only the path is cleared here; origin, first edge and label are reset on reuse.
            msg.clear();
            if (unused == null) {
                unused = new IMessage[4];
            } else if (unusedLength >= unused.length) {
                IMessage[] tmpm = new IMessage[unused.length * 2];
                System.arraycopy(unused, 0, tmpm, 0, unused.length);
                unused = tmpm;
            }
            unused[unusedLength++] = msg;
        }
    }

    final IMessage getNewPmessage(IMessage msg1, int i, int bond) {
        IMessage msg;
        if (unusedLength > 0) {
            msg = unused[--unusedLength];
            unused[unusedLength] = null;
            // Reset with origin and path i and label {bond}. If msg1 is given, its origin, first
            // edge and label replace these and its path is ORed in.
            msg.set(i, i, bond, messageCount);
            if (msg1 != null) {
                msg.set(msg1);
            }
        } else {
            msg = new IMessage(i, i, bond, messageCount);
            if (msg1 != null) {
                msg.set(msg1);
            }
        }
        return msg;
    }

    /**
     * Empties the send and receive buffers of the <code>nodes</code> into the reusable <code>unused</code> set,
     * and clears <code>mergeSlots</code> and <code>upEchel</code>.
     *
     */
    final void freeup() {
        for (int n = 0; nodes != null && n < nodes.length; n++) {
            INode nd = nodes[n];
            if (nd != null) {
                IMessage[] smsg = nd.getSend();
                for (int i = 0; i < nd.getSendSize(); i++) {
                    addToUnused(smsg[i]);
                }
                nd.emptySendBuffer();
                IMessage[] rmsg = nd.getReceived();
                for (int i = 0; i < nd.getReceivedSize(); i++) {
                    addToUnused(rmsg[i]);
                }
                nd.emptyReceivedBuffer();
            }
        }
        for (int n = 0; mergeSlots != null && n < mergeSlots.length; n++) {
            mergeSlots[n][0] = null;
            mergeSlots[n][1] = null;
        }
        // Rows are only dropped here; echelonCount is reset in networkInit.
        for (int n = 0; n < echelonCount; n++) {
            upEchel[n] = null;
        }
    }

    /**
     * procedure for cutting out those atoms, which are not in any ring
     * <p>
     * this procedure fills <code>branches</code> with the neighbour counts of the <code>nodes</code> and
     * repeatedly cuts out every <code>node</code> which has only one significative neighbour.
     *
     * <p>the greatest remaining branching degree is returned.</p>
     */
    final int cutBranch(BitSet actcoll, int[] branches) {
        boolean halt;
                        
        // Starts from full neighbour counts. Atoms with one neighbour are cut, cascading through
        // decreaseNeighbor, until a pass cuts nothing. Cut atoms end at 0 or below, so callers
        // test for > 0.
        for (int n = actcoll.nextSetBit(0); n >= 0; n = actcoll.nextSetBit(n + 1)) {            
            branches[n] = molecule.getNeighborCount(n);
        }        

        do {
            halt = false;
            
            for (int n = actcoll.nextSetBit(0); n >= 0; n = actcoll.nextSetBit(n + 1)) {
            
                if (branches[n] == 1) {
                    decreaseNeighbor(n, molecule, branches);
                    halt = true;
                }
            }        
        } while (halt);

        int res = 0;
        for (int n = actcoll.nextSetBit(0); n >= 0; n = actcoll.nextSetBit(n + 1)) {
            int neighbor = branches[n];
            res = (neighbor > res) ? neighbor : res;
        }
        
        return res;
    }

    private static void decreaseNeighbor(int i, Smolecule mol, int[] branches) {
        branches[i] = 0;
        for (int j = 0, nc = mol.getNeighborCount(i); j < nc; j++) {
            int neighbor = mol.getNeighbor(i, j);
            // Self-neighbours are ignored. A neighbour that was already cut can go negative. The
            // recursion follows a chain, so its depth can reach the chain length.
            if (neighbor != i) {
                branches[neighbor]--;
                if (branches[neighbor] == 1) {
                    decreaseNeighbor(neighbor, mol, branches);
                }
            }
        }
    }

    /**
     * Each ring is a bond bit set with bond i at bit 63 − i%64 of word i/64. Rings are grouped by
     * fragment in discovery order.
     */
    public long[][] getSSSRRings() {
        this.sssrRingsList = new ArrayList<>();
        int atomCount = molecule.getAtomCount();
        int[] fragIds = fillFragIDs(this.molecule);
        BitSet actColl = new BitSet(atomCount);
        int offSpringCount = 0;
        // Ends once every atom has been taken into some fragment.
        while (offSpringCount < atomCount) {
            offSpringCount += fillActualSet(fragIds, actColl);
            ringSearch(actColl);
            actColl.clear();
        }
        long[][] ringsArray = new long[sssrRingsList.size()][];
        sssrRingsList.toArray(ringsArray);
        return ringsArray;
    }

    public long[][] generateCSSRfromSSSR(long[][] sssr) {
            
        // Ring graph: one atom per input ring, with bond type 2 when two rings share one bond and
        // 3 when they share more.
        WSmolecule ringGraph = generateRingGraph(sssr, messageCount);

        int bondCount = ringGraph.getBondCount();
        List<Integer> deleteList = new ArrayList<>();
        int single = 0;
        // Collected from the highest index down, so removing in this order leaves the lower
        // indexes unchanged.
        for (int n = bondCount - 1; n >= 0; n--) {                                    
            if (ringGraph.getBondType(n) < 3) {                        
                if (ringGraph.getBondType(n) == 2) {                            
                    single++;
                }
                deleteList.add(n);
            }
        }
        // When every pair of touching rings shares exactly one bond, nothing is removed and the
        // whole graph is used.
        if (single != bondCount) {                    
            for (Integer n : deleteList) {
                ringGraph.removeBond(n);
            }
        }
        // Downwards for the same reason. Rings left with no ring-graph bond are dropped.
        for (int n = (ringGraph.getAtomCount() - 1); n >= 0; n--) {
            if (ringGraph.getNeighborCount(n) == 0) {
                ringGraph.removeAtom(n);
            }
        }
        if (ringGraph.getAtomCount() == 0) {
            return new long[0][0];  // No cycle                                
        } else {
            Gearch gearch = ringGraph.gearch();            
            Smolecule[] fragments = gearch.findFrags(2, new StaticMolecule(), 256);
                        
            List<long[]> rings = new ArrayList<>();
            for (Smolecule frag : fragments) {
                int ringAtomCount = frag.getAtomCount();
                int[] amap = new int[ringAtomCount];
                for (int i = 0; i < ringAtomCount; i++) {
                    // The atom map is the index of the input ring, set in generateRingGraph.
                    amap[i] = frag.getAtomMap(i);
                }
                if (generateNewRing(sssr, amap) != null) {
                    rings.add(generateNewRing(sssr, amap));
                }                    
            }
            long[][] cssr = new long[rings.size()][];
            rings.toArray(cssr);
            return cssr;                                                    
        }
    }

    static WSmolecule generateRingGraph(long[][] sssrRings, int bondCount) {
        int rl = sssrRings.length;
        StaticMolecule mol = new StaticMolecule(rl, rl, 257);        
        for (int n = 0; n < rl; n++) {
            mol.addAtom(6);
            mol.setAtomMap(n, n);
        }
        long[] temp = new long[(bondCount / 64) + 1];
        for (int n = 0; n < rl; n++) {
            long[] b1 = sssrRings[n];        
            for (int m = n + 1; m < rl; m++) {
                clear(temp);                
                or(temp, b1);
                and(temp, sssrRings[m]);
                // The number of bonds the two rings share.
                switch (cardinality(temp)) {
                    case 0:
                        break;
                    case 1:
                        mol.addBond(n, m, 2);
                        break;
                    default:
                        // if more than one bond is common, then:
                        // a complex bridged ring exists (a cage?)
                        mol.addBond(n, m, 3);
                        break;
                }
            }
        }            
        return mol;
    }

    /*
     * Combines the rings of a ring-graph fragment. The new ring is kept only if it is smaller than CAGELIMIT,
     * not larger than the last ring of the fragment, and its bonds can be walked through atom by atom.
     */
    private long[] generateNewRing(long[][] sssr, int[] mmap) {
        long[] newRing = new long[messageCount / 64 + 1];
        // The XOR holds the bonds lying in an odd number of the rings. Two rings give
        // |A|+|B|−2|A∩B| bonds, e.g. 7 and 5 sharing 3 give 6.
        or(newRing, sssr[mmap[0]]);
        for (int n = 1, ml = mmap.length; n < ml; n++) {
            xor(newRing, sssr[mmap[n]]);
        }
        int ringSize = cardinality(newRing);
        int sze = cardinality(sssr[mmap[mmap.length - 1]]);                    
        // 6 bonds against a last ring of 7 passes this test.
        if (ringSize < CAGELIMIT && ringSize <= sze) {                                            
            long[] temp = new long[messageCount / 64 + 1];
            or(temp, newRing);
            // -1 turns the 1-based position into a bond index.
            int firstSetBit = getFirstSetBitPosition(temp) - 1;
            int startAtom = molecule.getAtom1(firstSetBit);
            // Walk from atom to atom along any bond still in temp, clearing it. If an atom has
            // none left before temp is empty, the bonds are not one connected walk and null is
            // returned.
            do {
                int n = 0;
                int next = 0;
                boolean found = false;
                do {
                    next = molecule.getNeighbor(startAtom, n++);
                    int bond = molecule.getBondIndex(startAtom, next);
                    if (get(bond, temp)) {
                        clear(bond, temp);
                        found = true;
                    }
                    if (!found && n == molecule.getNeighborCount(startAtom)) {
                        return null;
                    }
                } while (n < molecule.getNeighborCount(startAtom) && !found);                        
                startAtom = next;
            } while (!isZero(temp));
            return newRing;
        }
        return null;
    }

    private static int cardinality(long[] ring) {
        int tot = 0;
        for (long l : ring) {
            tot += cardinality(l);
        }
        return tot;
    }

    private static int cardinality(long i) {
        // SWAR population count, giving the same result as Long.bitCount.
        i = i - ((i >>> 1) & 0x5555555555555555L);
        i = (i & 0x3333333333333333L) + ((i >>> 2) & 0x3333333333333333L);
        i = (i + (i >>> 4)) & 0x0f0f0f0f0f0f0f0fL;
        i = i + (i >>> 8);
        i = i + (i >>> 16);
        i = i + (i >>> 32);
        // The low byte holds the total, which is at most 64.
        return (int) i & 0xff;
    }

    /**
     * Returns the atoms of each ring in walk order. Each entry is the atom reached over a bond, so
     * the start atom comes last. Each ring needs at least bondCount/64+1 words. A walk that gets
     * stuck returns the atoms reached so far.
     */
    public static int[][] fillRingAtoms(Smolecule molecule, long[][] rings) {
        if (rings.length == 0) {
            return new int[0][0];
        }
        // This buffer is reused for every ring, with ac restarting at 0.
        int[] ringIds = new int[molecule.getAtomCount()];        
        int bl = (molecule.getBondCount() / 64) + 1;
        long[] temp = new long[bl];
        int[][] ringAtoms = new int[rings.length][];
        for (int i = 0; i < rings.length; i++) {
            System.arraycopy(rings[i], 0, temp, 0, bl);

            int ac = 0;
            int firstSetBit = getFirstSetBitPosition(temp) - 1;
            
            if (firstSetBit > molecule.getBondCount()) {
                System.err.println("ERROR first set bit " + firstSetBit);
            }
            
            int startAtom = molecule.getAtom1(firstSetBit);
            boolean end;
            do {
                int n = 0;
                int next = 0;
                boolean found = false;
                do {
                    next = molecule.getNeighbor(startAtom, n++);
                    int bond = molecule.getBondIndex(startAtom, next);
                    if (get(bond, temp)) {                        
                        ringIds[ac++] = next;
                        clear(bond, temp);
                        found = true;
                    }
                    end = !found && n == molecule.getNeighborCount(startAtom);
                } while (n < molecule.getNeighborCount(startAtom) && !found);                        
                startAtom = next;
            } while (!isZero(temp) && !end);
            int[] ra = new int[ac];
            System.arraycopy(ringIds, 0, ra, 0, ra.length);
            ringAtoms[i] = ra;
        }
        return ringAtoms;
    }
    
    /**
     * branches must hold at least one positive entry, and the positive entries must form one
     * cycle. Entries are zeroed as the walk visits them.
     */
    private void generateOneRingBondSet(int[] branches, Smolecule mol, int messageLength) {
                
        long[] ring = new long[messageLength / 64 + 1];
        
        int first = -1;
        int n = 0;
        int ec = branches.length;
        while (n < ec && first < 0) {
            first = (branches[n] > 0) ? n : -1;
            n++;
        }

        // The start is zeroed first so the walk cannot step back onto it too early. When no
        // unvisited neighbour remains, the closing bond back to first is added.
        branches[first] = 0;

        int curr = first;
        boolean found;
        do {
            found = false;
            int nc = mol.getNeighborCount(curr);
            int next = -1;
            for (int i = 0; i < nc; i++) {
                int nbr = mol.getNeighbor(curr, i);
                if (branches[nbr] > 0) {
                    found = true;
                    next = nbr;
                    break;
                }
            }
            if (found) {
                branches[curr] = 0;
                int bond = mol.getBondIndex(curr, next);
                set(bond, ring);
                curr = next;
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("bond index " + bond);
                }
            } else {
                int bond = mol.getBondIndex(curr, first);
                set(bond, ring);
            }
        } while (found);

        sssrRingsList.add(ring);
    }
        
    /**
     * Returns a 1-based position: bond 0 gives 1, and bond 70 (word 1, bit 57) gives 71. An
     * all-zero array gives length*64, past any set bit.
     */
    static int getFirstSetBitPosition(long[] bb) {                        
        for (int word = 0, l = bb.length; word < l; word++) {
            long wd = bb[word];
            for (int n = 63; n >= 0; n--) {
                if ((wd & (1L << n)) != 0) {                    
                    return (64 - n) + word * 64;
                }
            }
        }

        return bb.length * 64;
    }
    
    static boolean isZero(long[] mat) {
        for (long l : mat) {
            if (l != 0) {
                return false;
            }
        }
        return true;
    }
    
    
    static boolean get(int bitIndex, long[] bitmat) {        
        // Bits run from the top of each word: bond 65 is word 1, mask 1L << 62.
        return (bitmat[bitIndex / 64] & (1L << (63 - (bitIndex % 64)))) != 0;
    }
    
    private static void set(int bitIndex, long[] bitmat) {        
        bitmat[bitIndex / 64] |= 1L << (63 - (bitIndex % 64));
    }

    private static void clear(int bitIndex, long[] bitmat) {
        bitmat[bitIndex / 64] &= ~(1L << (63 - (bitIndex % 64)));
    }
    
    /**
     * source must be at least as long as target; the same holds for or and xor.
     */
    private static void and(long[] target, long[] source) {                        
        for (int i = 0, tl = target.length; i < tl; i++) {
            target[i] = target[i] & source[i];
        }
    }
    
    private static void or(long[] target, long[] source) {
        for (int i = 0, tl = target.length; i < tl; i++) {
            target[i] = target[i] | source[i];
        }
    }
    
    private static void xor(long[] target, long[] source) {
        for (int i = 0, tl = target.length; i < tl; i++) {
            target[i] = target[i] ^ source[i];
        }
    }
    
    private static void clear(long[] bitmat) {
        for (int n = 0, bl = bitmat.length; n < bl; n++) {
            bitmat[n] = 0;
        }
    }    
}
