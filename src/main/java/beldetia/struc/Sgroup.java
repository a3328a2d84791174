package beldetia.struc;

import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.geom.Line2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class is the base class of S-groups
 */
public class Sgroup implements Serializable {

  private static final long serialVersionUID = -6209766549185582411L;

  // S-group types
  /**
   * Number of sgroup types
   */
  public static final int SGROUP_TYPE_COUNT = 16;
  /**
   * S-group type "superatom"
   */
  public static final int ST_SUPERATOM = 0;

  /**
   * S-group type "multiple"
   */
  public static final int ST_MULTIPLE = 1;

  /**
   * S-group type "SRU"
   */
  public static final int ST_SRU = 2;

  /**
   * S-group type "Monomer"
   */
  public static final int ST_MONOMER = 3;

  /**
   * S-group type "Mer"
   */
  public static final int ST_MER = 4;

  /**
   * S-group type "Copolymer"
   */
  public static final int ST_COPOLYMER = 5;

  /**
   * S-group type "Crosslink"
   */
  public static final int ST_CROSSLINK = 6;

  /**
   * S-group type "Modification"
   */
  public static final int ST_MODIFICATION = 7;

  /**
   * S-group type "Mixture"
   */
  public static final int ST_MIXTURE = 8;

  /**
   * S-group type "Formulation"
   */
  public static final int ST_FORMULATION = 9;

  /**
   * S-group type "data"
   */
  public static final int ST_DATA = 10;

  /**
   * S-group type "any"
   */
  public static final int ST_ANY = 11;

  /**
   * S-group type "generic"
   */
  public static final int ST_GENERIC = 12;

  /**
   * S-group type "component"
   */
  public static final int ST_COMPONENT = 13;

  /**
   * S-group type "multicenter"
   */
  public static final int ST_MULTICENTER = 14;

  /**
   * S-group type "graft"
   */
  public static final int ST_GRAFT = 15;

  /**
   * S-group type amino acid (AminoAcidSgroup)
   */
  public static final int ST_AMINOACID = 16;

  // Copolymer S-group subtypes
  /**
   * Copolymer S-group subtype "alternating"
   */
  public static final int SST_ALTERNATING = 1;

  /**
   * Copolymer S-group subtype "random"
   */
  public static final int SST_RANDOM = 2;

  /**
   * Copolymer S-group subtype "block"
   */
  public static final int SST_BLOCK = 3;

  // SCN values for Monomers, Crosslinks, Modifications
  /**
   * Connectivity hallmark "either or unknown"
   */
  public static final int SCN_EITHER_UNKNOWN = 0;

  /**
   * Connectivity hallmark "head to head"
   */
  public static final int SCN_HEAD_TO_HEAD = 1;

  /**
   * Connectivity hallmark "head to tail"
   */
  public static final int SCN_HEAD_TO_TAIL = 2;

  // expanded states
  /**
   * Expanded state "none"
   */
  public static final int XSTATE_NONE = 0;

  /**
   * Expanded state "X"
   */
  public static final int XSTATE_X = 1;

  /**
   * Expanded state "contracted"
   */
  public static final int XSTATE_C = 2;

  /**
   * Expanded state
   */
  public static final int XSTATE_XC = 3;

  // sort types
  /**
   * Sort type "parent-child"
   */
  public static final int SORT_PARENT_CHILD = 1;

  /**
   * Sort type "child-parent"
   */
  public static final int SORT_CHILD_PARENT = 2;

  // print methods
  /**
   * Print parameter "print atom symbols"
   */
  public static final int PR_ATSYMS = 1;

  // private flags
  /**
   * Removing Sgroup while expanding it
   */
  protected static final int RA_IN_EXPAND = 0x1;
  /**
   * Remove atom except if def.
   */
  protected static final int RA_REMOVE_EXCEPT_RU = 0x2;

  // in TLC semiquery groups the int attributes of Sgroup
  /**
   * In semiquery or query S-groups flag that determines which atoms will have the charge
   */
  public static final int CHARGE_ON_ATOMS = 1;

  /**
   * In semiquery or query S-groups flag that determines whether the group is
   * charged.
   */
  public static final int CHARGE_ON_GROUP = 2;

  //transient members
  private transient Molecule parentMolecule;
  protected transient Sgroup parentSgroup;
  private transient Sgroup[] children;

  ///////////////////////////////////////////////////////////////////////////////
  ///// fields

  protected transient int sgroupType;
  private transient int sgroupSubType = 0; // copolymer sgroup subtype
  private transient String sgroupSubscript = null;
  protected transient SelectionMolecule sgroupGraph = new SelectionMolecule();
  private transient int sgroupConnectivity = 0; // SCN types 0-2
  private transient int expandedState = XSTATE_NONE;

  /** Draw brackets (graphics related info) the Sgroup */
  protected transient ArrayList<MBracket> brackets = null;

  // draw attributes
  private transient int attributes = CHARGE_ON_ATOMS;

  /** Set of the group's atoms. */
  protected Set<MolAtom> atomSet = new HashSet<MolAtom>();

  /** Sgroup constructor with an empty atom set */
  @Deprecated
  public Sgroup(Molecule molecule, int groupType) {
    // Groups built without an explicit state start in XSTATE_X.
    this(molecule, groupType, XSTATE_X);
  }

  /**
   * Sgroup constructor with an empty atom set
   * @deprecated use {@link #Sgroup(Molecule, SgroupType, int)} instead.
   */
  @Deprecated
  public Sgroup(Molecule molecule, int groupType, int expandState) {
    parentMolecule = molecule;
    sgroupType = groupType;
    expandedState = expandState;
  }

  /** Creates an Sgroup object with an empty atom set
   * @param type S-group type
   */
  protected Sgroup(Molecule molecule, SgroupType type) {
    this(molecule, type, XSTATE_X);
  }

  /** Creates an Sgroup object with an empty atom set
   * @param type S-group type
   * @param expandState - the expanded/contracted state of the S-group
   */
  protected Sgroup(Molecule molecule, SgroupType type, int expandState) {
    parentMolecule = molecule;
    // The type is stored as the enum ordinal, which getSgroupType and the ST_ constants rely on
    // matching.
    sgroupType = type.ordinal();
    this.expandedState = expandState;
  }

  /**
   * Clones a Sgroup object.
   * @param sgroup the original Sgroup
   * @param parentMolecule the parent molecule and
   */
  protected Sgroup(Sgroup sgroup, Molecule parentMolecule, Sgroup parentSgroup) {
    this(sgroup, parentMolecule, parentSgroup, null);
  }

  /**
   * True when mol is the group's parent molecule itself or the simplified molecule of that parent;
   * two nulls also match.
   */
  private static boolean isParentMolecule(Sgroup sgrp, Molecule mol) {
    Molecule par = sgrp.getParentMolecule();
    return (par != null && par.getSimplifiedMolecule() == mol) ||
      (par == mol);
  }

