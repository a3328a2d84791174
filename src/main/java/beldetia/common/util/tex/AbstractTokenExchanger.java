/*
 * Turns each lexed StringToken into output text for one medium. Subclasses supply the string for
 * every style switch and block delimiter, and exchangeToken picks one by the token's type. Literal
 * tokens pass their value through, while charge and numeric tokens yield the text their pattern
 * matched.
 */
package beldetia.common.util.tex;

public abstract class AbstractTokenExchanger implements TokenExchanger {


	public abstract String getSubTextToken();
	
	public abstract String getSuperTextToken();
	
	public abstract String getBoldTextToken();
	
	public abstract String getSmallTextToken();
	
	public abstract String getItalicTextToken();
	
	public abstract String getUnderlineTextToken();
	
	public abstract String getNormalTextToken();
	
	public abstract String getBlockOpenToken();
	
	public abstract String getBlockCloseToken();
	
	public String getEscapeToken() {
		return "\\";
	}

	@Override
	public final String exchangeToken(StringToken token){
		// Modifier types map to style-switch strings; the others are text or block delimiters.
		if(token.getType().isModifier()){
			if(token.getType()==TokenType.SUB){
				return getSubTextToken();
			}
			if(token.getType()==TokenType.SUP){
				return getSuperTextToken();
			}
			if(token.getType()==TokenType.SMALL){
				return getSmallTextToken();
			}
			if(token.getType()==TokenType.BOLD){
				return getBoldTextToken();
			}
			if(token.getType()==TokenType.ITALIC){
				return getItalicTextToken();
			}
			if(token.getType()==TokenType.UNDERLINE){
				return getUnderlineTextToken();
			}
			if(token.getType()==TokenType.NORMAL){
				return getNormalTextToken();
			}			
			if(token.getType() == TokenType.ESCAPE){
				return getEscapeToken();
			}
		}else {
			if(token.getType()==TokenType.LITERAL){
				return token.getValue();
			}
			// For charges and numbers the value is the regular expression, so the matched text
			// stored by the lexer is returned instead.
			if(token.getType()==TokenType.CHARGE){
				return token.getMatch();
			}
			if(token.getType()==TokenType.NUMERIC){
				return token.getMatch();
			}
			if(token.getType()==TokenType.BLOCK_OPEN){
				return getBlockOpenToken();
			}
			if(token.getType()==TokenType.BLOCK_CLOSE){
				return getBlockCloseToken();
			}					
		}
		// Every current TokenType has a branch above, so this is reached only by a type without
		// one.
		throw new RuntimeException("Unknow token is used!: "+token);
	}

}
