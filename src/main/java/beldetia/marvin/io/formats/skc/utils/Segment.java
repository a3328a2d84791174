/*
 * Groups atoms, bonds, sgroups and MolBondInfo wrappers into one node of a segment tree with child
 * and parent links. The no-argument constructor takes its id from a class-wide counter under a
 * lock; the other constructors set the id directly or leave it at 0. The MoleculeGraph constructor
 * copies a molecule's content, dropping placeholder atoms and the bonds that touch them.
 * getObjects flattens atoms, bonds, children and sgroups into one list the first time it finds
 * that list empty.
 */
package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Segment {
    private static int globalUniqueId=0;

	private int segmentId = 0;
	private List<Segment> parents = null;
	private List<Segment> children = new ArrayList<Segment>();

	private List<MolAtom> molAtoms = new ArrayList<MolAtom>();
	private List<MolBond> molBonds = new ArrayList<MolBond>();
	private List<Sgroup> sgoups = new ArrayList<Sgroup>();

	private List<MolBondInfo> molBondxes = new ArrayList<MolBondInfo>();

	private List<Object> objects = new ArrayList<Object>();

	private List<SgroupInfo> sgroupInfoList = new ArrayList<SgroupInfo>();


	public Segment() {
		this.segmentId = nextGlobalId();
	}

	public Segment(int segmentId) {
		this.segmentId = segmentId;
	}

	/**
	 * For an RgMolecule, the root's atoms and bonds are copied with no placeholder filtering;
	 * otherwise each atom and bond is tested. The id stays 0 in both cases.
	 */
	public Segment(MoleculeGraph molecule) {
		// remove the RgMolecule special PlaceHolder Atom
		if(molecule instanceof RgMolecule){
			this.molAtoms.addAll(Arrays.asList(((RgMolecule) molecule).getRoot().getAtomArray()));
			this.molBonds.addAll(Arrays.asList(((RgMolecule) molecule).getRoot().getBondArray()));
		} else {
			for(MolAtom molAtom : molecule.getAtomArray() ){
				if(!this.isPlaceholderAtom(molAtom)){
					this.molAtoms.add(molAtom);
				}
			}
			for(MolBond molBond : molecule.getBondArray() ){
				// A bond is kept only if neither end is a placeholder, so no kept bond refers to a
				// dropped atom.
				if(!this.isPlaceholderAtom(molBond.getAtom1()) && !this.isPlaceholderAtom(molBond.getAtom2()) ){
					this.molBonds.add(molBond);
				}
			}
		}
	}

	private boolean isPlaceholderAtom(MolAtom molAtom){
		return (molAtom.getAtno()==138);
	}

	/**
	 * Ignores null and any child already present by equals; addSegment below skips both checks.
	 */
	public void addChildSegment(Segment childSegment) {
		if (this.children == null) {
			this.children = new ArrayList<Segment>();
		}
		if (childSegment != null && !this.children.contains(childSegment)) {
			this.children.add(childSegment);
		}
	}
	public int getSegmentId() {
		return segmentId;
	}

	public void setSegmentId(int fragmentId) {
		this.segmentId = fragmentId;
	}

	public List<Segment> getParents() {
		return parents;
	}

	public void setParents(List<Segment> parentFragments) {
		this.parents = parentFragments;
	}

	public List<Segment> getChildren() {
		return children;
	}

	public void setChildren(List<Segment> children) {
		this.children = children;
	}

	/**
	 * Returns a copy, so changes to the returned list do not reach the segment; use addMolAtom or
	 * setMolAtoms instead.
	 */
	public List<MolAtom> getMolAtoms() {
		return new ArrayList<MolAtom>(molAtoms);
	}

	public void setMolAtoms(List<MolAtom> molAtoms) {
		this.molAtoms = new ArrayList<MolAtom>(molAtoms);
	}

	/**
	 * Unlike the atom and bond getters, this returns the live list.
	 */
	public List<MolBondInfo> getMolBondxes() {
		return molBondxes;
	}

	public void setMolBondxes(List<MolBondInfo> molBondxes) {
		this.molBondxes = molBondxes;
	}
	
	public void addMolBondx(MolBondInfo molBondx) {
		if( null != molBondx && !this.molBondxes.contains(molBondx) ){
			this.molBondxes.add(molBondx);
		}
	}

	public void addMolAtom(MolAtom molAtom) {
		if( null != molAtom && !this.molAtoms.contains(molAtom)){
			this.molAtoms.add(molAtom);
		}
	}

	/**
	 * Locking on the class keeps ids distinct across threads; the first id handed out is 1.
	 */
	private int  nextGlobalId(){
		int nextId=0;
	     synchronized(Segment.class){
	    	 nextId=++globalUniqueId;
		 }
		 return nextId;
	}

	public List<SgroupInfo> getSgroupInfoList() {
		return sgroupInfoList;
	}


	public void addSgroupInfo(SgroupInfo s) {
		if( null != s && !this.sgroupInfoList.contains(s)){
			this.sgroupInfoList.add(s);
		}
	}

	@Override
	public String toString(){
		StringBuffer sb=new StringBuffer(" ");
		sb.append("Segment ID( "+this.segmentId+" )" );
		sb.append(", MolAtom  List ::"+this.getMolAtoms());
		sb.append(", MolBondx List ::"+this.getMolBondxes());
		sb.append(", Sgroup   List ::"+this.getSgroupInfoList());
		return sb.toString();
	}

	public List<MolBond> getMolBonds() {
		return new ArrayList<MolBond>(molBonds);
	}

	public void setMolBonds(List<MolBond> molBonds) {
		this.molBonds = new ArrayList<MolBond>(molBonds);
	}

	/**
	 * The list is built only while it is empty, so atoms or bonds added after the first call do
	 * not appear in it.
	 */
	public List<Object> getObjects() {
		if(null == this.objects || this.objects.isEmpty() ){
			this.objects.addAll(molAtoms);
			this.objects.addAll(molBonds); 
			this.objects.addAll(children);
			this.objects.addAll(sgoups);
		}
		return objects;
	}

	public void setObjects(List<Object> objects) {
		this.objects = objects;
	}

	/**
	 * Appends to the objects list, not to children; once that list is non-empty, getObjects no
	 * longer rebuilds it.
	 */
	public void addChild(Object object) {
		if(this.objects == null){
			this.objects = new ArrayList<Object>();
		}
		this.objects.add(object);
	}

	public void addAtom(MolAtom b){
		 this.molAtoms.add(b);
	 }

	 public void addBond(MolBond b) {
         this.molBonds.add(b);
	 }

	public List<Sgroup> getSgoups() {
		return sgoups;
	}

	public void setSgoups(List<Sgroup> sgoups) {
		this.sgoups = sgoups;
	}

	public void addSgroup(Sgroup s) {
		this.sgoups.add(s);
	}

	public void addSegment(Segment segment) {
		this.children.add(segment);
	}

}
