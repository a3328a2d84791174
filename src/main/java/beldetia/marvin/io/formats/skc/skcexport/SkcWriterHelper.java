package beldetia.marvin.io.formats.skc.skcexport;

import beldetia.marvin.io.formats.skc.utils.ChemUtil;
import beldetia.marvin.io.formats.skc.utils.Coordinate;
import beldetia.marvin.io.formats.skc.utils.text.TextStyleMark;
import beldetia.marvin.io.formats.skc.utils.text.TextUtil;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Writes the binary record layout of the format onto one stream. An IOException from the stream is
 * rethrown unchecked, so a failed write stops the export with the record partly written.
 */
public class SkcWriterHelper {
    
    /**
     * Small counts used as sizes. PO_BYTE_VALUE is the size of a boolean or byte value, and
     * PT_BYTE_VALUE is the size of a record's two-byte length field.
     */
    private final static byte PZ_BYTE_VALUE = 0;
    private final static byte PO_BYTE_VALUE = 1;
    private final static byte PT_BYTE_VALUE = 2;
    private final static byte BASIC_BYTE_VALUE = 3;
    private final static byte PF_BYTE_VALUE = 4;
    private final static byte PFV_BYTE_VALUE = 5;

    /**
     * The purpose of the helper methods are to incapsulate the complicated
     * conversions. These conversions are hard to maintain because the code
     * contains lots of type castings and there are many values which cannot be
     * converted to the wanted value. Using these methods allows having less
     * lines and having clearer code. It also allows catching simple errors at
     * maintenance time.
     * 
     * The methods, which are not used at the moment can be regarded as
     * placeholders.
     */

    private OutputStream output;

    /**
     * Constructor of the class.
     * 
     * @param output The given output stream to use.
     */
    public SkcWriterHelper(OutputStream output) {
        this.output = output;
    }

    /**
     * Converts the given input value according to the internal contstrains of
     * the class.
     * 
     * @param value The given byte value to be converted.
     */
    protected final void outputByteData(byte value) {
        writeByte(value);
    }

    /**
     * Converts the given input value according to the internal contstrains of
     * the class.
     * 
     * @param value The given boolean value to be converted.
     */
    protected final void outputBooleanData(boolean value) {
        try {
            // A boolean always takes one byte: 1 for true, 0 for false.
            this.output.write((value ? 1 : 0));

        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }

    }

    /**
     * Given the char array, converting its elements into pairs of bytes.
     * 
     * @param data The given char array.
     */
    protected final void outputCharArrayData(char[] data) {
        // Each char becomes two bytes, with the unshifted low part first. No count is written, so
        // the reader must know the length.
        int factorValue = ChemUtil.getFactorValue(2);

        for (char value : data) {
            int nextByteBeg = (value >>> 0) & getMask();
            writeByte(nextByteBeg);

            int nextByteEnd = (value >>> factorValue) & getMask();
            writeByte(nextByteEnd);
        }
    }

    /**
     * Converts the given input value according to the internal contstrains of
     * the class.
     * 
     * @param value The given float value to be converted.
     */
    protected final void outputFloatData(float value) {
        // The raw IEEE bit pattern goes out as a four-byte int. floatToIntBits folds every NaN
        // into one pattern.
        int intValue = Float.floatToIntBits(value);
        outputIntData(intValue);
    }

    /**
     * Converts the given byte array to the correspondent output stream format.
     * 
     * @param data The given byte array to be converted.
     */
    protected final void outputByteArrayData(byte[] data) {

        try {
            this.output.write(data);

        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }

    }

    /**
     * If the identifier is greater then 254, converting it into two bytes: a
     * marker byte and the remainder of the identifier. Else converting the
     * identifier into byte.
     * 
     * @param data Identifier value to be converted into different format.
     */
    protected final void outputSpecialFlag(int data) {

        // Identifiers up to 254 fit in one byte. Larger ones take a marker byte plus a second byte
        // holding the identifier minus a fixed base. Negative values take the one-byte path and
        // keep only their low byte.
        if (data > 254) {
            outputByteData(
                convertIntToByte(ChemUtil.getFactorValue(7, 1))
                );
            outputByteData(convertIntToByte
            		(data - ChemUtil.getFactorValue(7, 2)));
        } else {
            outputByteData(convertIntToByte(data));
        }

    }

