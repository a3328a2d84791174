/*
 * Holds an atomic number with its element symbol, and caches the symbol's length and its first
 * three characters in upper case.
 */
package beldetia.marvin.io.formats.skc.utils;

class ChemAtomData {

    private char firstChar;
    private char secondChar;
    private char thirdChar;
    private int length;
    private String symbol;
    private int atomNumber;

    public ChemAtomData(int atomNumber, String symbol) {
        this.atomNumber = atomNumber;
        this.symbol = symbol;
        this.length = this.symbol.length();
        if(length >=1)
            this.firstChar = Character.toUpperCase(this.symbol.charAt(0));
        if(length >=2)
            this.secondChar = Character.toUpperCase(this.symbol.charAt(1));
        if(length ==3)
            this.thirdChar = Character.toUpperCase(this.symbol.charAt(2));
    }

    public char getFirstChar() {
        return firstChar;
    }

    public char getSecondChar() {
        return secondChar;
    }

    public char getThirdChar() {
        return thirdChar;
    }

    public int getLength() {
        return length;
    }

    public String getSymbol() {
        return symbol;
    }

    public int getAtomNumber() {
        return atomNumber;
    }

}
