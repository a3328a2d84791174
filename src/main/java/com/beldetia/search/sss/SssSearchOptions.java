package com.beldetia.search.sss;

/**
 * Options of a {@link SubstructureSearch}, made by a {@link Builder}. An options object cannot
 * be changed after it is built.
 */
public final class SssSearchOptions {

    private final boolean chargeMatching;
    private final boolean queryPropertyMatching;
    private final boolean implicitHMatchingEnabled;
    private final boolean exactQueryAtomMatching;
    private final boolean exactQueryBondMatching;

    private SssSearchOptions(Builder builder) {
        chargeMatching = builder.chargeMatching;
        queryPropertyMatching = builder.queryPropertyMatching;
        implicitHMatchingEnabled = builder.implicitHMatchingEnabled;
        exactQueryAtomMatching = builder.exactQueryAtomMatching;
        exactQueryBondMatching = builder.exactQueryBondMatching;
    }

    /**
     * Charges are compared unless switched off.
     */
    boolean isChargeMatching() {
        return chargeMatching;
    }

    /**
     * Query properties, query strings and query aromaticity of the query atoms are compared
     * unless switched off.
     */
    boolean isQueryPropertyMatching() {
        return queryPropertyMatching;
    }

    /**
     * When on, a target atom must have the implicit hydrogens of its query atom.
     */
    boolean isImplicitHMatchingEnabled() {
        return implicitHMatchingEnabled;
    }

    /**
     * When on, a query atom matches only a target atom with the same atom type (lists and generic
     * atoms included) and the same charge, isotope, radical and query properties. When off,
     * generic query atoms and lists stand for the elements they cover, and a value the query atom
     * does not set matches any value.
     */
    boolean isExactQueryAtomMatching() {
        return exactQueryAtomMatching;
    }

    /**
     * When on, a query bond matches only a target bond of the same type and topology. When off,
     * the query bond types "any", "single or double", "single or aromatic" and "double or
     * aromatic" stand for the types they cover.
     */
    boolean isExactQueryBondMatching() {
        return exactQueryBondMatching;
    }

    /**
     * Builder of {@link SssSearchOptions}. By default charges and query properties are matched,
     * implicit hydrogens are not, and query atoms and bonds are not matched exactly.
     */
    public static final class Builder {

        private boolean chargeMatching = true;
        private boolean queryPropertyMatching = true;
        private boolean implicitHMatchingEnabled = false;
        private boolean exactQueryAtomMatching = false;
        private boolean exactQueryBondMatching = false;

        public Builder chargeMatching(boolean value) {
            chargeMatching = value;
            return this;
        }

        public Builder queryPropertyMatching(boolean value) {
            queryPropertyMatching = value;
            return this;
        }

        public Builder implicitHMatchingEnabled(boolean value) {
            implicitHMatchingEnabled = value;
            return this;
        }

        public Builder exactQueryAtomMatching(boolean value) {
            exactQueryAtomMatching = value;
            return this;
        }

        public Builder exactQueryBondMatching(boolean value) {
            exactQueryBondMatching = value;
            return this;
        }

        public SssSearchOptions build() {
            return new SssSearchOptions(this);
        }
    }
}