    /**
     * Encodes the incoming byte data with "utf-8" encoding. Converting it to
     * output stream and writing the value.
     * 
     * @param flag The given flag which is used to in the conversion of the text
     *            data.
     * @param text The given text which will be transformed into a byte array.
     */
    protected final void outputSymbolData(int flag, String text) {

        outputSpecialFlag(flag);
        byte[] data = null;

        try {
            // The length is counted in UTF-8 bytes, not chars, so a non-ASCII symbol counts more
            // than one.
            data = text.getBytes("utf-8");

        } catch (UnsupportedEncodingException ex) {
        }

        // The length field counts itself (2), the one-byte count and the UTF-8 bytes: "Cl" gives 3
        // + 2 = 5. The count byte keeps only the low eight bits of longer lengths.
        short lengthAndFlag = convertIntToShort(data.length);
        outputShortData(addShorts
        		((short) 3, lengthAndFlag));
        outputByteData(convertIntToByte(data.length));
        outputByteArrayData(data);

    }

    /**
     * Convert the given input value to the correspondent format.
     * 
     * @param data The given flag.
     * @param value For every value of the list it makes a conversion to short
     *            data passing a list.
     */
    protected final void outputShortArrayData(int data, List<Short> value) {

        outputSpecialFlag(data);
        // The length counts the two-byte field plus two bytes per element, so three shorts give 8.
        outputShortData(lengthWithHeader(2 * (value == null ? 0 : value.size())));

        if (value != null) {
            for (Short current : value) {
                short shortValue = current;
                outputShortData(shortValue);
            }
        }

    }

    /**
     * Converting the argument into four bytes.
     * 
     * @param data The int value to be converted into four bytes.
     */
    protected final void outputIntData(int data) {

        // Four bytes, starting with the unshifted low bits, in the same order outputShortData
        // uses.
        int factorValue = ChemUtil.getFactorValue(2);

        int nextByteBeg = (data >>> 0) & getMask();
        writeByte(nextByteBeg);

        int nextByteEnd = (data >>> factorValue) & getMask();
        writeByte(nextByteEnd);

        int factorValue3 = ChemUtil.getFactorValue(3);
        int next2Byte = (data >>> factorValue3) & getMask();
        writeByte(next2Byte);

        int value = ChemUtil.getMinContrastValue(1, 0);
        int next3Byte = (data >>> (factorValue + value)) & getMask();
        writeByte(next3Byte);

    }

    /**
     * Converting the given arguments into correspondent formats.
     * 
     * @param flag The flag value which is used to perform studd conversions
     *            under.
     * @param data The given short value which is used in various conversions.
     */
    protected final void outputShortAndFlagData(int flag, short data) {
        outputSpecialFlag(flag);
        // Length 4 is the length field plus the one short that follows.
        outputShortData(convertIntToShort(4));
        outputShortData(data);

    }

    /**
     * Convert the given input value to the correspondent format.
     * 
     * @param flag The flag taken as a parameter in the method which will
     *            transform it to other value.
     * @param value An array of values of different type. For every value it
     *            performs some conversion(e.g. writing a byte, short ).
     */
    protected final void outputPropertyArrayData(int flag, Object[] value) {
        // Always writes the length header. Use the three-argument form to omit it.
        outputPropertyArrayData(flag, value, true);
    }

    /**
     * Incapsulates the convertion of the data to the correspondent format,
     * which is used to compose chemical structure document, in the form of
     * array.
     * 
     * @param flag The value of the flag that will be written after converted.
     * @param value The values that will be written.
     * @param flagUsed Part of the value passed as a parameter.
     */
    protected final void outputPropertyArrayData(
            int flag, Object[] value, boolean flagUsed) {
        // Writes the flag, then the optional length header, then the values. The header and the
        // values must agree on each value's size (see getValueSize).
        outputSpecialFlag(flag);
        writeValuesHeader(value, flagUsed);
        writeValues(value);
    }

    /**
     * Incapsulates conversion process that converts the given text, given style
     * and the scale that will be written on the output.
     * 
     * 
     * @param text The text that will be converted.
     * @param style The given text style.
     * @param scale The factor applied to the font sizes.
     */
    protected final void outputTextContentData(String text,
            int style, float scale) {

        // Header, style blocks and characters must go out in this order, because the header's
        // counts and sizes describe the blocks that follow it.
        TextUtil textUtil = new TextUtil();
        textUtil.parseTextContent(text);
        writeTextHeader(style, textUtil);
        writeTextStyles(scale, textUtil);
        writeCharacters(textUtil);
    }

