/*
 * Turns the text typed into the atom label editor into a change of the edited atom. LabelSaver
 * keeps an ordered chain of recognizers. recognizeLabel asks each one in turn to build a molecule
 * from the editor context, and applies the first single-atom result to the context atom. It
 * applies it either by copying the alias string and formatted label or by merging the new atom
 * into the edited one. The recognizers read the editor's TeX document both in de-formatted and in
 * token-replaced form, and some of them consult toolbar check boxes or the panel's abbreviated
 * groups. AbbrevGroupRecognizer can leave an error message in the context, which the
 * dialog-showing DefaultRecognizer at the end of the chain then puts to the user.
 */
package beldetia.marvin.paint.internal.components.labeleditor;

import beldetia.common.util.tex.AbstractTeXDocument;
import beldetia.common.util.tex.shorttex.ShortTexTokenExchanger;
import beldetia.common.util.tex.simpletex.SimpleTeXDocument;
import beldetia.marvin.paint.GraphicalPropertyKey;
import beldetia.marvin.paint.internal.AtomLabeller;
import beldetia.marvin.sketch.swing.modules.periodic.AliasBuilder;
import beldetia.marvin.sketch.swing.modules.periodic.PseudoBuilder;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.MDocumentUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.graphics.MFont;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.util.moleculeutil.MergeUtil;
import beldetia.util.StringUtil;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

/**
 * Callers create one instance and call recognizeLabel per edit; the recognizer list is filled only
 * in the constructor.
 */
class LabelSaver {

    /**
     * Order is significant because the first single-atom result wins: SimpleAtomRecognizer turns
     * "Rb" into an element before RLabelRecognizer ever sees it.
     */
    private List<LabelRecognizer> recognizers = new LinkedList<LabelRecognizer>();

    LabelSaver() {
        registerRecognizers();
    }

    /**
     * Alias and pseudo recognizers come first so that their toolbar check boxes override every
     * other reading; DefaultRecognizer accepts anything the user agrees to keep, so recognizers
     * after it would only run when the user declines.
     */
    private void registerRecognizers() {
        recognizers.add(new AliasRecognizer());
        recognizers.add(new PseudoRecognizer());
        recognizers.add(new IsotopeRecognizer());
        recognizers.add(new AbbrevGroupRecognizer());
        recognizers.add(new SimpleAtomRecognizer());
        recognizers.add(new ListRecognizer());
        recognizers.add(new RLabelRecognizer());
        recognizers.add(new DefaultRecognizer()); // This needs to be the last one!
    }

