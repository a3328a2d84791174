/*
 * Keeps two lookup tables: a two-level store that attaches named values to any object key, and a
 * map from each atom to one SgroupInfo. Both are Hashtables, which reject null keys and values, so
 * each method returns early on null arguments. Lookups of absent entries return null.
 */
package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.MolAtom;

import java.util.Hashtable;
import java.util.Map;

public class ObjectManager {

    private Hashtable<MolAtom, SgroupInfo>    atomSgroupMap  = new Hashtable<MolAtom, SgroupInfo>();

    private Hashtable<Object, Map<String, Object>> keyValueMap = new Hashtable<Object, Map<String, Object>>();

    
    /**
     * purpose:Add key and value
     * @param key
     * @param valueKey
     * @param valueValue
     */
    public void addKeyAndValue(Object key, String valueKey, Object valueValue) {
        if (key == null || valueKey == null || valueValue == null) {
            return;
        }
        // Creates the inner map on first use of a key; a repeated valueKey overwrites the earlier
        // value.
        if (keyValueMap.containsKey(key)) {
            Map<String, Object> valueMap = keyValueMap.get(key);
            valueMap.put(valueKey, valueValue);
        } else {
            Map<String, Object> valueMap = new Hashtable<String, Object>();
            valueMap.put(valueKey, valueValue);

            keyValueMap.put(key, valueMap);
        }
    }

  
    /**
     * find the value by an key and a valueKey
     * 
     * @param key
     * @param valueKey
     * @return
     */
     
    public Object getValueByKey(Object key, String valueKey) {
        Object result = null;

        if (key == null || valueKey == null) {
            return result;
        }
        if (keyValueMap.containsKey(key)) {
            Map<String, Object> temp = keyValueMap.get(key);
            if (temp.containsKey(valueKey)) {
                result = temp.get(valueKey);
            }
        }

        return result;
    }
    
    

   
  
    /**
     * purpose:(from key+value clear the specified key and value)
     * @param key
     * @param value
     */
    
    public void removeValueByOutsideKeyAndInsideKey(Object key, Object value) {
        if (key == null || value == null) {
            return;
        }

        if (keyValueMap.containsKey(key)) {
            Map<String, Object> temp = keyValueMap.get(key);
            // Only the inner entry is removed; the outer key stays even when its map becomes
            // empty.
            temp.remove(value);

        }

    }
    
    
    public void createRelationOfMolAtomAndSupSgroup(MolAtom molAtom, SgroupInfo sgroup){
    	if (sgroup == null || molAtom == null) {
			return;
		}

		// An atom maps to one sgroup; a second call for the same atom replaces the earlier one.
		atomSgroupMap.put(molAtom, sgroup);
    }
    
	public SgroupInfo getSupSgroupByMolAtom(MolAtom molAtom){
		SgroupInfo result = null;
		if (molAtom == null) {
			return result;
		}

		if (atomSgroupMap.containsKey(molAtom)) {
			result = atomSgroupMap.get(molAtom);
		}
		return result;
	}

}