    /**
     * In the current method it is incapsulated the behavior of feature. Using
     * the signature of the method I can combine the values with other
     * parameters.
     * 
     * 
     * @param data A given value used in conversion operations.
     */
    protected final void outputFeatureFlagData(int data) {
        // Feature records always carry flag 3 and a one-byte payload.
        outputFlagAndShortAndByteData(3,
                convertIntToByte(data));
    }

    /**
     * Converting the flag value to a special format. Writing it to the output
     * stream followed by the length and the given byte.
     * 
     * 
     * @param flag a given flag parameter which is passed to be used in the
     *            conversion.
     * @param data Given second parameter which is passed to be used in the
     *            conversion.
     */
    protected final void outputFlagAndShortAndByteData(int flag, byte data) {
        outputSpecialFlag(flag);
        // Length 3 is the two-byte length field plus the single data byte.
        outputShortData((short) 3);
        outputByteData(data);
    }

    /**
     * Converting the given parameter to a set of bytes and writing them to the
     * output stream.
     * 
     * 
     * @param data parameter which is passed to be used in the conversion.
     */
    protected final void outputShortData(short data) {

        // The unshifted low part goes first, then the shifted high part.
        int nextByteBeg = (data >>> 0) & getMask();
        writeByte(nextByteBeg);
        int nextByteEnd = (data >>> ChemUtil.getFactorValue(2)) & getMask();
        writeByte(nextByteEnd);

    }

    /**
     * Incapsulates different conversions under one method.
     * 
     * 
     * @param flag a given flag parameter which is passed to be used in the
     *            conversion.
     * @param data a given data parameter which is passed to be used in the
     *            conversion.
     */
    protected final void outputFlagAndFeatureData(int flag, Object data) {
        // Only the listed flags are written; any other flag writes nothing. The data's string form
        // must parse as a byte (-128..127), or Byte.parseByte throws NumberFormatException.
        switch (flag) {
        case 40:
            outputFlagAndShortAndByteData(40,
                    Byte.parseByte(data.toString()));
            break;
        case 41:
            outputFlagAndShortAndByteData(41,
                    Byte.parseByte(data.toString()));
            break;
        case 42:
            outputFlagAndShortAndByteData(42,
                    Byte.parseByte(data.toString()));
            break;
        case 43:
            outputFlagAndShortAndByteData(43,
                    Byte.parseByte(data.toString()));
            break;
        case 44:
            outputFlagAndShortAndByteData(44,
                    Byte.parseByte(data.toString()));
            break;
        case 84:
            outputFlagAndShortAndByteData(84,
                    Byte.parseByte(data.toString()));
            break;
        }

    }

    /**
     * Converts the given input value to a byte. Calling method another method
     * which does a similar job.
     * 
     * @param data given byte which is passed in the conversion.
     */
    protected final void outputFlagAndShortData(int data) {

        outputSpecialFlag(data);
        // Length 2 covers only the length field itself, so this record has no payload.
        outputShortData(convertIntToShort(2));

    }

    /**
     * Converting the given values into corresponding forms. Calling additional
     * methods to make some outputs.
     * 
     * @param flag The given flag value to be converted.
     * @param data The given Color value which is later convertet into byte.
     */
    protected final void outputFlagAndColorData(int flag, Color data) {

        // A null color writes nothing, not even the flag. Alpha is not written. The length is 2 +
        // 3 = 5.
        if (data != null) {
            outputSpecialFlag(flag);
            outputShortData(lengthWithHeader(3));
            outputByteData(convertIntToByte(data.getRed()));
            outputByteData(convertIntToByte(data.getGreen()));
            outputByteData(convertIntToByte(data.getBlue()));
        }

    }

    /**
     * Converting coordinates to another format. Calling method to write to
     * stream.
     * 
     * @param flag The given flag to be converted into byte.
     * @param coordinate The given value to be converted into short.
     */
    protected final void outputCoordinateData(int flag, Coordinate coordinate) {
        // A null coordinate writes nothing. Length 6 is the length field plus two shorts. x and y
        // lose any fraction when cast.
        if (coordinate != null) {
            outputSpecialFlag(flag);
            outputShortData(convertIntToShort(6));
            outputShortData(convertDoubleToShort(coordinate.getX()));
            outputShortData(convertDoubleToShort(coordinate.getY()));
        }

    }

