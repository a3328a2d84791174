package beldetia.marvin.io.formats.cml;

/**
 * An atomBicycloStereo element as read, with atoms still given by their ids. The atoms are looked
 * up once the whole atom list is known.
 */
class BicycloStereoIndexDescriptor {
    String connectionAtomId;
    String[] bridge1AtomIds;
    String[] bridge2AtomIds;
    int stereoValue;
}
