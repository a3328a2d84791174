package beldetia.struc;

/**
 * A query bond given by a query string, such as "-,=" or "!@". The bond type is taken from
 * the string when it names one; any other string gives an any bond.
 */
public class QueryBond extends MolBond {
    private static final long serialVersionUID = -5316403829615823317L;

    /**
     * The query strings of the bond types, indexed by the type.
     */
    private static final String[] TYPE_STRINGS = {"~", "-", "=", "#", ":", "-,=", "-,:", "=,:"};

    private String querystr;

    /**
     * Creates a query bond.
     *
     * @param a1 the first atom
     * @param a2 the second atom
     * @param querystr the query string
     */
    public QueryBond(MolAtom a1, MolAtom a2, String querystr) {
        super(a1, a2, typeOf(querystr));
        this.querystr = querystr;
    }

    /**
     * Copy constructor.
     */
    protected QueryBond(QueryBond src) {
        super(src);
        querystr = src.querystr;
    }

    private static int typeOf(String querystr) {
        for (int i = 0; querystr != null && i < TYPE_STRINGS.length; i++) {
            if (TYPE_STRINGS[i].equals(querystr)) {
                return i;
            }
        }
        return ANY;
    }

    @Override
    public String getQuerystr() {
        return querystr;
    }

    @Override
    public MolBond cloneBond(MolAtom a1, MolAtom a2) {
        QueryBond b = new QueryBond(a1, a2, querystr);
        b.setFlags(getFlags());
        return b;
    }

    @Override
    public Object clone() {
        return new QueryBond(this);
    }

    @Override
    public boolean haveEqualProperties(MolBond mb) {
        return super.haveEqualProperties(mb) && mb instanceof QueryBond
                && (querystr == null ? mb.getQuerystr() == null : querystr.equals(mb.getQuerystr()));
    }
}