    /**
     * 
     * Converting the given values into corresponding forms. Extending the
     * values length incrementing it by two and the length of the byte array.
     * 
     * 
     * @param flag The given flag value to be converted.
     * @param data The given value to be converted into short.
     */
    protected final void outputFlagAndByteArrayData(int flag, byte[] data) {

        outputSpecialFlag(flag);
        // The length is data.length + 2, so ten bytes give 12.
        outputShortData(lengthWithHeader(data.length));
        outputByteArrayData(data);

    }

    /**
     * Writes the charecters to the output stream.
     * 
     * 
     * @param textUtil The given textUtil object.
     */
    private void writeCharacters(TextUtil textUtil) {
        // Each character takes two bytes, matching the characterListLength * PT_BYTE_VALUE
        // reserved in writeTextHeader.
        Short charList[] = textUtil.getCharacterList();

        int blockCount = ChemUtil.getFactorValue(3)
                - ChemUtil.getFactorValue(PZ_BYTE_VALUE);

        int mask = getMask();
        int subVal = ChemUtil.getFactorValue(2) + 2;
        int contrast = ChemUtil.getFactorValue(blockCount);

        for (int counter = 0; counter < charList.length; counter++) {
            short value = charList[counter];
            // A character whose masked low bits equal subVal gets the contrast bit OR-ed in. All
            // others pass unchanged, OR-ed with zero.
            short suffix = (((value & mask) == subVal) ? convertIntToShort(contrast)
                    : convertIntToShort(PZ_BYTE_VALUE));
            value = convertIntToShort(value | suffix);
            outputShortData(value);
        }

        // A block of zero bytes closes the character list.
        byte[] byteEmpList = allocateBytes(blockCount);
        outputByteArrayData(byteEmpList);

    }

    /**
     * Returns the mask applied to each written byte.
     * 
     * @return The mask.
     */
    private int getMask() {
        // Masks each byte taken from a wider value. OutputStream.write keeps only the low eight
        // bits in any case.
        int mask = ChemUtil.getMinContrastValue(5, 1);
        return mask;
    }

    /**
     * Writes the text style to the output stream.Applies several conversions to
     * the given values,outputting them to the output stream.
     * 
     * 
     * @param scale The given float value passed to be used.
     * @param textUtil The given textUtil object.
     */
    private void writeTextStyles(float scale, TextUtil textUtil) {
        // Each style's font name takes exactly val bytes: truncated if longer, zero-padded if
        // shorter or null. With one coefficient byte and a two-byte size, this is the
        // stylesOutSize reserved in writeTextHeader.
        int val = ChemUtil.getFactorValue(4);

        int styleBlockSize = textUtil.getTextStyleMarkList().length;

        for (int stylePointer = 0; stylePointer < styleBlockSize; stylePointer++) {
            TextStyleMark styleMarkList[] = textUtil.getTextStyleMarkList();
            byte familyNameBytesList[] = styleMarkList[stylePointer]
                    .getFontNameByteArray();
            int i = PZ_BYTE_VALUE;

            if (familyNameBytesList != null) {
                i = writeBytes(val, familyNameBytesList, i);
            }

            writePadding(val, i);

            byte coefficient = styleMarkList[stylePointer].getFontCoefficient();
            outputByteData(coefficient);

            float fontSize = styleMarkList[stylePointer].getFontSize();
            // The scaled size loses its fraction, so 10.5 * 1.2 = 12.6 is written as 12.
            short fontSizeShortVal = convertFloatToShort(fontSize * scale);
            outputShortData(fontSizeShortVal);
        }

    }

