/*
 * Consumes the parsed string one token at a time. nextFit tries each known token pattern at the
 * very start of the remaining text. nextToken then either strips that token or gathers characters
 * into a literal until some pattern fits.
 */
package beldetia.common.util.tex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class TeXLexer {

	protected String input;	
	protected String parsed;
	protected TeXTokens tokens;

	public boolean hasNext(){
		return (parsed.length()!=0);
	}

	public StringToken nextToken() {
		StringToken token = nextFit();
		if(token!=null){
			// The value is a regular expression; its first match starts at index 0, so that match
			// is what gets removed.
			parsed = parsed.replaceFirst(token.getValue(),"");
			return token;
		}else {
			String literal = "";
			while(token==null && hasNext()){
				literal+=parsed.substring(0, 1);
				parsed = parsed.substring(1);
				token = nextFit();
			}
			return new StringToken(literal, TokenType.LITERAL);
		}
	}

	protected StringToken nextFit() {		
		if(tokens.fastFitCheck(parsed)){
			for(StringToken token: tokens){
				Pattern p  = token.getPattern();
				if(p==null){
					continue;
				}
				Matcher m = p.matcher(parsed);
				if(m.find() && m.start()==0){
					token.setMatch(m.group(0));
					return token;
				}
			}
		}
		return null;
	}

}
