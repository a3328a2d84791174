package beldetia.struc;

import beldetia.struc.prop.MCollectionProp;
import beldetia.struc.prop.MHashProp;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Ordered map of named properties ({@link MProp}) of a molecule, a document or an I/O session.
 * <p>
 * Keys keep their insertion order. A flat container may hold dotted keys such as
 * {@code "rotation.unit"}; {@link #hierarchize()} groups the entries of a common prefix into an
 * {@link MHashProp} under the prefix, and {@link #flatten()} turns such groups back into dotted
 * keys.
 */
public class MPropertyContainer implements Cloneable {

    /** The molecule owning the properties, or null. */
    MoleculeGraph molecule;

    /** Keys in insertion order. */
    private ArrayList<String> keys = new ArrayList<String>();

    /** Values by key. */
    private HashMap<String, MProp> props = new HashMap<String, MProp>();

    /** Whether dotted keys are grouped into hash properties. */
    private boolean hierarchic = false;

    /** The hash properties made by {@link #hierarchize()}, by identity. */
    private Set<MProp> groups = Collections.newSetFromMap(new IdentityHashMap<MProp, Boolean>());

    /**
     * Returns the number of properties.
     * @return the property count
     */
    public int size() {
        return keys.size();
    }

    /**
     * Returns the key of the i-th property.
     * @param i index in insertion order
     * @return the key
     */
    public String getKey(int i) {
        return keys.get(i);
    }

    /**
     * Returns the keys in insertion order.
     * @return a new array of the keys
     */
    public String[] getKeys() {
        return keys.toArray(new String[keys.size()]);
    }

    /**
     * Returns a property.
     * @param key the key
     * @return the property, or null if there is none
     */
    public MProp get(String key) {
        return props.get(key);
    }

    /**
     * Sets a property. A new key goes to the end, an existing key keeps its position.
     * @param key the key
     * @param prop the property, null removes the key
     */
    public void set(String key, MProp prop) {
        if (prop == null) {
            if (props.remove(key) != null) {
                keys.remove(key);
            }
            return;
        }
        if (props.put(key, prop) == null) {
            keys.add(key);
        }
    }

    /**
     * Returns the properties in key order.
     * @return a new list of the properties
     */
    public List<MProp> getPropList() {
        List<MProp> list = new ArrayList<MProp>(keys.size());
        for (String key : keys) {
            list.add(props.get(key));
        }
        return list;
    }

    /**
     * Replaces every top-level occurrence of a property (by identity) with another one, keeping
     * its key.
     * @param oldp the property to replace
     * @param newp the new property
     */
    public void replace(MProp oldp, MProp newp) {
        for (String key : keys) {
            MProp p = props.get(key);
            if (p == oldp) {
                props.put(key, newp);
            } else if (p instanceof MCollectionProp) {
                ((MCollectionProp) p).replace(oldp, newp);
            }
        }
    }

    /**
     * Tells whether the property can be used with the owner molecule in its current state. A
     * coordinate dependent property is valid only while the molecule's change count equals the one
     * recorded in the property.
     * @param p the property
     * @return false for null and for outdated coordinate dependent properties
     */
    public boolean isValid(MProp p) {
        if (p == null) {
            return false;
        }
        return !p.isCoordDependent() || molecule == null
                || p.getGrinvCC() == molecule.getGrinvCC();
    }

    /**
     * Records the current change count of the owner molecule in every coordinate dependent
     * property, as after a molecule was read together with its properties.
     */
    public void revalidateCoordDependents() {
        if (molecule == null) {
            return;
        }
        long cc = molecule.getGrinvCC();
        for (MProp p : props.values()) {
            if (p.isCoordDependent()) {
                p.setCoordDependent(cc);
            }
        }
    }

    /**
     * Tells whether a property refers to the owner molecule.
     * @param p the property
     * @return true if the owner molecule holds itself through this property
     */
    public boolean isSelfReference(MProp p) {
        return molecule != null && molecule.isSelfReference(p);
    }

    /**
     * Transforms the coordinates stored in the properties.
     * @param t the transformation
     */
    public void transform(CTransform3D t) {
        for (MProp p : props.values()) {
            if (p instanceof MTransformable) {
                ((MTransformable) p).transform(t);
            }
        }
    }

    /**
     * Tells whether dotted keys are grouped.
     * @return true after {@link #hierarchize()}, false after {@link #flatten()}
     */
    public boolean isHierarchic() {
        return hierarchic;
    }

    /**
     * Groups the properties of dotted keys: {@code "a.b"} becomes the entry {@code "b"} of an
     * {@link MHashProp} stored under {@code "a"}, at the position of the first such key.
     */
    public void hierarchize() {
        ArrayList<String> oldKeys = keys;
        HashMap<String, MProp> oldProps = props;
        keys = new ArrayList<String>();
        props = new HashMap<String, MProp>();
        Map<String, MHashProp> groups = new HashMap<String, MHashProp>();
        for (String key : oldKeys) {
            MProp p = oldProps.get(key);
            int dot = key.indexOf('.');
            if (dot <= 0 || dot == key.length() - 1 || oldProps.containsKey(key.substring(0, dot))) {
                set(key, p);
                continue;
            }
            String head = key.substring(0, dot);
            MHashProp group = groups.get(head);
            if (group == null) {
                group = new MHashProp();
                groups.put(head, group);
                this.groups.add(group);
                set(head, group);
            }
            group.put(key.substring(dot + 1), p);
        }
        hierarchic = true;
    }

    /**
     * Turns the groups made by {@link #hierarchize()} back into dotted keys. Nothing changes
     * unless the container is hierarchic.
     */
    public void flatten() {
        if (!hierarchic) {
            return;
        }
        ArrayList<String> oldKeys = keys;
        HashMap<String, MProp> oldProps = props;
        keys = new ArrayList<String>();
        props = new HashMap<String, MProp>();
        for (String key : oldKeys) {
            MProp p = oldProps.get(key);
            if (p instanceof MHashProp && groups.contains(p)) {
                MHashProp group = (MHashProp) p;
                for (int i = 0; i < group.size(); i++) {
                    set(key + "." + group.getKey(i), group.get(i));
                }
            } else {
                set(key, p);
            }
        }
        groups.clear();
        hierarchic = false;
    }

    /**
     * Creates a copy with cloned properties. The properties in {@code shared} are not cloned, the
     * copy holds the same objects, so that they can be found and replaced later.
     * @param shared properties to keep by reference, or null
     * @return the copy, without owner molecule
     */
    public MPropertyContainer clonePropertyContainer(Set<MProp> shared) {
        MPropertyContainer c = new MPropertyContainer();
        c.hierarchic = hierarchic;
        for (String key : keys) {
            MProp p = props.get(key);
            if (shared == null || !shared.contains(p)) {
                if (p instanceof MCollectionProp) {
                    p = ((MCollectionProp) p).cloneCollectionProp(shared);
                } else {
                    p = p.cloneProp();
                }
            }
            if (groups.contains(props.get(key))) {
                c.groups.add(p);
            }
            c.set(key, p);
        }
        return c;
    }

    @Override
    public Object clone() {
        MPropertyContainer c = clonePropertyContainer(null);
        c.molecule = molecule;
        return c;
    }

    /**
     * Writes the properties: their count, then each key and property object.
     * @param out the output
     * @throws IOException if writing fails
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeBoolean(hierarchic);
        out.writeInt(keys.size());
        for (String key : keys) {
            out.writeUTF(key);
            out.writeObject(props.get(key));
        }
    }

    /**
     * Reads the properties written by {@link #writeExternal(ObjectOutput)} into this container.
     * @param in the input
     * @throws IOException if reading fails
     * @throws ClassNotFoundException if a property class is missing
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        boolean h = in.readBoolean();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            String key = in.readUTF();
            MProp p = (MProp) in.readObject();
            set(key, p);
            if (h && p instanceof MHashProp) {
                groups.add(p);
            }
        }
        hierarchic = h;
    }
}