    /**
     * Writes the text header to the output stream.
     * 
     * 
     * @param style The structure text style.
     * @param textUtil textUtil.The object.
     */
    private void writeTextHeader(int style, TextUtil textUtil) {
        int characterListLength = textUtil.getCharacterList().length;
        int styleBlockSize = textUtil.getTextStyleMarkList().length;

        // Written instead of a zero style.
        short sruLength = convertIntToShort(ChemUtil.getFactorValue(3)
                + 1);

        // Matches what writeTextStyles writes for each style: the fixed-width name, one
        // coefficient byte and a two-byte size.
        int stylesOutSize = ChemUtil.getFactorValue(4)
                + 3;

        int blockCount = ChemUtil.getFactorValue(3)
                - ChemUtil.getFactorValue(PO_BYTE_VALUE);

        int tail = ChemUtil.getFactorValue(4)
                + ChemUtil.getFactorValue(PT_BYTE_VALUE);

        short styleValue = (style == PZ_BYTE_VALUE) ? sruLength
                : convertIntToShort(style);

        // Content size: a fixed tail, each style block, and two bytes per character. It is held in
        // a short, so very long texts wrap.
        short currentStylePointer = convertIntToShort(tail
                + (stylesOutSize * styleBlockSize)
                + (characterListLength * PT_BYTE_VALUE));

        outputSpecialFlag(21);
        // The record length adds 4 to the content size; both are written as shorts.
        outputShortData(convertIntToShort(4
                + currentStylePointer));
        outputShortData(currentStylePointer);

        byte[] blockList = allocateBytes(blockCount);
        outputByteArrayData(blockList);

        // These counts must match the number of entries that writeTextStyles and writeCharacters
        // then write.
        outputIntData(characterListLength);
        outputIntData(styleBlockSize);

        outputIntData(ChemUtil.getFactorValue(blockCount
                + PT_BYTE_VALUE)
                + ChemUtil.getFactorValue(blockCount
                        + PO_BYTE_VALUE));
        outputShortData(styleValue);

    }

    /**
     * Incapsulates the operation writing padding to the output sream.
     * 
     * 
     * @param val The value passed to be used in the output operation.
     * @param i Index of the padding element passed.
     */
    private void writePadding(int val, int i) {
        // Writes nothing when i is already val or more.
        while (i < val) {
            outputByteData(convertIntToByte(PZ_BYTE_VALUE));
            i++;
        }
    }

    /**
     * Incapsulates writing byte array elements to the output stream.
     * 
     * @param val The value passed to be used in the output operation.
     * @param familyNameBytesList List of bytes which is the operation amount.
     * @param i Index of the padding element passed.
     */
    private int writeBytes(int val, byte[] familyNameBytesList, int i) {
        // Stops at the end of the array or after val bytes. Returns the index reached so padding
        // can fill the rest.
        while ((i < familyNameBytesList.length) && (i < val)) {
            byte currentByte = familyNameBytesList[i];
            outputByteData(currentByte);
            i++;
        }

        return i;
    }

    /**
     * The method returns the passed object as a string.
     * 
     * 
     * @param obj The object that will be checked.
     * 
     * @return The string value of the passed object.
     */
    private String asString(Object obj) {
        // Non-strings, and null, yield null, so header sizing falls back to getValueSize.
        return obj instanceof String ? (String) obj : null;
    }

