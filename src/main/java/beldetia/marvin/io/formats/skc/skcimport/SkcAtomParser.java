/*
 * Builds one atom from an SKC tree node by walking the node's numbered properties, sending each
 * known key to a reader method that decodes the byte array and sets fields on an atom builder,
 * then adding the atom once all properties are read. The readers share the builder and the
 * `atomicNumber` field, so the isotope reader depends on the symbol reader having run first. Some
 * readers also look up property 232 (a symbol or list string) or property 26 directly on the node,
 * outside the iteration.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.common.util.IntVector;
import beldetia.core.builders.AtomBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.graphical.GraphicalAtomBuilder;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.AtomProperty;
import beldetia.struc.AtomPropertyType;
import beldetia.struc.AtomPropertyType.QueryAtom;
import beldetia.struc.DPoint3;
import beldetia.struc.PeriodicSystem;
import beldetia.util.ConversionUtil;

import java.awt.Color;
import java.awt.Font;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SkcAtomParser<A, B> {
	/**
	 * Raw codes for the reaction-stereo property; other values are ignored by
	 * `readReactionStereo`.
	 */
	private static class ReactionStereoTypes {
		private static final int INVERSION = 1;
		private static final int RETENTION = 2;
	}

	/**
	 * Raw codes for the radical property; any other value makes `readRadical` throw.
	 */
	private static class RadicalTypes {
		private static final int RAD2_SINGLET = 1;
		private static final int RAD1 = 2;
		private static final int RAD2_TRIPLET = 3;
	}

	private final transient AtomBuilder<A> atomBuilder;
	/**
	 * Starts at 6 and is overwritten by `readAtomSymbol`; `readIsotope` reads whatever value is
	 * held when it runs.
	 */
	private transient int atomicNumber = 6;
	private final transient SkcTreeNode treeNode;
	private static final Logger LOGGER = Logger.getLogger(SkcAtomParser.class.getName());

	public SkcAtomParser(SkcTreeNode treeNode, MoleculeBuilder<A, B> moleculeBuilder) {
		this.atomBuilder = moleculeBuilder.createAtomBuilder();
		this.treeNode = treeNode;
		// Seeds the builder with the default atomic number, so a node with no symbol property
		// still yields atomic number 6.
		this.atomBuilder.setAtomicNumber(atomicNumber);
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.finer("SkcAtomParser created with object " + treeNode);
		}

	}

	/**
	 * Each property key picks one reader and unknown keys are skipped; the property order decides
	 * which value wins when two keys set the same builder field, for example the map number from
	 * keys 37 and 96. An exception from a reader, such as an unknown radical code, leaves this
	 * method before `add` is called.
	 */
	public A parse() {
		Iterator<Map.Entry<Integer, byte[]>> propertyIterator = treeNode.getPropertyIterator();
		while (propertyIterator.hasNext()) {
			Map.Entry<Integer, byte[]> propertyEntry = propertyIterator.next();

			if (LOGGER.isLoggable(Level.FINER)) {
				LOGGER.finer("Atom property reading: " + propertyEntry.getKey() + " Value: " + propertyEntry.getValue());
			}

			switch (propertyEntry.getKey()) {
			case 11:
				readFont(propertyEntry.getValue());
				break;
			case 22:
				readCoordinates(propertyEntry.getValue());
				break;
			case 23:
				readAtomSymbol(propertyEntry.getValue());
				break;
			case 24:
				readAtomList(propertyEntry.getValue());
				break;
			case 25:
				readAlias(propertyEntry.getValue());
				break;
			case 27:
				readCharge(propertyEntry.getValue());
				break;
			case 28:
				readRadical(propertyEntry.getValue());
				break;
			case 29:
				readIsotope(propertyEntry.getValue());
				break;
			case 30:
				readValence(propertyEntry.getValue());
				break;
			case 31:
				readRingBondCount(propertyEntry.getValue());
				break;
			case 32:
				readSubstituents(propertyEntry.getValue());
				break;
			case 36:
				readExtraLabel(propertyEntry.getValue());
				break;
			case 37: {
				// atom mapping, read together with property 26
				readAtomMap(propertyEntry.getValue(), treeNode.getProperty(26));
				break;
			}
			case 80:
				readReactionStereo(propertyEntry.getValue());
				break;
			case 88:
				readColor(propertyEntry.getValue());
				break;
			case 96: {
				readMapNumber(propertyEntry.getValue());
				break;
			}
			case 9006:
				readLinkNode(propertyEntry.getValue());
				break;
			case 9009:
				// Key 9009 becomes an OR group and key 9010 an AND group, each numbered by the
				// property's value.
				readEnhancedStereo(false, propertyEntry.getValue());
				break;
			case 9010:
				readEnhancedStereo(true, propertyEntry.getValue());
				break;
			case 9011:
				// This key takes no value: it always marks the atom ABS with group 0.
				atomBuilder.setEnhancedStereo(AtomPropertyType.EnhancedStereo.ABS, 0);
				break;
			default:
				break;
			}
		}

		// Adds the configured atom and returns what the builder produces for it.
		return atomBuilder.add();
	}

	/**
	 * The map number is taken from property 26, but only when this property's value joins to 6 and
	 * property 26 exists; otherwise nothing is set.
	 */
	private void readAtomMap(byte[] values, byte[] atomNumberArray) {
		int atomNumber = ConversionUtil.joinToInt(values);
		if (atomNumber == 6 && atomNumberArray != null) {
			int mapNumber = ConversionUtil.joinToInt(atomNumberArray);
			atomBuilder.setMap(mapNumber);
		}
	}

	private void readReactionStereo(byte[] values) {
		int stereotype = ConversionUtil.joinToInt(values);
		switch (stereotype) {
		case ReactionStereoTypes.INVERSION:
			atomBuilder.setReactionStereo(AtomBuilder.ReactionStereo.INVERSION);
			break;
		case ReactionStereoTypes.RETENTION:
			atomBuilder.setReactionStereo(AtomBuilder.ReactionStereo.RETENTION);
			break;
		default:
			break;
		}
	}

	/**
	 * Only values from 1 to 1022 are applied; 0, negatives and anything from 1023 up are dropped,
	 * and no earlier map is cleared.
	 */
	private void readMapNumber(byte[] values) {
		int number = ConversionUtil.joinToInt(values);
		final int marvinMapNumber = 1023;
		if (number > 0 && number < marvinMapNumber) {
			atomBuilder.setMap(number);
		}
	}

	private void readEnhancedStereo(boolean and, byte[] values) {
		int group = ConversionUtil.joinToInt(values);
		if (and) {
			atomBuilder.setEnhancedStereo(AtomPropertyType.EnhancedStereo.AND, group);
		} else {
			atomBuilder.setEnhancedStereo(AtomPropertyType.EnhancedStereo.OR, group);
		}
	}

	/**
	 * A stored 15 maps to valence 0, and every other value passes through unchanged, so 3 stays 3.
	 */
	private void readValence(byte[] values) {
		int valence = ConversionUtil.joinToInt(values);
		if (valence == 15) {
			valence = 0;
		}
		atomBuilder.setValenceProp(valence);
	}

	private void readLinkNode(byte[] values) {
		int linkNodes = ConversionUtil.joinToInt(values);
		atomBuilder.setLinkNode(linkNodes);

	}

	/**
	 * The first two bytes are joined first, to test for the R-group code; when it is absent, the
	 * whole array is re-joined to get the code used below.
	 */
	private void readAtomSymbol(byte[] values) {
		atomicNumber = ConversionUtil.joinToInt(new byte[]{values[0], values[1]});
		if (atomicNumber == 0x113) { //R atom
			// The R-group id is joined from byte 4 to the end, so the array must be longer than
			// four bytes for a real id.
			int rgroup = ConversionUtil.joinToInt(values, 4, values.length);
			atomBuilder.setQueryAtom(QueryAtom.R);
			atomBuilder.setRgroupId(rgroup);
		} else {
			atomicNumber = ConversionUtil.joinToInt(values);

			String symbol = null;
			// A code is only reinterpreted when property 232 supplies a symbol; without it, the
			// code goes straight to `setAtomicNumber`.
			if (this.treeNode.hasProperty(232)) {
				symbol = SkcParserUtil.readString(this.treeNode.getProperty(232));
				// Amino-acid symbols are checked before the code, so they become pseudo atoms with
				// that alias whatever the code is.
				if (AtomPropertyType.aminoAcids.contains(symbol)) {
					atomBuilder.setQueryAtom(QueryAtom.PSEUDO);
					atomBuilder.setAlias(symbol);
					return;
				}
				// Most codes here act only when the symbol string also matches; a code whose
				// symbol differs breaks out and is set as a plain atomic number. The list and
				// not-list codes need no symbol match.
				switch (atomicNumber) {
				case 0x68:
					if (symbol.equals("D")) {
						atomBuilder.setAtomicNumber(1);
						atomBuilder.setIsotope(2);
						atomBuilder.setSpecialSymbol(true);
						return;
					}
					break;
				case 0x69:
					if (symbol.equals("T")) {
						atomBuilder.setAtomicNumber(1);
						atomBuilder.setIsotope(3);
						atomBuilder.setSpecialSymbol(true);
						return;
					}
					break;
				case 0x6a:
					if (symbol.equals("R")) {
						atomBuilder.setQueryAtom(QueryAtom.R);
						return;
					}
					break;
				case 0x6b:
					if (symbol.equals("X")) {
						atomBuilder.setQueryAtom(QueryAtom.X);
						return;
					}
					break;
				case 0x84:
					if (symbol.equals("H+")) {
						atomBuilder.setAtomicNumber(1);
						atomBuilder.setCharge(1);
						return;
					}
					break;
				case 0x85:
					if (symbol.equals("H2")) {
						atomBuilder.setAtomicNumber(1);
						atomBuilder.setAlias("H2");
						return;
					}
					break;
				case 0x97:
					if (symbol.equals("D")) {
						atomBuilder.setAtomicNumber(1);
						atomBuilder.setIsotope(2);
						atomBuilder.setSpecialSymbol(true);
						return;
					}
					break;
				case 0x98:
					if (symbol.equals("T")) {
						atomBuilder.setAtomicNumber(1);
						atomBuilder.setIsotope(3);
						atomBuilder.setSpecialSymbol(true);
						return;
					}
					break;
				case 0x99:
					if (symbol.equals("X")) {
						atomBuilder.setQueryAtom(QueryAtom.X);
						return;
					}
					break;
				case 0x9a:
					if (symbol.equals("R")) {
						atomBuilder.setQueryAtom(QueryAtom.R);
						return;
					}
					break;
				case 0x9b:
					if (symbol.equals("H2")) {
						atomBuilder.setAtomicNumber(1);
						atomBuilder.setAlias("H2");
						return;
					}
					break;
				case 0x9f:
					if (symbol.equals("Pol")) {
						atomBuilder.setQueryAtom(QueryAtom.PSEUDO);
						atomBuilder.setAlias("Pol");
						return;
					}
					break;
				case 0xa0:
					if (symbol.equals("Mod")) {
						atomBuilder.setQueryAtom(QueryAtom.PSEUDO);
						atomBuilder.setAlias("Mod");
						return;
					}
					break;
				case 0x101:
					if (symbol.equals("Q")) {
						atomBuilder.setQueryAtom(QueryAtom.Q);
						return;
					}
					break;
				case 0x102:
					if (symbol.equals("A")) {
						atomBuilder.setQueryAtom(QueryAtom.A);
						return;
					}
					break;
				case 0x103:
					if (symbol.equals("*")) {
						atomBuilder.setQueryAtom(QueryAtom.STAR);
						return;
					}
					break;
				case 0x10e:
					atomBuilder.setQueryAtom(QueryAtom.LIST);
					return;
				case 0x10f:
					atomBuilder.setQueryAtom(QueryAtom.NOTLIST);
					return;
				}
			}

			// Reached when no special case returned; the joined code is used as the atomic number.
			atomBuilder.setAtomicNumber(atomicNumber);
		}
	}

	/**
	 * Each coordinate is a four-byte integer pattern read back as a float (x from bytes 0–3, y
	 * from bytes 4–7). The pair is scaled into builder units with z set to 0.
	 */
	private void readCoordinates(byte[] values) {
		int two = 4;
		double x = Float.intBitsToFloat(ConversionUtil.joinToInt(values, 0, two));
		double y = Float.intBitsToFloat(ConversionUtil.joinToInt(values, two, two + two));
		DPoint3 setCorrectCoord = SkcParserUtil.scale(x, y, 0);
		atomBuilder.setCoordinates(setCorrectCoord.x, setCorrectCoord.y);
	}

	private void readCharge(byte[] values) {
		int skcCharge = ConversionUtil.joinToInt(values);
		// For example, a stored 17 gives charge +1 and 15 gives −1.
		int marvinCharge = skcCharge - 16; //Skc stores charges offset by 16
		atomBuilder.setCharge(marvinCharge);
	}

	/**
	 * The isotope is built from the rounded mass of the current `atomicNumber`. A stored 0 leaves
	 * that mass unchanged, and any other value is shifted by 19: with a rounded mass of 12 and a
	 * stored 20, the isotope is 12 + 1 = 13.
	 */
	private void readIsotope(byte[] values) {
		int skcIsotope = ConversionUtil.joinToInt(values);
		int marvinIsotope = (int) Math.round(PeriodicSystem.getMass(atomicNumber));
		if (skcIsotope == 0) {
			marvinIsotope = marvinIsotope + skcIsotope;
			atomBuilder.setIsotope(marvinIsotope);
		} else {
			skcIsotope -= 19;
			marvinIsotope = marvinIsotope + skcIsotope;
			atomBuilder.setIsotope(marvinIsotope);
		}

	}

	private void readRadical(byte[] iteratorValue) {
		int radical = ConversionUtil.joinToInt(iteratorValue);
		switch (radical) {
		case RadicalTypes.RAD2_SINGLET:
			atomBuilder.setRadical(AtomProperty.Radical.DIVALENT_SINGLET);
			break;
		case RadicalTypes.RAD1:
			atomBuilder.setRadical(AtomProperty.Radical.MONOVALENT);
			break;
		case RadicalTypes.RAD2_TRIPLET:
			atomBuilder.setRadical(AtomProperty.Radical.DIVALENT_TRIPLET);
			break;
		default:
			// Unknown codes abort parsing of the whole atom, because the exception propagates out
			// of `parse`.
			throw new IllegalArgumentException("Unknown radical type.");
		}
	}

	private void readExtraLabel(byte[] values) {
		String atomLabel = SkcParserUtil.readString(values);
		atomBuilder.setExtraLabel(atomLabel);
	}

	/**
	 * The alias is always set. Certain texts also set a query type first: the G variants become
	 * pseudo atoms with query property "0" set to −1, and texts in the generic set are marked as
	 * generic.
	 */
	private void readAlias(byte[] iteratorValue) {
		String alias = SkcParserUtil.readString(iteratorValue);
		if (alias.equals("M")) {
			atomBuilder.setQueryAtom(QueryAtom.M);
		} else if (alias.equals("MH")) {
			atomBuilder.setQueryAtom(QueryAtom.MH);
		} else if (alias.equals("AH")) {
			atomBuilder.setQueryAtom(QueryAtom.AH);
		} else if (alias.equals("QH")) {
			atomBuilder.setQueryAtom(QueryAtom.QH);
		} else if (alias.equals("XH")) {
			atomBuilder.setQueryAtom(QueryAtom.XH);
		} else if (alias.equals("G") || alias.equals("GH") || alias.equals("G*") || alias.equals("GH*")) {
			atomBuilder.setQueryAtom(QueryAtom.PSEUDO);
			atomBuilder.setQueryProperty("0", -1);
		} else if (AtomPropertyType.belsteinGeneric.contains(alias)) {
			atomBuilder.setQueryAtom(QueryAtom.BEILSTEINGENERIC);
		}
		atomBuilder.setAlias(alias);

	}

	private void readSubstituents(byte[] values) {
		// The count is the first byte minus 3, so 5 gives 2. Only a result of −1 (byte 2) is
		// clamped to 0; other results pass through unchanged.
		int substituenCount = values[0] - 3;
		if (substituenCount == -1) {
			substituenCount = 0;
		}
		atomBuilder.setQueryProperty("s", substituenCount);
	}

	/**
	 * The first byte is the list length. Two one-entry byte patterns expand to whole sets: every
	 * metal, or the fixed five-number list. Otherwise atomic numbers are read from every second
	 * byte, starting at index 1.
	 */
	private void readAtomList(byte[] values) {
		final int listFlagPosition = 0;
		byte atomCount = values[listFlagPosition];
		final int firstAtomPosition = 1;
		int arrayPosition = firstAtomPosition;

		if (atomCount == 1 && values[1] == 22 && values[2] == 1) {
			int[] metalAtomicNumbers = findMetalNumbers();
			atomBuilder.setList(metalAtomicNumbers);
			return;
		} else if (atomCount == 1 && (values[1] & 255) == 153 && values[2] == 0) {
			int[] halogenAtomicNumbers = {9, 17, 35, 53, 85};
			atomBuilder.setList(halogenAtomicNumbers);
			return;
		}

		final int atomNumberPosition = 2;
		int[] atomicNumbers = new int[atomCount];
		for (int i = 0; i < atomCount; i++) {
			// Bytes are signed, so a stored value above 127 comes out negative here.
			atomicNumbers[i] = values[arrayPosition];
			arrayPosition += atomNumberPosition;
		}

		final int bracketPosition = 1;
		// Property 232 must hold a bracketed, comma-separated list, for example "[C,N,O]", which
		// gives three entries. When its entry count matches the byte count, the byte numbers are
		// used; otherwise each symbol is looked up by name instead.
		String list = SkcParserUtil.readString(treeNode.getProperty(232));
		String atomList = list.substring(list.indexOf('[') + bracketPosition, list.indexOf(']'));
		String[] listArray = atomList.split(",");
		if (listArray.length == atomicNumbers.length) {
			atomBuilder.setList(atomicNumbers);
		} else {
			int[] atomNums = new int[listArray.length];
			for (int i = 0; i < listArray.length; i++) {
				atomNums[i] = PeriodicSystem.findAtomicNumber(listArray[i]);
			}
			atomBuilder.setList(atomNums);
		}
	}

	/**
	 * Scans every index from 0 up to the element count and keeps the ones reported as metals; 86
	 * is only the starting capacity of the vector.
	 */
	private int[] findMetalNumbers() {
		final int halfOfElement = 86;
		IntVector metalNumberVector = new IntVector(halfOfElement);
		for (int i = 0; i < PeriodicSystem.getElementCount(); i++) {
			if (PeriodicSystem.isMetal(i)) {
				metalNumberVector.add(i);
			}
		}
		return metalNumberVector.toArray();
	}

	/**
	 * A stored 2 maps to 0, and every other value has 3 subtracted, so 5 gives 2 and 3 also gives
	 * 0.
	 */
	private void readRingBondCount(byte[] values) {
		int ringBondNumber = ConversionUtil.joinToInt(values);
		final int diff = 2;
		final int fix = 3;
		if (ringBondNumber == diff) {
			atomBuilder.setQueryProperty("rb", 0);
		} else {
			atomBuilder.setQueryProperty("rb", ringBondNumber - fix);
		}
	}

	/**
	 * The parsed color is applied only if the builder is a graphical builder; otherwise it is
	 * discarded. `readFont` follows the same rule.
	 */
	private void readColor(byte[] iteratorValue) {
		Color color = SkcParserUtil.parseColor(iteratorValue);
		if (atomBuilder instanceof GraphicalAtomBuilder) {
			((GraphicalAtomBuilder<A>) atomBuilder).setColor(color);
		}
	}

	private void readFont(byte[] iteratorValue) {
		Font font = SkcParserUtil.parseFont(iteratorValue);
		if (atomBuilder instanceof GraphicalAtomBuilder) {
			((GraphicalAtomBuilder<A>) atomBuilder).setFont(font);
		}
	}
}
