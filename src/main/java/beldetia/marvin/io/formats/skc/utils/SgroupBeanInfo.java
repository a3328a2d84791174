/*
 * Tracks one Sgroup during processing: its Segment, a map of atom paths keyed by start-atom id, a
 * processed flag, and child infos keyed by their Sgroup. isChildrenProcessed reports whether every
 * child has set its flag, so a parent can wait for its children. connectPathes then merges the
 * children's path entries into one entry under the parent's start id.
 */
package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.MolAtom;
import beldetia.struc.Sgroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SgroupBeanInfo implements Serializable {
	private static final long serialVersionUID = 5776994285220996828L;
	private Map<Integer, List<MolAtom>> pathes;
	private Sgroup sgroup;
	private Segment fragment;
    private boolean processed=false;
    private Map<Sgroup, SgroupBeanInfo> childSgroupInfos = new HashMap<Sgroup, SgroupBeanInfo>();
	
	/**
	 * @return the pathes
	 */
	public Map<Integer, List<MolAtom>> getPathes() {
		return pathes;
	}
	/**
	 * @param pathes the pathes to set
	 */
	public void setPathes(Map<Integer, List<MolAtom>> pathes) {
		this.pathes = pathes;
	}
	/**
	 * @return the sgroup
	 */
	public Sgroup getSgroup() {
		return sgroup;
	}
	/**
	 * @param sgroup the sgroup to set
	 */
	public void setSgroup(Sgroup sgroup) {
		this.sgroup = sgroup;
	}
	/**
	 * @return the fragment
	 */
	public Segment getFragment() {
		return fragment;
	}
	/**
	 * @param fragment the fragment to set
	 */
	public void setFragment(Segment fragment) {
		this.fragment = fragment;
	}
	/**
	 * @return the processed
	 */
	public boolean isProcessed() {
		return processed;
	}
	/**
	 * @param processed the processed to set
	 */
	public void setProcessed(boolean processed) {
		this.processed = processed;
	}
	/**
	 * Returns true when there are no children.
	 */
	public boolean isChildrenProcessed() {
		boolean result=true;
		if(!this.childSgroupInfos.isEmpty()){
			for(SgroupBeanInfo childSgroupInfo:this.childSgroupInfos.values()){
				if(!childSgroupInfo.isProcessed()){
					result=false;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * A second info for the same Sgroup replaces the first.
	 */
	public void addChildSgroupInfo(SgroupBeanInfo childInfo) {
		this.childSgroupInfos.put(childInfo.getSgroup(), childInfo);
	}
	
	public boolean hasChildSgroups(){
		return this.childSgroupInfos.size()>0;
	}
	
	/**
	 * Removes each listed child entry and concatenates their atoms, in the set's iteration order,
	 * under parentStartAtomId; ids that are not present are skipped. Example: {3:[a,b], 5:[c],
	 * 7:[d]} with children {3,5} and parent 9 becomes {7:[d], 9:[a,b,c]} when the set yields 3
	 * then 5. An existing entry under the parent id is overwritten, and if no child id matched the
	 * map is left unchanged.
	 */
	public void connectPathes(Set<Integer> childStartAtomIds, Integer parentStartAtomId){
		if(null!=this.pathes&& !this.pathes.isEmpty()){
			
			List<MolAtom> children = new ArrayList<MolAtom>();
			boolean pathesRemoved = false;
			for(Integer atomId : childStartAtomIds){
				if(this.pathes.keySet().contains(atomId) ){
					pathesRemoved = true;
					children.addAll(this.pathes.get(atomId));
					this.pathes.remove(atomId);
				}
			}
			if(pathesRemoved){
				this.pathes.put(parentStartAtomId, children);
			}
			
		}
	}

}