    /**
     * Writes the byte ion the output stream.
     * 
     * @param b byte which will be written.
     */
    private void writeByte(int b) {
        try {
            output.write(b);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * This is a combination of the set of operations executed to extend the
     * values.
     * 
     * 
     * @param size Size of the value.
     * 
     * @return The new value.
     */
    private short lengthWithHeader(int size) {
        // Adds the two-byte length field, so a 3-byte payload gives 5.
        return (short) (PT_BYTE_VALUE + size);
    }

    /**
     * Converts the double value to short.
     * 
     * @param data The double value that will be converted.
     * 
     * @return The converted value.
     */
    protected final short convertDoubleToShort(double data) {
        // Java narrows through int: the fraction is dropped, NaN becomes 0, and values outside the
        // short range wrap.
        return (short) (data);
    }

    /**
     * Converts the double value to int.
     * 
     * @param data The double value that will be converted.
     * 
     * @return The converted value.
     */
    protected final int convertDoubleToInt(double data) {
        return (int) (data);
    }

    /**
     * Converts the int value to short.
     * 
     * @param data The byte value that will be converted .
     * 
     * @return The converted value.
     */
    protected final short convertIntToShort(int data) {
        // Keeps only the low 16 bits, so 70000 becomes 4464.
        return (short) data;
    }

    /**
     * Creates a placeholder where temporary values could be assigned.
     * 
     * @param value The value which will be used to create a new byte array.
     * 
     * @return The newly created byte array.
     */
    private byte[] allocateBytes(int value) {
        return new byte[value];
    }

    /**
     * Returns the sum of the arguments passed.
     * 
     * @param first The first element of the sum.
     * @param second The second element of the sum.
     * 
     * @return The sum calculated.
     */
    private short addShorts(short first, short second) {
        return (short) (first + second);
    }

    /**
     * Converts the float value to short.
     * 
     * @param data The float value that will be converted.
     * 
     * @return The converted value.
     */
    protected final short convertFloatToShort(float data) {
        // Same narrowing as convertDoubleToShort: the fraction is dropped and out-of-range values
        // wrap.
        return (short) (data);
    }

    /**
     * Converts the int value to byte.
     * 
     * @param i The int value that will be converted .
     * 
     * @return The converted value.
     */
    protected final byte convertIntToByte(int i) {
        // Keeps the low 8 bits, so 200 becomes -56, which OutputStream.write still emits as 200.
        return (byte) i;
    }

    /**
     * Converts the double value to float.
     * 
     * @param data The double value that will be converted .
     * 
     * @return The converted value.
     */
    protected final float convertDoubleToFloat(double data) {
        return (float) data;
    }

    /**
     * Converts the char into the byte.
     * 
     * @param c The char which will be converted.
     * 
     * @return The converted value.
     */
    private byte toByte(char c) {
        // Keeps only the low 8 bits of the char, so a string's written byte count always equals
        // its char count.
        return (byte) c;
    }

    /**
     * Applies the mask to the given value.
     * 
     * @param value The value the mask is applied to.
     * 
     * @return The masked value.
     */
    private int applyMask(int value) {
        return value & getMask();
    }

    /**
     * The purpose of the method is to return the size of the value.
     * 
     * @param o The object which size will be calculated.
     * 
     * @return The value of the size.
     */
    private int getValueSize(Object o) {
        // Sizes must equal what writeValues emits for each type. Unknown types and null count 0
        // and are also not written.
        int size = 0;

        if (o instanceof Boolean) {
            size = PO_BYTE_VALUE;
        } else if (o instanceof Integer) {
            size = 4;
        } else if (o instanceof Short) {
            size = 2;
        } else if (o instanceof Float) {
            size = 4;
        } else if (o instanceof Byte) {
            size = PO_BYTE_VALUE;
        }

        return size;
    }

    /**
     * Method which writes to the file values of different sort.
     * 
     * @param value The value which will be written to the file.
     */
    private void writeValues(Object[] value) {

        for (Object obj : value) {

            if (obj instanceof Boolean) {
                outputBooleanData((Boolean) obj);

            } else if (obj instanceof Short) {
                outputShortData((Short) obj);

            } else if (obj instanceof Integer) {
                outputIntData((Integer) obj);

            } else if (obj instanceof Float) {
                outputFloatData((Float) obj);

            } else if (obj instanceof Byte) {
                outputByteData((Byte) obj);

            } else if (obj instanceof String) {

                String str = (String) obj;

                // One length byte, then one byte per char; writeValuesHeader counts this as 1 +
                // length. The length byte keeps only the low eight bits of longer strings.
                outputByteData(convertIntToByte(str.length()));

                for (int c = 0; c < str.length(); c++) {
                    outputByteData(toByte(str.charAt(c)));
                }
            }
        }
    }

    /**
     * Creates and write the value header.(Some operations are applied to the
     * string to extend the header).
     * 
     * 
     * @param value The values written to the stream.
     * @param flag The given boolean which is used to perform the operatons.
     */
    private void writeValuesHeader(Object[] value, boolean flag) {

        // When flag is false, no length header is written at all.
        if (flag) {
            short headerSize = 0;

            for (Object obj : value) {
                String str = asString(obj);
                if (str != null) {
                    // A string takes its length byte plus one byte per char.
                    headerSize = convertIntToShort(headerSize + PO_BYTE_VALUE
                            + str.length());
                } else {
                    headerSize = convertIntToShort(headerSize + getValueSize(obj));
                }
            }
            
            // Adds the length field itself. For example, a Boolean, a Short and "ab" give 1 + 2 +
            // (1 + 2) + 2 = 8.
            headerSize = convertIntToShort(headerSize + PT_BYTE_VALUE);
            outputShortData(headerSize);
        }

    }

}
