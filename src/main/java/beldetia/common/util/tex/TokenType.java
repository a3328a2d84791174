package beldetia.common.util.tex;

/**
 * The modifier flag selects the branch in exchangeToken and whether the parser pushes the token as
 * a style to undo at block close.
 */
public enum TokenType {
	
	//block open
	BLOCK_OPEN(false),
	//block close
	BLOCK_CLOSE(false),
	//general literal markup
	LITERAL(false),
	//charge
	CHARGE(false),
	//number
	NUMERIC(false),
	
	ESCAPE(true),
	//bold type 
	BOLD(true),
	//underline
	UNDERLINE(true),
	//italic style
	ITALIC(true),
	//small font size
	SMALL(true),
	//subscript transition
	SUB(true),
	//superscript transition
	SUP(true),	
	//return to normal style, everything off
	NORMAL(true);

	private boolean modifier;

	TokenType(boolean modifier) {
		this.modifier = modifier;
	}

	public boolean isModifier() {
		return modifier;
	}
}
