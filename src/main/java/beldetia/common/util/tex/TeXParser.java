package beldetia.common.util.tex;

import java.util.Stack;

import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public abstract class TeXParser {

	/** Scanner for document chunking*/ 
	protected TeXLexer lexer;
	/** Whether numbers and charges are formatted automatically */
	protected boolean autoformat = true;

	/** Current character style to be applied*/
	private MutableAttributeSet charAttributes = new SimpleAttributeSet();
	/** Current block style to be applied*/
	private MutableAttributeSet blockAttributes = new SimpleAttributeSet();
	/** Style stack for reproducing block style after neste expressions start*/
	private Stack<StringToken> styleStack = new Stack<StringToken>();

	private StringToken currentToken;
	
	private boolean escaped = false;
	private boolean subscriptPending = false;
	private boolean superscriptPending = false;

	/**Reads the next document chunk and updates the attributes*/
	public void readBlock(){
		currentToken = null;	
		// With auto formatting off, numbers and charges are never raised or lowered.
		if(!autoformat){
			escaped = true;
		}
		if(lexer.hasNext()){
			
			// Automatic sub- or superscript from a number or charge lasts for one chunk only.
			if(subscriptPending) { //pending effect goes off automatically at the next token
				StyleConstants.setSubscript(charAttributes, false);
				subscriptPending = false;
			}
			
			if(superscriptPending) { //pending effect goes off automatically at the next token
				StyleConstants.setSuperscript(charAttributes, false);
				superscriptPending = false;
			}			
			
			StringToken token = lexer.nextToken();
			if(token.getType().isModifier()){
				// NORMAL drops every style and every open scope at once.
				if(token.getType() == TokenType.NORMAL) {
					blockAttributes = new SimpleAttributeSet();
					charAttributes = new SimpleAttributeSet();
					styleStack.clear();
					escaped = false;
				} else {
					toggleStyle(token, true);
					styleStack.push(token);
				}				
			}else if(token.getType() == TokenType.BLOCK_OPEN){
				styleStack.push(token);				
			}else if(token.getType() == TokenType.LITERAL){
				currentToken = token;
			} else if(token.getType() == TokenType.CHARGE){
				currentToken = new StringToken(token.getMatch(), TokenType.LITERAL);
				if(!escaped){
					StyleConstants.setSuperscript(charAttributes, true);
					superscriptPending = true;
				}
			}else if(token.getType() == TokenType.NUMERIC){
				currentToken = new StringToken(token.getMatch(), TokenType.LITERAL);
				if(!escaped){
					StyleConstants.setSubscript(charAttributes, true);
					subscriptPending  = true;
				}
			}else if(token.getType() == TokenType.BLOCK_CLOSE){
				// Undoes modifiers down to the matching open brace. With stack [BOLD, OPEN,
				// ITALIC, OPEN], one close turns ITALIC off and leaves [BOLD, OPEN]. The second
				// OPEN is pushed back because it belongs to the outer scope.
				StringToken scopeToken;
				boolean scopeClosed = false;
				//if not more in scope then stop block style propagation
				int openedBlocks = 0;
				while(!styleStack.isEmpty() && !scopeClosed){
					scopeToken = styleStack.pop();
					if(scopeToken.getType().isModifier()){
						toggleStyle(scopeToken, false);
					}else if(scopeToken.getType() == TokenType.BLOCK_OPEN){						
						//check if the scope gets closed
						if(openedBlocks!=0){
							//close the scope of one
							scopeClosed = true;
							//push back the last opendened
							styleStack.push(scopeToken);							
						}
						openedBlocks++;
					}
				}				
			}
			//don't let blocks only pass
			if(currentToken!=null && currentToken.getType()==TokenType.LITERAL) {
				//already found fin
			} else { 
				//go for the next block
				readBlock();	
			}
		}
	}

	/**
	 * Returns the current chunk.
	 * @return The character or null of no more document chunks.
	 * */
	public String getCurrentBlock() {
		if(currentToken==null){
			return null;
		}
		return currentToken.getValue();
	}

	
	public AttributeSet getCurrentAttributes() {
		// A fresh copy is returned so later style toggles do not alter attributes already handed
		// to inserted text. Block attributes are added last and win on shared keys.
		MutableAttributeSet mas = new SimpleAttributeSet();
		mas.addAttributes(charAttributes);
		mas.addAttributes(blockAttributes);
		return mas;
	}
	
	
	
	/**
	 * Toggles the style of of the specified token
	 * @param token
	 * @param on whether to apply or remove the style of the token
	 */
	protected void toggleStyle(StringToken token, boolean on) {
		if(token.getType()==TokenType.ITALIC){
			StyleConstants.setItalic(charAttributes, on);
		}else if(token.getType()==TokenType.BOLD){
			StyleConstants.setBold(charAttributes, on);
		}else if(token.getType()==TokenType.UNDERLINE){
			StyleConstants.setUnderline(charAttributes, on);
		}else if(token.getType()==TokenType.SUB){
			// Explicit sub- or superscript suppresses automatic formatting of numbers inside it
			// until the style is toggled off.
			escaped = on;
			StyleConstants.setSubscript(charAttributes, on);
		}else if(token.getType()==TokenType.SUP){
			escaped = on;
			StyleConstants.setSuperscript(charAttributes, on);
		}else if(token.getType()==TokenType.SMALL){
			if(on)
				StyleConstants.setFontSize(blockAttributes, 8);
			else
				blockAttributes = new SimpleAttributeSet();				
		}else if(token.getType()==TokenType.ESCAPE){
			escaped = on;			
		}
	}
	
}