  /**
   * Clones a Sgroup object.
   * @param sgroup the original Sgroup
   * @param parentMolecule the parent molecule and
   * @param atomArrangementMap the integer map array between the original atoms and the new one is not null
   * @throws IllegalArgumentException in case of parentSgroup and parentMolecule parameters does not match
   */
  protected Sgroup(Sgroup sgroup, Molecule parentMolecule,
      Sgroup parentSgroup, int[] atomArrangementMap) {
    // The new parent group must belong to the new parent molecule, or to the molecule whose
    // simplified form is the new parent molecule.
    if (parentSgroup != null && !isParentMolecule(parentSgroup, parentMolecule)) {
      throw new IllegalArgumentException(
          "new parent molecule differs from the new parent S-group's parent molecule");
    }
    // atomArrangementMap[i] is the original atom index of new atom i; the reverse map turns an
    // original index back into the new one, with -1 for original atoms that have no image.
    // Example: map {2, 0, 1} gives reverse {1, 2, 0}, so original atom 0 becomes new atom 1.
    int[] atomArrangementReverseMap = null;
    // bonds can be added (?) or removed but not new atoms
    if (atomArrangementMap != null && sgroup.getParentMolecule() != null) {
      // The reverse map is sized by the original parent's atom count, so every entry of
      // atomArrangementMap must be below that count.
      atomArrangementReverseMap =
          new int[sgroup.getParentMolecule().getAtomCount()];
      for (int i = 0; i < atomArrangementReverseMap.length; i++) {
        atomArrangementReverseMap[i] = -1;
      }
      for (int i = 0; i < atomArrangementMap.length; i++) {
        atomArrangementReverseMap[atomArrangementMap[i]] = i;
      }

    }
    // A map whose length differs from the original atom count marks the arrangement as
    // inconsistent; bonds are then rebuilt from atom adjacency instead of being matched by index.
    boolean atomArrangementError =
        atomArrangementMap != null && atomArrangementReverseMap != null
            && atomArrangementMap.length != atomArrangementReverseMap.length;

    // Starting from a copy of the original graph gives slots with the same atom and bond indexes;
    // the loop below replaces each slot with the matching atom of the new parent molecule or
    // parent group.
    sgroupGraph = sgroup.cloneStructure();

    // With a parent group but no parent molecule, atoms are looked up in the cloned parent group,
    // descending into nested S-group atoms. Data S-groups keep their copied atoms and may never
    // serve as a parent.
    if (parentSgroup != null) {
      if (parentMolecule == null) {
        if (parentSgroup instanceof DataSgroup) {
          throw new IllegalStateException(
              "No s-group should have DataSgroup as parent s-group");
        }
        if (!(sgroup instanceof DataSgroup)) {
          getClonedAtomsFromParent(sgroupGraph, sgroup, parentSgroup);
        }
      }
    }

    // copying brackets
    if (sgroup.brackets != null) {
      brackets = new ArrayList<MBracket>();
      int bracketCount = sgroup.brackets.size();
      for (int i = 0; i < bracketCount; i++) {
        brackets.add(sgroup.brackets.get(i).clone());
      }
    }

    sgroupType = sgroup.sgroupType;
    sgroupSubType = sgroup.sgroupSubType;
    sgroupConnectivity = sgroup.sgroupConnectivity;
    sgroupSubscript = sgroup.sgroupSubscript;
    attributes = sgroup.attributes;

    this.parentMolecule = parentMolecule;
    this.parentSgroup = parentSgroup;

    expandedState = sgroup.expandedState;

    // Each atom is resolved in this order: by index in the original parent molecule, then by index
    // in the original parent group, else the copied atom from the graph clone is kept and its bond
    // slots are repointed to the copied bonds.
    for (int i = 0; i < sgroup.sgroupGraph.getAtomCount(); i++) {
      MolAtom atom = sgroup.sgroupGraph.getAtom(i);
      int atomIdx;
      if (sgroup.parentMolecule != null) {
        atomIdx = sgroup.parentMolecule.indexOf(atom);
      } else {
        atomIdx = -1;
      }

      MolAtom a = null;
      if (atomIdx >= 0) {
        if (parentMolecule != null) {
          // found in parent molecule
          if (atomArrangementReverseMap == null) {
            a = parentMolecule.getAtom(atomIdx);
          } else if (atomArrangementReverseMap[atomIdx] != -1) {
            a =
                parentMolecule.getAtom(atomArrangementReverseMap[atomIdx]);
          }
          // An atom that the arrangement map drops leaves a null here, so the slot keeps the
          // copied atom from the graph clone.
          if (a != null) {
            sgroupGraph.setAtom(i, a);
          }

        }
      } else {
        // set sgroup atom
        int grpIdx;
        if ((sgroup.parentSgroup != null)
            && ((grpIdx = sgroup.parentSgroup.indexOf(atom)) >= 0)) {
          // Relies on the cloned parent group keeping the atom order of the original parent group.
          a = this.parentSgroup.getAtom(grpIdx);
          sgroupGraph.setAtom(i, a);
        } else {
          // clone atom
          a = getAtom(i);
          for (int j = 0; j < a.getBondCount(); j++) {
            MolBond bond = a.getBond(j);
            int bondIndex = sgroup.sgroupGraph.indexOf(bond);
            if (bondIndex >= 0) {
              // A copied atom may still point at bonds of the original graph; each bond found
              // there by index is swapped for the copied bond at the same index.
              a.theBonds[j] = sgroupGraph.getBond(bondIndex);
            }
          }
        }
      }
      // Atoms that marked the original group as their attachment parent are moved over to this
      // clone.
      if (a != null && atom.getAttachParentSgroup() == sgroup) {
        a.setAttachParentSgroup(this);
      }
    }

    // The atom set is filled only after all slots are resolved, so it holds the new atoms and not
    // the original ones.
    for (MolAtom atom : sgroupGraph.getAtomArray()) {
      atomSet.add(atom);
    }

    if (parentMolecule != null) {
      if (!atomArrangementError) {
        fixBonds(parentMolecule, sgroup);
      } else {
        // Every bond between two member atoms that is not yet in the graph is added.
        for (int i = 0; i < getAtomCount(); ++i) {
          MolAtom atom = getAtom(i);
          for (int j = 0; j < atom.getBondCount(); ++j) {
            MolBond bond = atom.getBond(j);
            if (indexOf(bond) == -1
                && contains(bond.getOtherAtom(atom))) {
              sgroupGraph.add(bond);
            }
          }
        }

      }
    }

    // Children are cloned last, with this clone as their parent, because their constructor reads
    // this group's finished graph to map atoms and bonds.
    if (sgroup.children == null) {
      children = null;
    } else {
      children = new Sgroup[sgroup.children.length];
      for (int i = 0; i < children.length; ++i) {
        children[i] =
            sgroup.children[i].cloneSgroup(parentMolecule, this, atomArrangementMap);
      }
    }

    setParentMolecule(parentMolecule);
  }

  /**
   * Maps each bond slot by index: a bond of the original parent molecule becomes the bond at the
   * same index of the new parent molecule; otherwise, unless this group is contracted, it becomes
   * the bond at the original bond's index in the cloned parent group. Slots matching neither keep
   * the copied bond.
   */
  private void fixBonds(Molecule parentMolecule, Sgroup sgroup) {
    for (int i = 0, n = sgroup.sgroupGraph.getBondCount(); i < n; i++) {
      MolBond bond = sgroup.sgroupGraph.getBond(i);
      int bondIdx = sgroup.parentMolecule != null ? sgroup.parentMolecule.indexOf(bond) : -1;
      // Initialize bonds

      if (bondIdx >= 0) {
        // get the copied bond of the molecule
        sgroupGraph.theBonds[i] = parentMolecule.getBond(bondIdx);
      } else if (sgroup.getParentSgroup() != null && getXState() != XSTATE_C) {
        // OK, child group should be already initialized
        int idx = sgroup.getParentSgroup().indexOf(bond);
        Sgroup parentSgrp = getParentSgroup();
        sgroupGraph.theBonds[i] = parentSgrp.sgroupGraph.getBond(idx);
      }
    }
  }

  /**
   * Fills the graph slots with the cloned counterparts of the original group's atoms, keeping
   * their order, then regenerates bonds. Throws when an atom cannot be found anywhere under the
   * parent group.
   */
  private void getClonedAtomsFromParent(SelectionMolecule sgroupGraph,
      Sgroup originalSgroup, Sgroup clonedGroup) {
    Sgroup parentSgroup = originalSgroup.getParentSgroup();
    for (int i = 0; i < originalSgroup.getAtomCount(); ++i) {
      MolAtom clonedAtom = findClonedAtom(originalSgroup.getAtom(i), parentSgroup, clonedGroup);
      if (clonedAtom == null) {
        throw new IllegalStateException(
            "A parent s-group should always contain it's child s-group's atoms");
      }
      sgroupGraph.setAtom(i, clonedAtom);
    }
    sgroupGraph.regenBonds();
  }

  /**
   * Finds the atom at the same position in the cloned group. For an atom that is not a direct
   * member, S-group atoms at each index are searched in both trees in step, which requires the
   * clone to keep atom order. Returns null when nothing matches.
   */
  private MolAtom findClonedAtom(MolAtom atom, Sgroup originalGroup,
      Sgroup clonedSgroup) {
    int index = originalGroup.indexOf(atom);
    if (index < 0) {
      for (int i = 0; i < originalGroup.getAtomCount(); ++i) {
        if (originalGroup.getAtom(i) instanceof SgroupAtom) {
          SgroupAtom originalSgroupAtom =
              (SgroupAtom)originalGroup.getAtom(i);
          SgroupAtom clonedSgroupAtom =
              (SgroupAtom)clonedSgroup.getAtom(i);
          MolAtom res = findClonedAtom(atom,
            originalSgroupAtom.getSgroup(),
            clonedSgroupAtom.getSgroup());
          if (res != null) {
            return res;
          }
        }
      }
      return null;
    }
    return clonedSgroup.getAtom(index);
  }