    /**
     * Returns true once a result has been applied, and false when no recognizer produced a
     * single-atom molecule or the merge threw UnsupportedOperationException. Results with zero or
     * several atoms are skipped so the next recognizer can try.
     */
    boolean recognizeLabel(LabelEditorContext context) {
        for (LabelRecognizer recognizer : recognizers) {
            Molecule molecule = recognizer.accept(context);
            if (molecule == null || molecule.getAtomCount() != 1) {
                continue;
            }
            // A result with atomic number 0 is carried over only as alias text plus any formatted
            // label; the edited atom's other data stay as they are.
            if (molecule.getAtom(0).getAtno() == 0) {
                context.getAtom().setAliasstr(molecule.getAtom(0).getAliasstr());
                Object formattedLabelObject = molecule.getAtom(0).getProperty(GraphicalPropertyKey.FORMATTED_LABEL.toString());
                if (formattedLabelObject != null) {
                    context.getAtom().putProperty(GraphicalPropertyKey.FORMATTED_LABEL.toString(), formattedLabelObject);
                }
            } else {
                try {
                    // For an edited atom with atomic number 136, the old alias text is cleared
                    // before the new atom is merged in.
                    if (context.getAtom().getAtno() == 136) {
                        context.getAtom().setAliasstr("");
                    }
                    MergeUtil.mergeAtoms(context.getAtom(), molecule.getAtom(0), false);
                } catch (UnsupportedOperationException e) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    
    /**
     * Accepts bracketed element lists such as "L[C, N, O]", "~L[C,N]" or "![O]" and builds one
     * atom carrying the atomic numbers. hasUnknownElement is instance state shared by accept and
     * parseElements, so accept calls on one instance must not overlap.
     */
    static class ListRecognizer implements LabelRecognizer {

        private boolean hasUnknownElement = false;

        public Molecule accept(LabelEditorContext context) {
            // Reset on every call so that a failure on an earlier label does not reject this one.
            hasUnknownElement = false;
            String deFormattedString = ((AbstractTeXDocument) context.getDocument()).getDeFormattedContent();
            // The pattern takes an optional L, ~L or !L prefix and an optional !, then
            // comma-separated letter symbols inside square brackets; digits, charges or an empty
            // list fail it.
            if (deFormattedString.matches("^(L|~L|!L)?(!)?\\[([a-zA-Z]+\\s*\\,\\s*)*(\\s*[a-zA-Z]\\s*)+\\]$")) {
                Molecule retVal =  buildMolecule2(deFormattedString);
                // Syntax alone cannot tell that "Xx" is no element; parseElements sets the flag
                // when the periodic table lookup fails.
                if (hasUnknownElement) {
                    return null;
                }
                return retVal;
            }
            return null;
        }

        private Molecule buildMolecule2(String deFormattedString) {
            MolAtom molAtom = createListAtom(deFormattedString);
            return new Molecule(null, molAtom);
        }

        private MolAtom createListAtom(String aliasString) {
            int atomicNumber = atomicNumberFor(aliasString);
            MolAtom molAtom = new MolAtom(atomicNumber);
            setListFrom(molAtom, aliasString);
            return molAtom;
        }

        private int atomicNumberFor(String aliasString) {
            // A negated prefix gives atomic number 129 and anything else gives 128: "!L[C]" yields
            // 129 and "L[C]" yields 128.
            if (isNegatedList(aliasString)) {
                return 129;
            }
            return 128;
        }

        private boolean isNegatedList(String aliasString) {
            return aliasString.startsWith("~L[") || aliasString.startsWith("![") || aliasString.startsWith(
                    "!L[") || aliasString.startsWith("!L![") ||
                    aliasString.startsWith("L![") || aliasString.startsWith("~L![");
        }

        private void setListFrom(MolAtom molAtom, String aliasString) {
            // Strips the prefix and the brackets, so "~L[C, N]" becomes "C, N" before it is split
            // on commas.
            String cleaned = aliasString.replaceAll("(^(L|~L|!L)?(!)?\\[|\\]$)", "");
            String[] elementArray = StringUtil.split(cleaned, ",");
            Set<Integer> elements = parseElements(elementArray);
            int[] list = toIntArray(elements);
            molAtom.setList(list);
        }

        /**
         * The iterator follows LinkedHashSet insertion order, so the resulting array keeps the
         * order in which each element first appeared.
         */
        private int[] toIntArray(Set<Integer> elements) {
            int[] intArray = new int[elements.size()];
            Iterator<Integer> elementIterator = elements.iterator();
            for (int i=0; i < intArray.length && elementIterator.hasNext(); i++) {
                intArray[i] = elementIterator.next();
            }
            return intArray;
        }

        private Set<Integer> parseElements(String[] aliases) {
            // Duplicates are dropped while input order is kept: "L[N, C, N]" yields the numbers
            // for N and then C.
            Set<Integer> elements = new LinkedHashSet<Integer>();
            for (int i=0; i < aliases.length && !hasUnknownElement; i++) {
                try {
                    elements.add(PeriodicSystem.findAtomicNumber(aliases[i].trim()));
                } catch (IllegalArgumentException e) {
                    // One unknown symbol stops the loop and empties the set, so accept returns
                    // null rather than a partial list.
                    hasUnknownElement = true;
                    elements.clear();
                }
            }
            return elements;
        }

    }

    /**
     * Recognizes a bare element symbol, optionally followed by a charge, and keeps the typed text
     * as alias when its character formatting differs from what the label renderer would draw.
     */
    static class SimpleAtomRecognizer implements LabelRecognizer {

        public Molecule accept(LabelEditorContext context) {
            int atno;
            int charge = 0;
            // An empty document keeps the edited atom's current atomic number, except that 136
            // becomes 131.
            if (context.getDocumentString().length() == 0) {
                atno = context.getAtom().getAtno();
                if (atno == 136) {
                    atno = 131; // The Alias text was deleted
                }
            } else {
                try {
                    atno = PeriodicSystem.findAtomicNumber(((AbstractTeXDocument) context.getDocument()).getDeFormattedContent());
                } catch (IllegalArgumentException e) {
                    // -1 marks a failed plain lookup and sends the text on to the charge parsing
                    // below.
                    atno = -1;
                }
            }
            if (atno < 0) {
                try {
                    String orig = ((AbstractTeXDocument) context.getDocument()).getDeFormattedContent();
                    // Take "Fe3+": the first digits-plus-sign run is removed, leaving symbol "Fe"
                    // and chargestr "3+". The sign is moved to the front as "+3", which parses to
                    // 3. For "Cl-", first is "-", which is padded to "-1". Text with no sign
                    // leaves chargestr empty, so charAt(-1) throws StringIndexOutOfBoundsException
                    // and the method returns null.
                    String symbol = orig.replaceFirst("([0-9])*[\\+\\-]", "");
                    String chargestr = orig.substring(symbol.length());
                    String first = chargestr.charAt(chargestr.length() - 1) + chargestr.replace("-", "").replace("+", "");
                    if (first.length() == 1) {
                        first += "1";
                    }
                    // A malformed number throws NumberFormatException, which is an
                    // IllegalArgumentException, so that case also ends in null.
                    charge = Integer.valueOf(first.replace("+", ""));
                    atno = PeriodicSystem.findAtomicNumber(symbol);
                } catch (IllegalArgumentException e) {
                    return null;
                } catch (StringIndexOutOfBoundsException e) {
                    return null;
                }
            }
            if (atno > 0) {
                MolAtom molAtom = new MolAtom(atno);
                molAtom.setCharge(charge);
                Molecule retVal = new Molecule(null, molAtom);
                // When the typed label's character attributes differ from the default rendering,
                // the typed text is kept as alias and formatted label.
                if (!matchesRendering(context, retVal)) {
                    molAtom.setAliasstr(((AbstractTeXDocument) context.getDocument()).getDeFormattedContent());
                    molAtom.putProperty(GraphicalPropertyKey.FORMATTED_LABEL.toString(), ((AbstractTeXDocument) context.getDocument()).replaceTokens(new ShortTexTokenExchanger()));
                }
                return retVal;
            }
            return null;
        }

        /**
         * An empty document always counts as matching.
         */
        private boolean matchesRendering(LabelEditorContext context, Molecule molecule) {
            SimpleTeXDocument text = new SimpleTeXDocument(context.getDocument().toString());
            SimpleTeXDocument renderedText = renderAtomSymbol(context, molecule);
            return text.toString().isEmpty() || attributesMatch(renderedText, text);
        }

        /**
         * The candidate is cloned and wrapped in a new MDocument whose font for the edited atom's
         * set sequence is taken from the edited atom's own document, so AtomLabeller draws with
         * the same font settings.
         */
        private SimpleTeXDocument renderAtomSymbol(LabelEditorContext context, Molecule molecule) {
            Molecule clonedMolecule = molecule.clone();
            MFont atomSetFont = MDocumentUtil.getDocumentOfAtom(context.getAtom()).getAtomSetFont(context.getAtom().getSetSeq());
            MDocument newDoc = new MDocument(clonedMolecule);
            newDoc.setAtomSetFont(context.getAtom().getSetSeq(), atomSetFont);
            clonedMolecule.getAtom(0).setSetSeq(context.getAtom().getSetSeq());
            String atomLabel = AtomLabeller.getAtomSymbol(clonedMolecule.getAtom(0), false, new double[3], new CTransform3D());
            return new SimpleTeXDocument(atomLabel);
        }

        /**
         * Attributes are compared character by character only when both texts have equal length;
         * texts of different lengths are reported as matching.
         */
        private boolean attributesMatch(SimpleTeXDocument renderedText, SimpleTeXDocument text) {
            if (renderedText.getLength() == text.getLength()) {
                for (int i=0; i < renderedText.getLength(); i++) {
                    if (!renderedText.getCharacterElement(i).getAttributes().isEqual(text.getCharacterElement(i).getAttributes())) {
                        return false;
                    }
                }
            }
            return true;
        }

    }

    /**
     * Works only while the toolbar's alias check box is selected and the document is non-empty; it
     * builds an alias atom from the de-formatted text and stores the token-replaced text as its
     * formatted label.
     */
    static class AliasRecognizer implements LabelRecognizer {

        public Molecule accept(LabelEditorContext context) {
            if (!context.getToolbar().getAliasCheckBox().isSelected() || context.getDocumentString().length() == 0) {
                return null;
            }
            AliasBuilder builder = new AliasBuilder();
            String deFormattedString = ((AbstractTeXDocument) context.getDocument()).getDeFormattedContent();
            String formattedString = ((AbstractTeXDocument) context.getDocument()).replaceTokens(new ShortTexTokenExchanger());
            Molecule molecule = builder.buildMolecule(deFormattedString, 0);
            molecule.getAtom(0).putProperty(GraphicalPropertyKey.FORMATTED_LABEL.toString(), formattedString);
            // If the edited atom has atomic number 136, the result gets atomic number 6, so
            // recognizeLabel takes the merge branch for it.
            if (context.getAtom().getAtno() == 136) {
                molecule.getAtom(0).setAtno(6);
            }
            return molecule;
        }

    }

    /**
     * Uses the same gating as AliasRecognizer, but checks the pseudo check box and builds with
     * PseudoBuilder; the result keeps whatever atomic number the builder sets.
     */
    static class PseudoRecognizer implements LabelRecognizer {

        public Molecule accept(LabelEditorContext context) {
            if (!context.getToolbar().getPseudoCheckBox().isSelected() || context.getDocumentString().length() == 0) {
                return null;
            }
            PseudoBuilder builder = new PseudoBuilder();
            String deFormattedString = ((AbstractTeXDocument) context.getDocument()).getDeFormattedContent();
            String formattedString = ((AbstractTeXDocument) context.getDocument()).replaceTokens(new ShortTexTokenExchanger());
            Molecule molecule = builder.buildMolecule(deFormattedString, 0);
            molecule.getAtom(0).putProperty(GraphicalPropertyKey.FORMATTED_LABEL.toString(), formattedString);
            return molecule;
        }

    }

    /**
     * Accepts a mass number followed by a one- or two-letter symbol: "13C" gives mass number 13 on
     * the atom found for "C".
     */
    static class IsotopeRecognizer implements LabelRecognizer {

        /**
         * Mass numbers of 512 or more are rejected, and the label falls through to later
         * recognizers.
         */
        private static int MAX_ISOTOPE = 512;

        public Molecule accept(LabelEditorContext context) {
            AbstractTeXDocument document = (AbstractTeXDocument) context.getDocument();
            if (document.getDeFormattedContent().matches("^[0-9]+[a-zA-Z]{1,2}$")) {
                int isotopeNo;
                int atno;

                try {
                    // The pattern guarantees that only digits remain, so parseInt fails only when
                    // the number overflows int.
                    isotopeNo = Integer.parseInt(document.getDeFormattedContent().replaceAll("[a-zA-Z]", ""));
                } catch (NumberFormatException e) {
                    return null;
                }
                try {
                    atno = PeriodicSystem.findAtomicNumber(document.getDeFormattedContent().replaceAll("[0-9]", ""));
                } catch (IllegalArgumentException e) {
                    return null;
                }

                if (atno > 0 && isotopeNo < MAX_ISOTOPE) {
                    MolAtom molAtom = new MolAtom(atno);
                    molAtom.setMassno(isotopeNo);
                    Molecule molecule = new Molecule(null, molAtom);
                    // A formatted label is stored only when the document is not default-escaped
                    // and its raw text is not the plain superscript form such as "^{13}C", so
                    // ordinary isotope labels carry no extra formatting.
                    if (!document.isDefaultEscaped() && !document.toString().matches("^(\\^\\{((\\\\)?[0-9]+)+\\})*(\\\\normal)?[a-zA-Z]{1,2}$")) {
                        molAtom.putProperty(
                                GraphicalPropertyKey.FORMATTED_LABEL.toString(),
                                ((AbstractTeXDocument) context.getDocument()).replaceTokens(
                                        new ShortTexTokenExchanger()));
                    }
                    return molecule;
                }
            }
            return null;
        }

    }

    /**
     * Looks the label up among the panel's abbreviated groups and returns it contracted to a
     * single superatom. It returns null and sets an error message when the group has too few
     * attachment points for the edited atom's bonds.
     */
    static class AbbrevGroupRecognizer implements LabelRecognizer {

        private final String attachmentPointMessage = "The abbreviated group does not have enough attachment points. " +
                "Would you like to keep the label as an alias?";

        public Molecule accept(LabelEditorContext context) {
            // Holds the panel's monitor for the lookup and for the work done on the returned
            // molecule.
            synchronized (context.getPanel()) {
                // Thin spaces (U+2009) are removed before the lookup.
                String nonomre = ((AbstractTeXDocument) context.getDocument()).getDeFormattedContent().replaceAll(
                        "\u2009", "");
                Molecule molecule = context.getPanel().getAbbrevGroup(nonomre);
                if (molecule == null) {
                    // The fallback lookup removes digits-plus-sign runs, so "COO-" is looked up as
                    // "COO".
                    String nonomreNoCharge = nonomre.replaceAll("([0-9])*[\\+\\-]", "");
                    molecule = context.getPanel().getAbbrevGroup(nonomreNoCharge);
                }
                if (molecule != null) {
                    molecule.contractSgroups();
                    if (molecule.getAtomCount() != 1) {
                        // This should never happen.
                        return null;
                    }
                    MolAtom superatom = molecule.getAtom(0);
                    String label = ((AbstractTeXDocument) context.getDocument()).replaceTokens(new ShortTexTokenExchanger());
                    // A formatted label is stored only when the typed, token-replaced text differs
                    // from the group's subscript.
                    if (!label.equals(((SgroupAtom) superatom).getSgroup().getSubscript())) {
                        superatom.putProperty(GraphicalPropertyKey.FORMATTED_LABEL.toString(), label);
                    }
                }
                if (molecule != null) {
                    int connectedBonds = context.getAtom().getBondCount();
                    // An edited atom with three bonds and a group with two attachment points fails
                    // this check; the message stays in the context for DefaultRecognizer's dialog.
                    if (((SuperatomSgroup) molecule.getSgroup(0)).getAttachmentPointCount() < connectedBonds) {
                        context.setContextErrorMessage(attachmentPointMessage);
                        return null;
                    }
                }
                return molecule;
            }
        }
    }

    /**
     * Turns labels starting with r or R into an atom with atomic number 134 whose R-group number
     * is the text after the letter.
     */
    static class RLabelRecognizer implements LabelRecognizer {

        public Molecule accept(LabelEditorContext context) {
            String aliastext = ((AbstractTeXDocument) context.getDocument()).getDeFormattedContent();
            if (aliastext.length() > 0 && aliastext.substring(0, 1).equalsIgnoreCase("r")) {
                try {
                    MolAtom molAtom = createRAtom(aliastext);
                    setRgroupLabel(molAtom, context);
                    return new Molecule(null, molAtom);
                } catch (NumberFormatException e) {
                    return null;
                }
            } else {
                return null;
            }
        }

        private MolAtom createRAtom(String aliastext) {
            int rgroupno = parseRgroupNumber(aliastext);
            MolAtom molAtom = new MolAtom(134);
            molAtom.setRgroup(rgroupno);
            return molAtom;
        }

        /**
         * "R" gives 0 and "R2" gives 2. "R-1" fails the explicit check and "Rx" fails parseInt;
         * both throw NumberFormatException, which accept turns into null.
         */
        private int parseRgroupNumber(String aliastext) {
            String afterR = aliastext.substring(1);
            if ("".equals(afterR)) {
                return 0;
            }
            int rgroupno = Integer.parseInt(afterR);
            if (rgroupno < 0) {
                throw new NumberFormatException("Rgroup number can not be smaller than 0");
            }
            return rgroupno;
        }

        private void setRgroupLabel(MolAtom molAtom, LabelEditorContext context) {
            // The formatted label is dropped when the document is unformatted or its raw text is
            // an R, a backslash and one digit; only other formatted text is kept as the label.
            if (!((AbstractTeXDocument) context.getDocument()).isFormatted() || isRgroupNumbered(context.getDocument().toString())) {
                molAtom.removeProperty(GraphicalPropertyKey.FORMATTED_LABEL.toString());
            } else {
                String displayAlias = ((AbstractTeXDocument) context.getDocument()).replaceTokens(new ShortTexTokenExchanger());
                molAtom.putProperty(GraphicalPropertyKey.FORMATTED_LABEL.toString(), displayAlias);
            }
        }

        private boolean isRgroupNumbered(String docText) {
            if (docText.matches("[rR]\\\\\\d")) {
                return true;
            }
            return false;
        }

    }
    
    /**
     * Last resort: asks the user in a dialog whether to keep the unrecognized text. On agreement
     * it builds an alias atom, or a pseudo atom when the edited atom has atomic number 128 or 129,
     * the numbers ListRecognizer assigns.
     */
    static class DefaultRecognizer implements LabelRecognizer {

        private final static String NO_THANKS_OPTION = "No, thanks";
        private final static String ALIAS_OPTION = "Alias";
        private final static String ERROR_TITLE = "Are you sure?";
        private final static String THE_LABEL_CANNOT_BE_RECOGNIZED_ERROR_MESSAGE = "The label cannot be recognized." +
                " Would you like to keep it as an alias?";
        private final static List<Integer> switchToPseudo = new LinkedList<Integer>();
        /**
         * askUser and defaultAsnswer are static, so setAskUser and setDefaultAnswer affect every
         * instance; with askUser false no dialog appears and defaultAsnswer is used directly.
         */
        private static boolean askUser = true;
        private static int defaultAsnswer = 0;

        static {
            switchToPseudo.add(128);
            switchToPseudo.add(129);
        }

        public Molecule accept(LabelEditorContext context) {
            int answer = askUserForAnswer(context);
            // 0 is the index of the Alias option; showOptionDialog returns -1 when the dialog is
            // closed, which is treated like "No, thanks".
            if (answer == 0) { // Alias/Pseudo
                String nonFormatted = ((AbstractTeXDocument) context.getDocument()).getDeFormattedContent();
                String formatted = ((AbstractTeXDocument) context.getDocument()).replaceTokens(new ShortTexTokenExchanger());
                Molecule molecule;
                if (!switchToPseudo.contains(context.getAtom().getAtno())) {
                    AliasBuilder builder = new AliasBuilder();
                    molecule = builder.buildMolecule(nonFormatted, 0);
                } else {
                    PseudoBuilder builder = new PseudoBuilder();
                    molecule = builder.buildMolecule(nonFormatted, 0);
                }
                molecule.getAtom(0).putProperty(GraphicalPropertyKey.FORMATTED_LABEL.toString(), formatted);
                return molecule;
            }
            // Clearing the message means a stale one from AbbrevGroupRecognizer is not reused by a
            // later prompt.
            context.resetContextErrorMessage();
            return null;
        }

        private int askUserForAnswer(LabelEditorContext context) {
            int answer = defaultAsnswer;
            if (askUser) {
                String question = context.getContextErrorMessage();
                // An empty context message means no recognizer left one, so the generic question
                // is asked.
                if ("".equals(question)) {
                    question = THE_LABEL_CANNOT_BE_RECOGNIZED_ERROR_MESSAGE;
                }
                answer = JOptionPane.showOptionDialog(context.getPanel(),
                        question,
                        ERROR_TITLE,
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        null,
                        new Object[] {ALIAS_OPTION, NO_THANKS_OPTION},
                        ALIAS_OPTION);
            }
            return answer;
        }

        static void setAskUser(boolean askUser) {
            DefaultRecognizer.askUser = askUser;
        }

        static void setDefaultAnswer(int defaultAnswer) {
            defaultAsnswer = defaultAnswer;
        }

    }

}
