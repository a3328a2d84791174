package beldetia.struc.graphics;

/**
 * Shortens the ends of an electron flow arrow so that they do not cover what they point at. An
 * arrow from an atom starts at an electron of it: the source is first bound to a free radical or
 * lone pair slot of the atom and that end is not shortened.
 */
class EflowSkipCalculator {

    /** Gap left in front of an atom or bond, in model units. */
    static final double SKIP = 0.25;

    private EflowSkipCalculator() {
    }

    /**
     * Binds the source to an electron slot and sets the skips of both ends.
     *
     * @param flow the arrow
     */
    static void setSkipTo(MEFlow flow) {
        if (flow.getPointRefCount() < 2) {
            return;
        }
        ElectronAndArrowConnector.connect(flow);
        Object source = flow.getSource();
        flow.setSkip(MEFlow.E_SOURCE, MEFlow.isBond(source) || MEFlow.isIncipBond(source) ? SKIP : 0);
        Object sink = flow.getSink();
        flow.setSkip(MEFlow.E_SINK, MEFlow.isAtom(sink) || MEFlow.isBond(sink) || MEFlow.isIncipBond(sink) ? SKIP : 0);
    }
}
