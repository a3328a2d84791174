/*
 * Picks which electron dot on the source atom an electron-flow arrow starts from, and records that
 * choice on the arrow's base points. connect builds a one-shot connector. A probing method loads
 * the atom's occupancy map and coordinate array into fields and sets a strategy, and the bind step
 * then reuses those fields, so each probe must run right before its bind. The occupancy map is
 * stored on the source atom as a temporary object, so arrows connected one after another from the
 * same atom see each other's claims and take the next free slot.
 */
package beldetia.struc.graphics;

import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

import java.util.HashMap;
import java.util.Map;

class ElectronAndArrowConnector {

    private final MEFlow arrow;
    /**
     * Dot positions read from the source atom under the current key; null or empty means the atom
     * offers no slot of that kind.
     */
    private DPoint3[] coords;
    /**
     * Occupancy per slot index, shared with the source atom; an index with no entry counts as
     * free.
     */
    private Map<Integer, ElectronOccupationLevel> states;
    /**
     * Empty claims a whole slot at once (a radical, or a lone pair for two electrons); HalfTaken
     * treats two coordinates as one lone pair and claims it one electron at a time.
     */
    private ElectronOccupationLevel strategy;
    

    private ElectronAndArrowConnector(MEFlow arrow) {
        this.arrow = arrow;
    }

    /**
     * Arrows whose source is not an atom are left untouched.
     */
    static void connect(MEFlow flow) {
        new ElectronAndArrowConnector(flow).connectToElectron();
    }

    private void connectToElectron() {
        if (arrow.sourceIsAtom()) {
            connectToElectronsOfAtom();
        }
    }

    private void connectToElectronsOfAtom() {
        assert 1 == arrow.getNumElectrons() || 2 == arrow.getNumElectrons();
        if (1 == arrow.getNumElectrons()) {
            tryToConnectToSingleElectron();
        } else if (2 == arrow.getNumElectrons()) {
            tryToConnectToDoubleElectrons();
        }
    }

    private void tryToConnectToDoubleElectrons() {
        // hasFreeLonePair fills states, coords and strategy, which connectToLonePair then depends
        // on.
        if (hasFreeLonePair()) {
            connectToLonePair();
        } else {
            connectToNoElectron();
        }
    }

    private void connectToLonePair() {
        String key = "lonePairCoords";
        bindToElectron(key);
    }

    private void bindToElectron(String key) {
        int index = findFirstSuitableIndex();
        occupyElectron(index);
        saveElectronIndexInformation(key, index);
    }


    /**
     * Every MEFlowBasePoint among the arrow's point references gets the same key and dot index;
     * other point types are skipped.
     */
    private void saveElectronIndexInformation(String key, int electronIndex) {
        for (int i = 0; i < arrow.getPointRefCount(); i++) {
            MPoint pointRef = arrow.getPointRef(i, null);
            if (pointRef instanceof MEFlowBasePoint) {
                ((MEFlowBasePoint) pointRef).setElectronIndex(key, toDotIndex(electronIndex));
            }
        }
    }

    private int toDotIndex(int stateIndex) {
        assert -1 == stateIndex || ElectronOccupationLevel.HalfTaken == states.get(stateIndex) ||
                ElectronOccupationLevel.Full == states.get(stateIndex);
        assert ElectronOccupationLevel.Empty == strategy || ElectronOccupationLevel.HalfTaken == strategy;
        if (ElectronOccupationLevel.Empty == strategy && stateIndex > -1) {
            return stateIndex;
        }
        // Example: state 1 moved from empty to HalfTaken gives dot 2; a later single-electron
        // arrow makes it Full and gets dot 3, the pair's second coordinate.
        if (ElectronOccupationLevel.HalfTaken == strategy && stateIndex > -1) {
            if (ElectronOccupationLevel.HalfTaken == states.get(stateIndex)) {
                return 2 * stateIndex;
            }
            if (ElectronOccupationLevel.Full == states.get(stateIndex)) {
                return 2 * stateIndex + 1;
            }
        }
        return -1;
    }

    /**
     * Under HalfTaken a Full slot is left unchanged.
     */
    private void occupyElectron(int stateIndex) {
        if (ElectronOccupationLevel.Empty == strategy) {
            states.put(stateIndex, ElectronOccupationLevel.Full);
        } else if (ElectronOccupationLevel.HalfTaken == strategy) {
            if (null == states.get(stateIndex) || ElectronOccupationLevel.Empty == states.get(stateIndex)) {
                states.put(stateIndex, ElectronOccupationLevel.HalfTaken);
            } else if (ElectronOccupationLevel.HalfTaken == states.get(stateIndex)) {
                states.put(stateIndex, ElectronOccupationLevel.Full);
            }
        }
    }