  /**
   * Sets the atoms of this S-group.
   * @param group graph of the S-group atoms and bonds
   */
  public void setSgroupGraph(SelectionMolecule group) {
    // delete cross-bonds
    MolAtom[] atoms = getAtomArray();
    // Old atoms are detached from any attachment parent before the graph is replaced.
    for (MolAtom atom : atoms) {
      atom.setAttachParentSgroup(null);
    }

    sgroupGraph = group;

    // atomSet mirrors the graph's atoms and must be rebuilt with it; contains() reads only the
    // set.
    atomSet.clear();
    for (MolAtom atom : sgroupGraph.getAtomArray()) {
      atomSet.add(atom);
    }

    for (int i = 0; i < group.getAtomCount(); ++i) {
      MolAtom atom = group.getAtom(i);
      int attach;
      // Atoms that already have an attachment parent, and atoms with attach value 0, are left as
      // they are.
      if (atom.getAttachParentSgroup() != null) {
        continue;
      }
      if ((attach = atom.getAttach()) == 0) {
        continue;
      }
      if (attach == -1) {
        if (this instanceof SuperatomSgroup
            && atom.getAttachParentSgroup() instanceof SuperatomSgroup) {
          List orders =
              ((SuperatomSgroup)atom.getAttachParentSgroup())
                  .getAttachmentPointOrders(atom);
          atom.setAttach(0, null);
          for (int j = 0; j < orders.size(); ++j) {
            ((SuperatomSgroup)this).addAttachmentPoint(atom,
              ((Integer)orders.get(j)).intValue());
          }
        } else {
          atom.setAttach(3);
        }
      } else {
        // Any other attach value is kept but bound to this group.
        atom.setAttach(0, null);
        atom.setAttach(attach, this);
      }
    }
  }

  /**
   * Gets the atoms, contained by this S-group.
   * @return s-group atom set
   */
  public SelectionMolecule getSgroupGraph() {
    // A new selection is returned, so adding or removing atoms on the result does not change this
    // group's graph.
    SelectionMolecule sel = new SelectionMolecule();
    sel.fuse(sgroupGraph);
    return sel;
  }

  /**
   * Sets the parent molecule of this S-group
   * @param molecule molecule containing this S-group
   */
  protected final void setParentMolecule(Molecule molecule) {
    parentMolecule = molecule;
  }

  /**
   * Gets the parent molecule. This may not be the molecule that was set by {@link Molecule #addSgroup}
   * method, if this S-group is part of a multicomponent molecule!
   * @return parent molecule containing this S-group
   */
  public final Molecule getParentMolecule() {
    return parentMolecule;
  }

  /**
   * Gets the number of child S-groups.
   * @return number of child S-groups
   */
  public final int getChildSgroupCount() {
    return children != null ? children.length : 0;
  }

  /**
   * Gets the child S-group with the given index.
   * @param index index of the child S-group
   * @return the child S-group
   */
  public final Sgroup getChildSgroup(int index) {
    return children[index];
  }

  /**
   * Adds a child S-group to this S-group. The child's parent is also set. The child S-group
   * must not be already added to this or other S-group!
   * @param sgroup the child S-group to be added
   */
  public final void addChildSgroup(Sgroup sgroup) {
    // Children live in an array grown by one on each add. A group that already has any parent is
    // refused, whether that parent is this group or another.
    if (sgroup.parentSgroup == null) {
      Sgroup[] newChildren;
      if (children == null) {
        newChildren = new Sgroup[1];
        newChildren[0] = sgroup;
      } else {
        newChildren = new Sgroup[children.length + 1];
        System.arraycopy(children, 0, newChildren, 0, newChildren.length - 1);
        newChildren[newChildren.length - 1] = sgroup;
      }
      children = newChildren;
      sgroup.parentSgroup = this;
      // The child takes this group's parent molecule.
      sgroup.parentMolecule = parentMolecule;
    } else if (sgroup.parentSgroup == this) {
      throw new IllegalArgumentException("Sgroup already added");
    } else {
      throw new IllegalArgumentException("Sgroup cannot be added to " +
          "more than one parent");
    }
  }

  /**
   * Removes a child S-group from this S-group. The child's parent is also unset.
   * @param sgroup the child S-group to be deleted
   */
  public final void removeChildSgroup(Sgroup sgroup) {
    if (sgroup.parentSgroup == this) {
      int index = -1;
      if (children != null) {
        for (int i = 0; i < children.length; ++i) {
          if (children[i] == sgroup) {
            index = i;
            break;
          }
        }
      }

      if (index < 0) {
        throw new IllegalArgumentException(
            "Sgroup cannot be found in children list of its parent");
      } else {
        // Removing the last child sets the array to null, which getChildSgroupCount reads as 0.
        if (children.length == 1) {
          children = null;
        } else {
          Sgroup[] newChildren = new Sgroup[children.length - 1];
          // Example: removing index 1 of four children copies element 0, then elements 2 and 3
          // into positions 1 and 2.
          System.arraycopy(children, 0, newChildren, 0, index);
          System.arraycopy(children, index + 1, newChildren, index,
              newChildren.length - index);
          children = newChildren;
        }
        sgroup.parentSgroup = null;
      }
    } else if (sgroup.parentSgroup == null) {
      throw new IllegalArgumentException("Sgroup already removed");
    } else {
      throw new IllegalArgumentException("Sgroup cannot be removed " +
          "from children list of non-parent group");
    }
  }

  /**
   * Unlinks child S-groups from this S-group. The child S-groups' parent is also set to {@code null}.
   */
  void removeChildren() {
    if (children != null) {
      for (int i = 0; i < children.length; ++i) {
        Sgroup child = children[i];
        // A child that now points to another parent keeps that link.
        if (child.parentSgroup == this) {
          child.parentSgroup = null;
        }
      }
      children = null;
    }
  }

  /**
   * <p>Smallest Sgroup containing the given atom.</p>
   * <p>Looks for the smallest (or more precisely, in a depth first search)
   * S-group containing the given atom from this S-group.</p>
   * @param atom the given atom
   */
  public final Sgroup findSmallestSgroupContaining(MolAtom atom) {
    // Returns the deepest match inside the first child, in child order, whose subtree contains the
    // atom, not necessarily the smallest group overall; null when this group does not contain the
    // atom.
    if (!contains(atom)) {
      return null;
    } else {
      for (int i = 0; i < getChildSgroupCount(); ++i) {
        Sgroup sgrp = getChildSgroup(i).findSmallestSgroupContaining(atom);
        if (sgrp != null) {
          return sgrp;
        }
      }
      return this;
    }
  }

  /**
   * Determines if the S-group group contains the atom {@code atom} in this group.
   */
  public boolean contains(MolAtom atom) {
    return atomSet.contains(atom);
  }

  /**
   * Smallest Sgroup with atom.
   * Looks for the smallest (or more precisely, in a depth first search)
   * Sgroup containing the given atom as one of its atoms or as an atom
   * which is contained in another Sgroup from this Sgroup.
   * @param atom the given atom
   */
  public final Sgroup findSmallestSgroupOf(MolAtom atom) {
    // Like findSmallestSgroupContaining, but hasAtom also counts atoms held inside nested S-group
    // atoms.
    if (!hasAtom(atom)) {
      return null;
    } else {
      for (int i = 0; i < getChildSgroupCount(); ++i) {
        Sgroup sgrp = getChildSgroup(i).findSmallestSgroupOf(atom);
        if (sgrp != null) {
          return sgrp;
        }
      }
      return this;
    }
  }

  /**
   * Gets the parent of this S-group.
   * @return the parent S-group of this S-group
   *  {@code null} if no parent
   */
  public final Sgroup getParentSgroup() {
    return parentSgroup;
  }

