/*
 * Reads one attached-data node: it walks the node's properties, uses the keys for position,
 * context, name and query value to configure an attached-data builder, and then adds the data. The
 * builder comes from an Sgroup builder, an abbreviation builder or the molecule builder, depending
 * on which constructor is used. Context parsing looks at the parent node and attaches atoms
 * through the id map supplied by the caller.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.AttachedDataBuilder;
import beldetia.core.builders.ExpandedAbbreviationBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.SgroupBuilder;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.DPoint3;
import beldetia.util.ConversionUtil;

import java.util.Iterator;
import java.util.Map;

public class SkcAttachedDataParser<A, B> {
	private final transient AttachedDataBuilder<A> attachedDataBuilder;
	private final transient SkcTreeNode node;
	/**
	 * Maps SKC atom ids to already built atoms; filled by the caller before `parse`.
	 */
	private final transient Map<Integer, A> atomsById;

	public SkcAttachedDataParser(MoleculeBuilder<A, B> moleculeBuilder, Map<Integer, A> atomsById,
		SkcTreeNode skcTreeNode, SgroupBuilder<A, B> sgroupBuilder) {
		this.attachedDataBuilder = sgroupBuilder.createAttachedDataBuilder();
		this.atomsById = atomsById;
		this.node = skcTreeNode;
	}

	public SkcAttachedDataParser(MoleculeBuilder<A, B> moleculeBuilder, Map<Integer, A> atomsById,
		SkcTreeNode skcTreeNode, ExpandedAbbreviationBuilder<A, B> abbreviationBuilder) {
		this.attachedDataBuilder = abbreviationBuilder.createAttachedDataBuilder();
		this.atomsById = atomsById;
		this.node = skcTreeNode;
	}

	public SkcAttachedDataParser(MoleculeBuilder<A, B> moleculeBuilder, Map<Integer, A> atomsById, SkcTreeNode skcTreeNode) {
		this.attachedDataBuilder = moleculeBuilder.createAttachedDataBuilder();
		this.atomsById = atomsById;
		this.node = skcTreeNode;
	}

	/**
	 * Unknown property keys are skipped; `add` runs once after all properties, even if none
	 * matched.
	 */
	public void parse() {
		Iterator<Map.Entry<Integer, byte[]>> propertyIterator = node.getPropertyIterator();
		while (propertyIterator.hasNext()) {
			Map.Entry<Integer, byte[]> iteratorValue = propertyIterator.next();

			switch (iteratorValue.getKey().intValue()) {
			case 13:
				readCoordinates(iteratorValue.getValue());
				break;
			case 251:
				readContext(iteratorValue.getValue());
				break;
			case 252:
				readName(iteratorValue.getValue());
				break;
			case 21:
				readQueryValue(iteratorValue.getValue());
				break;
			default:
				break;
			}
		}
		attachedDataBuilder.add();
	}

	/**
	 * The relations are parsed against the parent node, which also decides the overall context
	 * type. Only ids whose own relation is ATOM are attached, and an id missing from `atomsById`
	 * passes null to `addAtom`.
	 */
	private void readContext(byte[] iteratorValue) {
		Map<Integer, AttachedDataBuilder.ContextType> relationMap = SkcParserUtil.parseRelations(node.getParent(), iteratorValue);
		AttachedDataBuilder.ContextType type = SkcParserUtil.checkContext(node.getParent(), relationMap);

		attachedDataBuilder.setContext(type);
		// attach the atoms that are related to this data
		Iterator<Integer> mapIterator = relationMap.keySet().iterator();
		while (mapIterator.hasNext()) {
			Integer atomId = mapIterator.next();
			if (relationMap.get(atomId) == AttachedDataBuilder.ContextType.ATOM) {
				attachedDataBuilder.addAtom(atomsById.get(atomId));
			}
		}
	}

	/**
	 * Unlike the atom parser, coordinates here are two-byte integers (bytes 0–1 and 2–3), not
	 * floats, before scaling.
	 */
	private void readCoordinates(byte[] iteratorValue) {
		int x = ConversionUtil.joinToInt(iteratorValue, 0, 2);
		int y = ConversionUtil.joinToInt(iteratorValue, 2, 4);
		DPoint3 setCorrectCoord = SkcParserUtil.scale(x, y, 0);
		attachedDataBuilder.setCoordinates(setCorrectCoord.x, setCorrectCoord.y);
	}

	/**
	 * The pad count comes from bytes 14–15, and the text is read starting at offset 63.
	 */
	private void readQueryValue(byte[] iteratorValue) {
		int padCount = ConversionUtil.joinToInt(iteratorValue, 14, 16);
		String queryString = SkcParserUtil.readDataText(iteratorValue, 63, padCount);

		// a tag such as "S= " precedes the operator
		if (queryString.indexOf('=') == 2) {
			attachedDataBuilder.setTag(queryString.charAt(0));
			queryString = queryString.substring(4);
		}
		// Each cut removes the operator plus one following space. Two-character operators are
		// tested before '>' and '<', so ">= 5" becomes GREATEROREQUAL with value "5" rather than
		// GREATER. Text with no known operator is kept whole as the value.
		if (queryString.indexOf("between") == 0) {
			attachedDataBuilder.setQueryOperator(AttachedDataBuilder.OperatorType.BETWEEN);
			queryString = queryString.substring(8);
		} else if (queryString.indexOf("contains") == 0) {
			attachedDataBuilder.setQueryOperator(AttachedDataBuilder.OperatorType.CONTAINS);
			queryString = queryString.substring(9);
		} else if (queryString.indexOf("like") == 0) {
			attachedDataBuilder.setQueryOperator(AttachedDataBuilder.OperatorType.LIKE);
			queryString = queryString.substring(5);
		} else if (queryString.indexOf(">=") == 0) {
			attachedDataBuilder.setQueryOperator(AttachedDataBuilder.OperatorType.GREATEROREQUAL);
			queryString = queryString.substring(3);
		} else if (queryString.indexOf("<=") == 0) {
			attachedDataBuilder.setQueryOperator(AttachedDataBuilder.OperatorType.LESSOREQUAL);
			queryString = queryString.substring(3);
		} else if (queryString.indexOf("<>") == 0) {
			attachedDataBuilder.setQueryOperator(AttachedDataBuilder.OperatorType.LESSGREATER);
			queryString = queryString.substring(3);
		} else if (queryString.indexOf('>') == 0) {
			attachedDataBuilder.setQueryOperator(AttachedDataBuilder.OperatorType.GREATER);
			queryString = queryString.substring(2);
		} else if (queryString.indexOf('<') == 0) {
			attachedDataBuilder.setQueryOperator(AttachedDataBuilder.OperatorType.LESS);
			queryString = queryString.substring(2);
		}
		attachedDataBuilder.setValue(queryString);

	}

	private void readName(byte[] iteratorValue) {
		String name = SkcParserUtil.readString(iteratorValue);
		attachedDataBuilder.setName(name);
	}
}