    /**
     * Returns the state index of the first coordinate whose slot fits the strategy, or -1. Under
     * HalfTaken, coordinates 0 and 1 both map to state 0, so a half-taken pair is found before the
     * next pair.
     */
    private int findFirstSuitableIndex() {
        for (int i = 0; i < coords.length; i++) {
            int stateIndex = convertToStateIndex(i);
            ElectronOccupationLevel electronOccupationLevel;
            electronOccupationLevel = states.get(stateIndex);
            if (fitsStrategy(electronOccupationLevel)) {
                return stateIndex;
            }
        }
        return -1;
    }


    private int convertToStateIndex(int i) {
        assert ElectronOccupationLevel.Empty == strategy || ElectronOccupationLevel.HalfTaken == strategy;
        if (ElectronOccupationLevel.Empty == strategy) {
            return i;
        }
        if (ElectronOccupationLevel.HalfTaken == strategy) {
            return i/2;
        }
        return Integer.MIN_VALUE;
    }

    private boolean hasFreeLonePair() {
        String key = "lonePairState";
        initState(key);
        key = "lonePairCoords";
        initCoords(key);
        strategy = ElectronOccupationLevel.Empty;
        return hasSpaceToStrategy();
    }



    private void tryToConnectToSingleElectron() {
        if (hasFreeRadical()) {
            connectToRadical();
        } else if (hasLeastHalfFreeLonePair()) {
            connectToHalfLonePair();
        } else {
            connectToNoElectron();
        }
    }

    /**
     * Marks every base point with an empty key and dot index -1 when no slot is available.
     */
    private void connectToNoElectron() {
        saveElectronIndexInformation("", -1);
    }

    private void connectToHalfLonePair() {
        // Fitness was checked on lonePairCoords, but the slot search then runs over
        // lonePairRealCoords, so its length bounds the search.
        String key = "lonePairRealCoords";
        initCoords(key);
        bindToElectron(key);
    }

    private void connectToRadical() {
        String key = "radicalCoords";
        bindToElectron(key);
    }

    private boolean hasLeastHalfFreeLonePair() {
        String key = "lonePairState";
        initState(key);
        key = "lonePairCoords";
        initCoords(key);
        strategy = ElectronOccupationLevel.HalfTaken;
        return hasSpaceToStrategy();
    }

    private boolean hasFreeRadical() {
        String key = "radicalState";
        initState(key);
        key = "radicalCoords";
        initCoords(key);
        strategy = ElectronOccupationLevel.Empty;
        return hasSpaceToStrategy();
    }

    private void initCoords(String key) {
        coords = (DPoint3[]) arrow.getSourceAtom().getTemporaryObject(key);
    }

    private boolean hasSpaceToStrategy() {
        assert ElectronOccupationLevel.Empty == strategy || ElectronOccupationLevel.HalfTaken == strategy;
        if (null == coords || coords.length == 0) {
            return false;
        } else if (states.size() < coords.length) {
            return true;
        } else {
            return lookForSufficientState();
        }
    }

    private boolean lookForSufficientState() {
        for (int i = 0; i < coords.length; i++) {
            if (fitsStrategy(states.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null and Empty always fit. HalfTaken fits only the HalfTaken strategy, where it can take one
     * more electron. Full never fits.
     */
    private boolean fitsStrategy(ElectronOccupationLevel electronOccupationLevel) {
        assert ElectronOccupationLevel.Empty == strategy || ElectronOccupationLevel.HalfTaken == strategy;
        if (null == electronOccupationLevel) {
            return true;
        }
        if (ElectronOccupationLevel.Empty == electronOccupationLevel || strategy == electronOccupationLevel) {
            return true;
        }
        return false;
    }

    private void initState(String key) {
        states = (Map<Integer, ElectronOccupationLevel>) arrow.getSourceAtom().getTemporaryObject(key);
        // For the first arrow from this atom, the map is created and stored on the atom so that
        // later arrows share it.
        if (null == states) {
            states = new HashMap<Integer, ElectronOccupationLevel>();
            arrow.getSourceAtom().storeTemporaryObject(key, states);
        }
    }
}