  /**
   * Gets the expanded state of the S-group.
   * @return one of {@link #XSTATE_NONE}, {@link #XSTATE_X},
   * {@link #XSTATE_C}, or {@link #XSTATE_XC}
   */
  public final int getXState() {
    return expandedState;
  }

  /**
   * <p>Sets the expanded state of the S-group. The procedure may fail in some
   * cases, for example when the S-group contains one an atom, which belongs to
   * a parent or child S-group etc... It is recommended to use the expand() and
   * contract() methods if possible.</p>
   * @param state the expanded state to set
   */
  public final void setXState(int state) {
    setXState(state, 0);
  }

  /**
   * <p>Attempts to set the expanded/contracted state of this S-group.</p>
   * @param state desired expanded/contracted state (one of Sgroup.XSTATE_NONE,
   * Sgroup.XSTATE_X, Sgroup.XSTATE_C, or Sgroup.XSTATE_XC)
   * @param flags additional flags
   * @deprecated
   */
  @Deprecated
  public final void setXState(int state, int flags)
      throws IllegalArgumentException {
    // Transitions: C to X expands; C to XC expands with RA_REMOVE_EXCEPT_RU, which the base expand
    // turns into XSTATE_XC; X to XC only sets the field; X or XC to C contracts; XC to X
    // contracts, then expands. Any change to or from XSTATE_NONE does nothing. The caller's flags
    // are passed on only for C to XC.
    int expState = getXState();

    if (expState == state) {
      return;

    } else if (expState == XSTATE_C) {
      if (state == XSTATE_X) {
        expand(4);
      } else {
        if (state == XSTATE_XC) {
          expand(4 | RA_REMOVE_EXCEPT_RU | flags);
        }
      }
    } else if (expState == XSTATE_X) {
      if (state == XSTATE_C) {
        contract(4);
      } else {
        if (state == XSTATE_XC) {
          expandedState = XSTATE_XC;
        }
      }
    } else if (expState == XSTATE_XC) {
      if (state == XSTATE_C) {
        contract(4 | RA_REMOVE_EXCEPT_RU);
      } else if (state == XSTATE_X) {
        contract(4 | RA_REMOVE_EXCEPT_RU);
        expand(4);
      }
    }
  }

  /**
   * Sets the expanded state field directly.
   */
  protected void setXState0(int state) {
    expandedState = state;
  }

  /**
   * Expands the current S-groups with all its child S-groups
   * @param flags the parameter of expand()
   * @return true if any of the S-groups reported a change
   */
  boolean expandRecursively(int flags) throws IllegalArgumentException {
    // The |= does not short-circuit, so every child is visited even after a change is found.
    boolean changed = expand(flags);
    for (int i = 0; i < getChildSgroupCount(); ++i) {
      changed |= getChildSgroup(i).expandRecursively(flags);
    }
    return changed;
  }

  /**
   * Contracts and expands recursively all S-groups with all contained S-groups
   * @param expand if it is true, the method expands all superatoms,
   * otherwise it contracts all of them
   * @return true, in the case of changes in the molecule, false otherwise
   * @deprecated You should use setXState(int state) method of
   *   the current object and recursively call setGUIStateRecursively of
   *   all contained Sgroups with the desired expand state.
   */
  @Deprecated
  public boolean setGUIStateRecursively(boolean expand) {
    return setGUIStateRecursively(expand, 0);
  }

  /**
   * Contracts and expands recursively all S-groups with all contained S-groups
   * @param expand if it is true, the method expands all superatoms,
   *      otherwise it contracts all of them
   * @return true, in the case of changes in the molecule, false otherwise
   * @param flags expansion flags
   * @deprecated
   */
  @Deprecated
  public boolean setGUIStateRecursively(boolean expand, int flags)
      throws IllegalArgumentException {
    // With expand set, children go first and then this group moves from XSTATE_XC to XSTATE_C;
    // otherwise this group moves from XSTATE_C to XSTATE_XC first, then the children. Other states
    // are left untouched.
    boolean changed = false;
    if (expand) {
      for (int i = 0; i < getChildSgroupCount(); ++i) {
        changed |= getChildSgroup(i).setGUIStateRecursively(expand, flags);
      }
      if (getXState() == Sgroup.XSTATE_XC) {
        setXState(Sgroup.XSTATE_C);
        changed = true;
      }
    } else {
      if (getXState() == Sgroup.XSTATE_C) {
        setXState(Sgroup.XSTATE_XC, flags);
        changed = true;
      }
      for (int i = 0; i < getChildSgroupCount(); ++i) {
        changed |= getChildSgroup(i).setGUIStateRecursively(expand, flags);
      }
    }
    return changed;
  }

  /**
   * Expands the Sgroup. If the Sgroup cannot be expanded, due to some error,
   * the Sgroup should be left in the contracted state.
   * If you would like to make this Sgroup be expand-able you should set the
   * private field expandedState of this object
   * to Sgroup.XSTATE_X or Sgroup.XSTATE_XC.
   * @param flags additional expansion flags can be used in
   *   derived implementations.
   */
  protected boolean expand(int flags) throws IllegalArgumentException {
    // Gives XSTATE_XC when RA_REMOVE_EXCEPT_RU is set, else XSTATE_X; with RA_IN_EXPAND set and
    // the group not already in XSTATE_X, the state becomes XSTATE_NONE. Always reports a change.
    if (expandedState == XSTATE_X || ((flags & RA_IN_EXPAND) == 0)) {
      expandedState = (flags & RA_REMOVE_EXCEPT_RU) != 0 ? XSTATE_XC
          : XSTATE_X;
    } else {
      expandedState = XSTATE_NONE;
    }
    return true;
  }

  /**
   * Contracts the Sgroup. If the Sgroup cannot be contracted, due to some error,
   * the Sgroup should be left in the expanded state.
   * If you would like to make this Sgroup be contract-able you should set the
   * private field expandedState of this object
   * to Sgroup.XSTATE_C and return true.
   * @return true if the sgroup was contracted successfully
   * @param flags additional contraction flags can be used in
   *   derived classes.
   */
  protected boolean contract(int flags) throws IllegalArgumentException {
    expandedState = XSTATE_C;
    return true;
  }

  ///////////////////////////////////////////////////////////////////////////////
  // public general data and methods
  ///////////////////////////////////////////////////////////////////////////////

  /**
   * <p>Gets the superscript of the S-group, derived from its connectivity.</p>
   * <p>You should override this method in any derived class and return an
   * appropriate string for the type of S-group.</p>
   * @return "hh" for head to head, "ht" for head to tail connectivity,
   * otherwise an empty string
   */
  public String getSuperscript() {
    // Connectivity values outside 0 to 2 also give an empty string.
    if (sgroupConnectivity == SCN_HEAD_TO_HEAD) {
      return "hh";
    } else if (sgroupConnectivity == SCN_HEAD_TO_TAIL) {
      return "ht";
    } else if (sgroupConnectivity == SCN_EITHER_UNKNOWN) {
      return "";
    }
    return "";
  }

  public boolean isOrderedComponentSgroup() {
    // A component group is ordered when its subscript has text after the first character, so "c1"
    // is ordered and a one-letter subscript is not; a null subscript is unordered.
    if (getType() == ST_COMPONENT) {
      if (sgroupSubscript == null) {
        return false;
      }
      return !sgroupSubscript.substring(1).equals("");
    }
    return false;
  }

  /**
   * Return a string for subscript. This is a representation of the type of the
   * S-group according to MDL Mol format standard.
   */
  public String getSubscript() {
    // Fixed types win over a custom subscript, and a custom subscript wins over the SRU and
    // component defaults. A copolymer with a subtype outside 0 to 3 falls through to the custom
    // subscript or the empty string.
    if (sgroupType == ST_MIXTURE) {
      return SgroupType.MIXTURE.getShortName();
    } else if (sgroupType == ST_FORMULATION) {
      return SgroupType.FORMULATION.getShortName();
    } else if (sgroupType == ST_COPOLYMER && sgroupSubType == SST_RANDOM) {
      return SgroupType.COPOLYMER_RAN.getShortName();
    } else if (sgroupType == ST_COPOLYMER && sgroupSubType == SST_ALTERNATING) {
      return SgroupType.COPOLYMER_ALT.getShortName();
    } else if (sgroupType == ST_COPOLYMER && sgroupSubType == SST_BLOCK) {
      return SgroupType.COPOLYMER_BLK.getShortName();
    } else if (sgroupType == ST_COPOLYMER && sgroupSubType == 0) {
      return SgroupType.COPOLYMER.getShortName();
    } else if (sgroupType == ST_ANY) {
      return SgroupType.ANY.getShortName();
    } else if (sgroupType == ST_CROSSLINK) {
      return SgroupType.CROSSLINK.getShortName();
    } else if (sgroupType == ST_GRAFT) {
      return SgroupType.GRAFT.getShortName();
    } else if (sgroupType == ST_MER) {
      return SgroupType.MER.getShortName();
    } else if (sgroupType == ST_MODIFICATION) {
      return SgroupType.MODIFICATION.getShortName();
    } else if (sgroupType == ST_MONOMER) {
      return SgroupType.MONOMER.getShortName();
    } else if (sgroupSubscript != null) {
      return sgroupSubscript;
    } else if (sgroupType == ST_SRU) {
      return SgroupType.SRU.getShortName();
    } else if (sgroupType == ST_COMPONENT) {
      return SgroupType.COMPONENT.getShortName();
    } else {
      return "";
    }
  }

  public void setSubscript(String str) {
    sgroupSubscript = str;
  }

  /**
   * Gets the type of the Sgroup
   * @deprecated use {@link #getSgroupType()} instead.
   */
  @Deprecated
  public int getType() {
    return sgroupType;
  }

  /** Gets the type of the S-group. */
  public SgroupType getSgroupType() {
    // sgroupType must be an ordinal of SgroupType, or values()[sgroupType] throws. Copolymers are
    // refined by subtype, and an unknown subtype gives plain COPOLYMER.
    if (SgroupType.COPOLYMER.ordinal() == sgroupType) {
      switch (getSubType()) {
      case SST_ALTERNATING:
        return SgroupType.COPOLYMER_ALT;
      case SST_RANDOM:
        return SgroupType.COPOLYMER_RAN;
      case SST_BLOCK:
        return SgroupType.COPOLYMER_BLK;
      default:
        return SgroupType.COPOLYMER;
      }
    }
    return SgroupType.values()[sgroupType];
  }

  /**
   * Gets the sub-type of the S-group.
   * @return one of Sgroup.SST_ALTERNATING, Sgroup.SST_RANDOM,
   * Sgroup.SST_BLOCK or 0
   */
  public int getSubType() {
    return sgroupSubType;
  }

  /**
   * Sets the sub-type of the S-group.
   * @param type sub-type as one of Sgroup.SST_ALTERNATING,
   * Sgroup.SST_RANDOM, Sgroup.SST_BLOCK or 0
   */
  public void setSubType(int type) {
    sgroupSubType = type;
  }

  /**
   * Gets the connectivity of the S-group.
   * @return one of Sgroup.SCN_EITHER_UNKNOWN,
   * Sgroup.SCN_HEAD_TO_HEAD, Sgroup.SCN_HEAD_TO_TAIL
   */
  public int getConnectivity() {
    return sgroupConnectivity;
  }

  /**
   * Sets the connectivity of the S-group.
   * @param conn connectivity of the S-group as one of Sgroup.SCN_EITHER_UNKNOWN,
   * Sgroup.SCN_HEAD_TO_HEAD, Sgroup.SCN_HEAD_TO_TAIL
   */
  public void setConnectivity(int conn) {
    sgroupConnectivity = conn;
  }

  /**
   * Checks if the current S-group's type can be drawn within brackets. In this class
   * the method always returns true. Override this method if the user class
   * must be an exception!
   */
  public boolean hasBrackets() {
    return true;
  }

  /**
   * Gets the graph of the S-group
   * @return the graph of the S-group
   */
  public final SelectionMolecule cloneStructure() {
    return sgroupGraph.clone();
  }

  /**
   * Create an architectural copy of the sgroup graph.
   * This is same as first createMolecule(mol) then getSgroup(mol).cloneSgroup(null, null).
   */
  public Molecule createMolecule() {
    Molecule mol = new Molecule();
    createMolecule(mol);
    return mol;
  }

  /**
   * Create a copy of the sgroup graph and fuse it to the given molecule.
   * @return the copied S-group, set as S-group parent of the molecule's atoms
   */
  public Sgroup createMolecule(Molecule mol) {
    // Every atom of mol, including any it held before, is then given the clone as S-group parent.
    Sgroup result = cloneSgroup(null, null);
    mol.fuse(result.sgroupGraph);
    for (int i = 0; i < mol.getAtomCount(); ++i) {
      mol.setSgroupParent(mol.getAtom(i), result, true);
    }
    return result;
  }

  /**
   * Gets an array containing the atoms of this S-group.
   */
  public final MolAtom[] getAtomArray() {
    return sgroupGraph.getAtomArray();
  }

  /**
   * Gets the atom of this S-group at the given index.
   */
  public final MolAtom getAtom(int i) {
    return sgroupGraph.getAtom(i);
  }

  /**
   * Counts all the atoms, summing the atom counts reported by each atom of
   * the S-group graph; a superatom counts as its atoms.
   */
  public final int countAllAtoms() {
    int result = 0;
    for (int i = sgroupGraph.getAtomCount() - 1; i >= 0; --i) {
      result += sgroupGraph.getAtom(i).countAllAtoms();
    }
    return result;
  }

  public final boolean isEmpty() {
    return (sgroupGraph.getAtomCount() == 0);
  }

  /**
   * Deep copy of the Sgroup.
   * @param parentMolecule the paremter for Sgroup.Sgroup(Sgroup, Molecule, Sgroup)
   * @param parentSgroup the paremter for Sgroup.Sgroup(Sgroup, Molecule, Sgroup)
   * @return the cloned Sgroup.
   */
  public final Sgroup cloneSgroup(Molecule parentMolecule,
      Sgroup parentSgroup) {
    return cloneSgroup(parentMolecule, parentSgroup, null);
  }

  /**
   * Deep copy of the Sgroup.
   * @param parentMolecule the paremter for Sgroup.Sgroup(Sgroup, Molecule, Sgroup)
   * @param parentSgroup the paremter for Sgroup.Sgroup(Sgroup, Molecule, Sgroup)
   * @param atomArrangementMap
   *        desribes the bijection (by the mapped array) between the original
   *        and the target molecules. If not {@code null} the size of this
   *        array must be the atom count of the original molecule.
   * @return the cloned Sgroup.
   * @throws IllegalArgumentException in case of parentSgroup and parentMolecule parameters does not match
   */
  protected Sgroup cloneSgroup(Molecule parentMolecule, Sgroup parentSgroup,
      int[] atomArrangementMap) {
    // The final public overloads all go through this method, so overriding it changes what every
    // clone returns.
    return new Sgroup(this, parentMolecule, parentSgroup, atomArrangementMap);
  }

  /**
   * Gets the number of atoms of the Sgroup.
   * @return number of atoms
   */
  public final int getAtomCount() {
    return sgroupGraph.getAtomCount();
  }

  /**
   * Determines the index of an atom in this Sgroup.
   * @param atom the atom to search for
   * @return the index of {@code atom} in atom of this Sgroup,
   *  or -1 if not found.
   */
  public int indexOf(MolAtom atom) {
    return sgroupGraph.indexOf(atom);
  }

  /**
   * Determines the index of a bond in this Sgroup.
   * @param bond the bond to search for
   * @return the index of {@code bond} in atom of this Sgroup,
   *  or -1 if not found.
   */
  public int indexOf(MolBond bond) {
    return sgroupGraph.indexOf(bond);
  }

  /**
   * Determines if the atom set contains the atom {@code atom} in this group or if
   * another Sgroup which is contained by this Sgroup has such an atom.
   */
  public boolean hasAtom(MolAtom atom) {
    if (contains(atom)) {
      return true;
    }
    // Recurses through S-group atoms, so atoms of nested groups at any depth count.
    for (int i = 0; i < getAtomCount(); ++i) {
      MolAtom a = getAtom(i);
      // 135: S-group atom
      if ((a.getAtno() == 135)
          && ((SgroupAtom)a).getSgroup().hasAtom(atom)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks if the molecule contains all atoms of the {@code sgroup}.
   * @param sgroup the Sgroup which atoms will be looked for
   */
  public boolean containsAllAtomsOf(Sgroup sgroup) {
    int atomCount = sgroup.getAtomCount();
    // An empty argument group gives false, not true.
    if (atomCount == 0) {
      return false;
    } else {
      for (int i = 0; i < atomCount; i++) {
        if (!hasAtom(sgroup.getAtom(i))) {
          return false;
        }
      }
      return true;
    }
  }

  /**
   * Adds an atom to the Sgroup.
   * @param atom atom to be added
   */
  public void add(MolAtom atom) {
    if (!contains(atom)) {
      sgroupGraph.add(atom);
      atomSet.add(atom);
    }
    // The bond check runs even for an atom already present, so bonds to members added since then
    // are picked up.
    checkBonds(atom);
  }

  /**
   * Sets an atom of the sgroup graph.
   * @param i index of the atom to set
   * @param atom new atom
   */
  public void setAtom(int i, MolAtom atom) {
    // The old atom leaves the set before the new one enters, so setting the same atom again keeps
    // it in the set.
    atomSet.remove(sgroupGraph.getAtom(i));
    atomSet.add(atom);
    sgroupGraph.setAtom(i, atom);
  }

  /**
   * Removes all bonds from the Sgroup.
   */
  public void removeBonds() {
    sgroupGraph.removeAllBonds();
  }

  /**
   * Removes an atom from the Sgroup. Same as calling removeAtom(atom, 0).
   * @param atom The atom to be removed
   */
  public final void removeAtom(MolAtom atom) {
    removeAtom(atom, 0);
  }

  /**
   * <p>Called when an atom is going to be removed from the s-group graph.</p>
   */
  protected void removeAtom(MolAtom atom, int flags) {
    // Bonds leave the graph before the atom does.
    for (int i = 0; i < atom.getBondCount(); ++i) {
      sgroupGraph.removeBond(atom.getBond(i));
    }
    sgroupGraph.removeAtom(atom);
    atomSet.remove(atom);
  }

  protected static void removeAtom(Sgroup group, MolAtom atom, int flags) {
    group.removeAtom(atom, flags);
  }

  protected void removeBond(MolBond bond) {
    sgroupGraph.removeBond(bond);
  }

  /**
   * <p>Replace an atom with another. This would be same as removing the
   * atom and adding the other, but this method preserves the place in the
   * list of atoms.</p>
   */
  public final void replaceAtom(MolAtom atom1, MolAtom atom2) {
    replaceAtom(atom1, atom2, 0);
  }

  /**
   * <p>Replace an atom with another. This would be same as removing the
   * atom and adding the other, but this method preserves the place in the
   * list of atoms.</p>
   */
  public void replaceAtom(MolAtom atom1, MolAtom atom2, int flags) {
    // With RA_REMOVE_EXCEPT_RU, atom1 is only removed, atom2 is not added and parent groups are
    // not updated. Otherwise atom2 takes atom1's slot and the replacement walks up every ancestor,
    // even when atom1 is not in this graph.
    if ((flags & RA_REMOVE_EXCEPT_RU) != 0) {
      removeAtom(atom1, flags & ~RA_REMOVE_EXCEPT_RU);
    } else {
      int index = sgroupGraph.indexOf(atom1);
      if (index >= 0) {
        sgroupGraph.setAtom(index, atom2);

        atomSet.remove(atom1);
        atomSet.add(atom2);
      }
      if (parentSgroup != null) {
        parentSgroup.replaceAtom(atom1, atom2, flags);
      }
    }
  }

  /**
   * Gets the crossing bonds of the S-group graph.
   * @return the crossing bonds of the S-group graph.
   */
  public MolBond[] findCrossingBonds() {
    List bondList = new ArrayList();
    // A bond with exactly one end inside is reported once, from its inside atom; bonds with both
    // ends inside are skipped.
    for (int j = 0; j < sgroupGraph.getAtomCount(); ++j) {
      MolAtom atom = sgroupGraph.getAtom(j);
      for (int i = 0; i < atom.getBondCount(); ++i) {
        MolBond bond = atom.getBond(i);
        if (!contains(bond.getOtherAtom(atom))) {
          bondList.add(bond);
        }
      }
    }
    MolBond[] bondArr = new MolBond[bondList.size()];
    bondList.toArray(bondArr);
    return bondArr;
  }

  /**
   * Checks if the bracket graphics component defined by this S-group intersects
   * the given bond of the molecule.
   *
   */
  public boolean isBracketCrossingBond(MolBond bond) {
    if (brackets == null) {
      return false;
    }
    // Only x and y are tested; the main bracket segment runs from point 0 to point 3.
    DPoint3 p0 = bond.getAtom1().getLocation();
    DPoint3 p1 = bond.getAtom2().getLocation();
    for (MBracket bracket : brackets) {
      DPoint3 bp0 = bracket.getPoint(0).getLocation();
      DPoint3 bp1 = bracket.getPoint(3).getLocation();
      if (Line2D.linesIntersect(p0.x, p0.y, p1.x, p1.y, bp0.x, bp0.y, bp1.x,
          bp1.y)) {
        return true;
      }
      // orientation 5 brackets also have a middle segment to test
      if (bracket.getBracketOrientation() == 5) {
        bp0 = bracket.getPoint(1).getLocation();
        bp1 = bracket.getPoint(2).getLocation();
        if (Line2D.linesIntersect(p0.x, p0.y, p1.x, p1.y, bp0.x, bp0.y, bp1.x,
            bp1.y)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Gets the atoms at the crossing bonds.
   * @param cBonds the array containing the crossing bonds
   * @return the atoms from the S-group as the index i atom is a crossing bond
   * of the index i bond
   * @throws IllegalArgumentException if at least one bond is not a crossing bond
   */
  public MolAtom[] getCrossingAtoms(MolBond[] cBonds)
      throws IllegalArgumentException {
    MolAtom[] cAtomArr = new MolAtom[cBonds.length];

    // Result i is the end of bond i that lies inside the group.
    for (int i = 0; i < cAtomArr.length; ++i) {
      MolBond bond = cBonds[i];
      MolAtom atom1 = bond.getAtom1();
      MolAtom atom2 = bond.getAtom2();
      if (contains(atom1)) {
        if (contains(atom2)) {
          throw new IllegalArgumentException("bond[" + i
              + "]=" + bond +
                  " is not a crossing bond, the group contains both " + atom1 +
                  " and " + atom2);
        }
        cAtomArr[i] = atom1;
      } else if (contains(atom2)) {
        cAtomArr[i] = atom2;
      } else {
        throw new IllegalArgumentException("bond[" + i
            + "]=" + bond +
                " is not a crossing bond, the group contains neither " +
                atom1 + " nor " + atom2);
      }
    }
    return cAtomArr;
  }

  ///////////////////////////////////////////////////////////////////////////////
  // protected methods
  ///////////////////////////////////////////////////////////////////////////////

  /**
   * Removes an atom from the given graph and detaches its bonds.
   * @param g the atommolecule to be modified
   * @param atom the atom to be removed
   * @param parentBonds the bonds to remove from the atom, or {@code null} to remove all of them
   * @param flags removal flags passed to the graph
   */
  protected static void removeGroupedAtom(MoleculeGraph g, MolAtom atom,
      MolBond[] parentBonds, int flags) {
    // The atom leaves the graph first, then its bond links are dropped: all of them, or only those
    // in parentBonds.
    g.removeAtom(atom, flags);
    if (parentBonds == null) {
      atom.removeAllBonds(false);
    } else {
      for (int i = 0; i < parentBonds.length; i++) {
        atom.removeBond(parentBonds[i], false);
      }
    }
  }

  /**
   * Checks if child Sgroups shall be displayed.
   * @return true if the children Sgroups shall be displayed,
   *      false in all other case, default return value is true
   */
  public boolean areChildSgroupsVisible() {
    // Walks up to the root, which answers true unless a subclass overrides this method.
    return (getParentSgroup() == null) ? true : getParentSgroup()
        .areChildSgroupsVisible();
  }

  /**
   * Checks if the Sgroup is visible.
   * This attributes are important for the GUI.
   */
  public final boolean isVisible() {
    // A root group is always visible; others follow their parent's answer for child groups.
    return (getParentSgroup() == null) ? true : getParentSgroup().areChildSgroupsVisible();
  }

  /**
   * Checks if the brackets of the Sgroup are visible; data S-groups have none.
   */
  public boolean isBracketVisible() {
    return sgroupType != ST_DATA;
  }

  /**
   * If the internal or display structure of the Sgroup depends on the
   * coordinates, the method should simulate the effect of the transformation.
   * @param transform3D The applied transform.
   */
  protected void transformByParent(CTransform3D transform3D, boolean zoom) {
    // Only brackets follow the transform here; atom coordinates are not touched.
    if (brackets != null) {
      for (int i = 0; i < brackets.size(); ++i) {
        brackets.get(i).transform(transform3D, 0, null);
      }
    }
  }

  /**
   * @exclude @nodoc
   */
  public static void sort(Sgroup[] sgrps, int sortType) {
    // For each position, the remaining elements are scanned repeatedly, stepping to the parent
    // (SORT_PARENT_CHILD) or child (SORT_CHILD_PARENT) of the current pick until a full pass finds
    // none; that group is then swapped into place. Example: with C's parent B, B's parent A and
    // input [C, B, A], parent-child order gives [A, B, C].
    for (int i = 0; i < sgrps.length; ++i) {
      int k = i;
      Sgroup l = sgrps[i];
      for (boolean ch = true; ch;) {
        ch = false;
        for (int j = i + 1; j < sgrps.length; ++j) {
          Sgroup sj = sgrps[j];
          if (sortType == SORT_PARENT_CHILD && l.getParentSgroup() == sj
              || sortType == SORT_CHILD_PARENT && sj.getParentSgroup() == l) {
            l = sj;
            k = j;
            ch = true;
          }
        }
      }
      sgrps[k] = sgrps[i];
      sgrps[i] = l;
    }
  }

  /** Returns a simple string representation of the Sgroup. */
  @Override
  public final String toString() {
    return toString(0);
  }

  /**
   * Returns a simple string representation of the Sgroup, using the
   * parameters as is given for print methods.
   */
  public String toString(int printParams) {
    // Strips the package from the class@hash form, leaving for example "Sgroup@1b6d3586".
    String str = super.toString();
    int i = str.lastIndexOf('.');
    if (i >= 0) {
      str = str.substring(i + 1);
    }
    if ((printParams & PR_ATSYMS) != 0) {
      str +=
          "[" + getAtomSymbolListAsString(sgroupGraph.getAtomArray()) + "]";
    }
    return str;
  }

  protected static String getAtomSymbolListAsString(MolAtom[] atl) {
    StringBuffer str = new StringBuffer();

    for (int i = 0; i < atl.length; ++i) {
      if (i != 0) {
        str.append(',');
      }
      str.append(atl[i].getSymbol());
      // 135: S-group atom
      if (atl[i].getAtno() == 135) {
        // S-group atoms get their group's hash code in hex after "@", so equal symbols of
        // different groups can be told apart.
        SgroupAtom shAtom = (SgroupAtom)atl[i];
        str.append("@" +
            Integer.toString(shAtom.getSgroup().hashCode(), 16));
      }
    }
    return str.toString();
  }

  /**
   * True if any atom of mol has a null entry among its bonds; readObject uses this to decide
   * whether to regenerate bonds.
   */
  private static boolean hasNullBond(MoleculeGraph mol) {
    MolAtom a;
    for (int i = 0; i < mol.getAtomCount(); ++i) {
      a = mol.getAtom(i);
      for (int j = 0; j < a.getBondCount(); ++j) {
        if (a.getBond(j) == null) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Checks if this group is descendant of the specified 'ancestor' group in the
   * hierarchy.
   * @param ancestor the ancestor group.
   * @return true if this group is a descendant of the specified group.
   */
  public boolean isDescendantOf(Sgroup ancestor) {
    // Searches the subtree below ancestor; a group is never its own descendant.
    int cnt = ancestor.getChildSgroupCount() - 1;
    for (int i = cnt; i >= 0; i--) {
      Sgroup child = ancestor.getChildSgroup(i);
      if (child == this || isDescendantOf(child)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Determines if the group can be removed.
   * @return true if the group can be removed.
   */
  public boolean isRemovable() {
    // Only groups that are Expandable and currently expanded can be removed.
    return (this instanceof Expandable)
        && ((Expandable)this).isExpanded();
  }

  /**
   * Determines if at least one atom of the molecule is contained withing this
   * group.
   * @param molecule the molecule.
   * @return true if at least one atom of the molecule is contained withing this
   * group.
   */
  public boolean isSelected(MoleculeGraph molecule) {
    if (molecule == null) {
      return false;
    }
    MolAtom a;
    for (int i = molecule.getAtomCount() - 1; i >= 0; i--) {
      a = molecule.getAtom(i);
      if (contains(a)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Determines whether this group wholly belongs to the atoms and the graphic
   * objects of the specified molecule.
   * @param molecule the molecule.
   * @return true if this group wholly belongs to the specified molecule.
   */
  public boolean isTotalSelected(MoleculeGraph molecule) {
    // An empty group is never totally selected; with no bracket list the atoms alone decide.
    if (molecule == null || getAtomCount() == 0) {
      return false;
    }
    int n = getAtomCount();
    int i;
    for (i = 0; i < n; i++) {
      if (molecule.indexOf(getAtom(i)) == -1) {
        break;
      }
    }
    if (i != n) {
      return false;
    }
    if (brackets == null) {
      return true;
    }
    for (i = 0; i < brackets.size(); i++) {
      MBracket b = brackets.get(i);
      if (!b.isSelected()) {
        break;
      }
    }
    return (i == brackets.size());
  }

  /**
   * Determines whether this group partly belongs to the atoms and the graphic
   * objects of the specified molecule.
   * @param molecule the molecule.
   * @return true if this group partly belongs to the specified molecule.
   */
  public boolean isPartSelected(MoleculeGraph molecule) {
    return !isTotalSelected(molecule) && isSelected(molecule);
  }

  public void clearObjects() {
    // Sets brackets to null, so getBracketCount reports 0 and isTotalSelected checks atoms only.
    brackets = null;
  }

  /**
   * Removes the specified graphics object from the Sgroup.
   * @param obj the object.
   */
  public void removeObject(MObject obj) {
    if (brackets != null) {
      brackets.remove(obj);
    }
  }

  /**
   * Sets the selection state of each graphics object of the Sgroup.
   * @param select the selection state.
   */
  public void selectAllObjects(boolean select) {
    if (brackets != null) {
      for (int i = 0; i < brackets.size(); i++) {
        brackets.get(i).setSelected(select);
      }
    }
  }

  public void addBracket(MBracket bracket) {
    // The list is created lazily; null means no brackets.
    if (brackets == null) {
      brackets = new ArrayList<MBracket>();
    }
    brackets.add(bracket);
  }

  public void initBrackets() {
    // Always leaves an empty, non-null list.
    if (brackets == null) {
      brackets = new ArrayList<MBracket>();
    } else {
      brackets.clear();
    }
  }

  public int getBracketCount() {
    return (brackets == null) ? 0 : brackets.size();
  }

  public ArrayList<MBracket> getBrackets() {
    // Returns the live list, or null.
    return brackets;
  }

  /**
   * Tells where the full charge belongs.
   * @return one of Sgroup.CHARGE_ON_ATOMS and
   * Sgroup.CHARGE_ON_GROUP or 0
   */
  public int getChargeLocation() {
    // New groups start with CHARGE_ON_ATOMS.
    return attributes;
  }

  /**
   * Sets the full charge on atoms or the group.
   * @param where direcion where the charge value can be read
   *              one of Sgroup.CHARGE_ON_ATOMS or Sgroup.CHARGE_ON_GROUP
   *               or 0
   */
  public void setChargeLocation(int where) {
    attributes = where;
  }

  /**
   * Counts the instantaneous total charge on the S-group or query object.
   * @return the total charge.
   */
  public int getTotalCharge() {
    int q = 0;
    for (int i = getAtomCount() - 1; i > -1; i--) {
      q += getAtom(i).getCharge();
    }
    return q;
  }

  /**
   * Custom layout, version 4: version byte, parent molecule, a flags byte (0x1 a parent S-group
   * follows, 0x2 a child count and children follow), type, subtype, subscript, connectivity,
   * atoms, then the fields added by versions 1 to 3. readObject depends on this exact order, so
   * new fields belong at the end under a higher version.
   */
  private void writeObject(ObjectOutputStream stream)
      throws IOException {
    stream.writeByte(4); // version
    stream.writeObject(parentMolecule);
    byte flags = 0;
    if (parentSgroup != null) {
      flags |= 0x1;
    }
    if (children != null) {
      flags |= 0x2;
    }
    stream.writeByte(flags);
    if ((flags & 0x1) != 0) {
      stream.writeObject(parentSgroup);
    }
    if ((flags & 0x2) != 0) {
      stream.writeInt(children.length);
      for (int i = 0; i < children.length; ++i) {
        stream.writeObject(children[i]);
      }
    }
    // Type and subtype are written as single bytes and connectivity as a short, so values must fit
    // those widths to read back unchanged; all ST_, SST_ and SCN_ constants do.
    stream.writeByte(getType());
    stream.writeByte(getSubType());
    stream.writeObject(sgroupSubscript);
    stream.writeShort(getConnectivity());
    // write atom list
    int cnt = sgroupGraph.getAtomCount();
    stream.writeInt(cnt);
    for (int i = 0; i < cnt; ++i) {
      stream.writeObject(sgroupGraph.getAtom(i));
    }
    //version 1
    stream.writeInt(expandedState);
    //version 2
    stream.writeInt(attributes);
    //version 3
    cnt = (brackets == null) ? 0 : brackets.size();
    stream.writeInt(cnt);
    for (int i = 0; i < cnt; ++i) {
      stream.writeObject(brackets.get(i));
    }
  }

  /**
   * Reads the layout written by writeObject in the same order. Version 0 streams have no flags
   * byte and carry an extra atom set object that is skipped; versions above 4 are refused.
   */
  private void readObject(ObjectInputStream stream)
      throws ClassNotFoundException, IOException {
    int version = stream.readByte();
    if (version > 4) {
      throw new IOException(
          "Cannot deserialize Sgroup with future version (" + version + ")");
    }
    setParentMolecule((Molecule)stream.readObject());
    if (version != 0) {
      byte flags = stream.readByte();
      if ((flags & 0x1) != 0) {
        parentSgroup = (Sgroup)stream.readObject();
      }
      if ((flags & 0x2) != 0) {
        int cnt = stream.readInt();
        children = new Sgroup[cnt];
        for (int i = 0; i < cnt; ++i) {
          children[i] = (Sgroup)stream.readObject();
        }
      }
    }
    sgroupType = stream.readByte();
    sgroupSubType = stream.readByte();
    sgroupSubscript = (String)stream.readObject();
    sgroupConnectivity = stream.readShort();
    if (version == 0) {
      stream.readObject(); // set atomSet
    }
    // read atom list
    int cnt = stream.readInt();
    // sgroupGraph is transient and atomSet is not written by writeObject, so both are null after
    // deserialization and must be created before atoms are added.
    sgroupGraph = new SelectionMolecule();
    atomSet = new HashSet<MolAtom>();
    for (int i = 0; i < cnt; i++) {
      MolAtom a = (MolAtom)stream.readObject();
      sgroupGraph.add(a);
      atomSet.add(a);
    }
    // init bond attachements, too
    if (!hasNullBond(sgroupGraph)) {
      // Bonds are regenerated only when no read atom has a null bond slot; otherwise regeneration
      // is skipped.
      sgroupGraph.regenBonds();
    }
    //version 1
    if (version > 1) {
      // Field initializers do not run on deserialization, so fields absent from an older stream
      // keep Java defaults: below version 2 expandedState stays 0 (XSTATE_NONE), below version 3
      // attributes stays 0 rather than CHARGE_ON_ATOMS.
      expandedState = stream.readInt();
    }
    //version 2
    if (version > 2) {
      attributes = stream.readInt();
    }
    // version 3
    if (version > 3) {
      cnt = stream.readInt();
      // The list is created only for a positive count, so a stream with no brackets leaves it
      // null, as getBracketCount and isTotalSelected expect.
      if (cnt > 0) {
        brackets = new ArrayList<MBracket>();
      }
      for (int i = 0; i < cnt; i++) {
        MBracket bracket = (MBracket)stream.readObject();
        brackets.add(bracket);
      }
    }
  }

  /**
   * Add all the bond between atom and any atom contained by this <code>Sgroup</code>,
   * if the bond wasn't added to the group graph.
   * @param atom the atom which is added to the group.
   */
  protected void checkBonds(MolAtom atom) {
    for (int i = 0; i < atom.getBondCount(); ++i) {
      MolBond bond = atom.getBond(i);
      // Only bonds to current members are added, each at most once.
      if (contains(bond.getOtherAtom(atom)) && sgroupGraph.indexOf(bond) == -1) {
        sgroupGraph.add(bond);
      }
    }
  }

  protected static int getAttach(MolAtom atom) {
    return atom.getAttachFromExtraAtomProp();
  }

  public MolBond[] getBondArray() {
    return sgroupGraph.getBondArray();
  }

  /**
   * Check if all atoms of the molecule can be found as an atom of the embedded
   * Sgroup structures in the molecule.
   * @return true if all atoms of the molecule can be found in the Sgroup
   *         structures.
   */
  public boolean checkConsistencyInEmbeddings() {
    // Data S-group children are skipped; checkBondConsistency throws rather than returning false.
    for (int i = 0; i < getChildSgroupCount(); ++i) {
      Sgroup childSgroup = getChildSgroup(i);
      if (!(childSgroup instanceof DataSgroup)
          && !childSgroup.checkSgroupGraphConsistency(this)) {
        return false;
      }
    }
    checkBondConsistency();
    return true;
  }

  /**
   * Checks if the sgroup graph has a bond whose one end atom is not in the graph or one of it's child groups.
   * In case of failure throws a RuntimeException.
   */
  protected void checkBondConsistency() {
    // Every internal bond is met once from each end. Example: a three-atom chain with both bonds
    // inside gives cnt 4, so the graph must hold exactly 2 bonds; a graph bond with an end outside
    // the group breaks the equality.
    int cnt = 0;
    for (MolAtom atom1 : sgroupGraph.getAtomArray()) {
      MoleculeGraph ag = atom1.getParent();
      for (MolBond bond : atom1.getBondArray()) {
        if (contains(bond.getOtherAtom(atom1))) {
          ++cnt;
          if (!sgroupGraph.contains(bond))
            throw new IllegalStateException("Bond between atoms both " +
                "contained by S-group is not in the S-group graph.");
        }
        // Also throws when both ends of a bond share a parent molecule that the bond itself does
        // not belong to.
        if (ag != null && bond.getOtherAtom(atom1).getParent() == ag &&
            bond.getParent() != ag) {
          throw new IllegalStateException("The bond's end atoms parent " +
              "molecule is not the same as the bond's parent molecule.");
        }
      }
    }
    // Each intersect bond is counted twice above
    if (cnt / 2 != sgroupGraph.getBondCount()) {
      throw new IllegalStateException("Bond in the S-group graph" +
          " has atom end not in the graph.");
    }
  }

  /**
   * Checks if the Sgroup graph contains all the atom of the actual Sgroup
   * and all the atom of visible Sgroups from the depth of the current Sgroup.
   * @param embedder- the sgroup which s-graph the current sgroup is embedded in.
   * @return- if the Sgroup graph contains all the atom of the actual Sgroup,
   * and all the atom of visible Sgroups from the depth of the current Sgroup
   */
  protected boolean checkSgroupGraphConsistency(Sgroup embedder) {
    for (MolAtom atom : getAtomArray()) {
      Molecule parentMol = getParentMolecule();
      // Atoms of a visible group must be in its parent molecule, and all atoms must be in the
      // embedder's atom set.
      if (parentMol != null && isVisible() && (parentMol.indexOf(atom) < 0)) {
        return false;
      }
      if (!embedder.contains(atom)) {
        return false;
      }
    }
    return true;
  }

  protected Sgroup[] getChildSgroups() {
    // Returns the internal array itself, not a copy, when children exist.
    return (children == null) ? new Sgroup[0] : children;
  }
}
