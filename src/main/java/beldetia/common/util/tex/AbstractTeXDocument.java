package beldetia.common.util.tex;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.StyleConstants;

/**
 * 
 * TeXDocument abstracts a styled text document enriched with TeX like input 
 * capabilities. Input of subscript, superscript transition is done in LaTeX 
 * commands. Regular expressions are used to programatically read and parse LaTeX 
 * commands. Incomplete or faulty expressions are treated as regular text. In general, TeX is 
 * used to produce typographically well formated documents. However, since there 
 * is no renderer available, formatting is already done at input level. However,
 * to recuperate the original input as it is understood by TeX, one is possibly 
 * introduce {}-s (e.g., to control the scope of control sequences 
 * (which affectw the input in TeX)). {} is ignoerd in TeXDocument.  
 * 
 * <p>
 * A parsed version of a document is the tokenized list of TeX commands, while 
 * the de-formated (transistion commands replaced) represents the fully unfolded 
 * version (also formating control commands eliminated). Input of completely 
 * unfolded {@link String}s and resetting from it are possible too. The original 
 * input represents the raw input entered by the user, which can contain {}-s.
 * */
public abstract class AbstractTeXDocument extends DefaultStyledDocument implements TeXDocument, DocumentListener {	
	
	//avoid reprocessing for the tex documents with the same source
	private static final ParsedCache CACHE = new ParsedCache();
	
	private static final long serialVersionUID = -6888164536222541597L;

	/** Token replacer*/
	protected AbstractTokenExchanger tokenExchanger = new EmptyTokenExchanger();
	
	/** the String used to generate this document*/
	protected final String originalSource;
	/** the source we get*/
	protected String source;
	/** stores the Parser that generates this Document*/
	protected final TeXParser parser;	
	
	protected boolean autoFormatting = true;
	
	/**An regular expression representing the number in plain tex */
	private static final Pattern dotSeperatedNumberPattern = Pattern.compile("(^[0-9]+(\\.|,)?[0-9]*$)");
	/** An regular expression representing a charge in plain tex.*/
	private static final Pattern chargePattern = Pattern.compile("(^[0-9]+(\\+|-)$)");
	/** An regular expression representing an R group in plain tex*/
	private static final Pattern rGroupPattern = Pattern.compile("^(R)([0-9]+$)");

	/**
	 * Listener is added only after the initial content is inserted, so those inserts do not fire
	 * rebuildSource and the cache entry is stored under the source as given.
	 */
	protected AbstractTeXDocument(String source) {
		this.originalSource = source;
		this.source = originalSource;
		this.parser = getParser();
		synchronized (CACHE) {
			if (CACHE.contains(this.source)) {
				restoreFromCache();
			} else {
				parseAndCache(parser);
			}
		}
		addDocumentListener(this);		
	}

	/** @return the appropriate parser of this type.*/
	protected abstract TeXParser getParser();
	
	/**
	 * Escapes the source when it is entirely a number, a charge or an R group
	 * number. Also eliminates special white space for accurate token scanning
	 * (thin space, unicode value 2009).
	 * */
	protected static String preProcess(String s){
		// Patterns are anchored, so only a whole-string number, charge or R group is wrapped, e.g.
		// "12" becomes "\{12}", "3+" becomes "\{3+}" and "R1" becomes "R\{1}".
		s = dotSeperatedNumberPattern.matcher(s).replaceAll("\\\\{$1}");
		s = chargePattern.matcher(s).replaceAll("\\\\{$1}");		
		s = rGroupPattern.matcher(s).replaceAll("$1\\\\{$2}");		
		s = s.replace("\u2009", "");
		return s;
	}
	
	private void parseAndCache(TeXParser parser) {
		synchronized (CACHE) {
			try {
				// Existing content is cleared first because this also runs when the formatting
				// mode is switched on an already filled document.
				remove(0, getLength());
			} catch (BadLocationException e) {
				// ignored
			}
			ParsedCacheEntry toCache = new ParsedCacheEntry();
			// The first readBlock primes the parser; a null current block means the input is
			// exhausted.
			parser.readBlock();
			while (parser.getCurrentBlock() != null) {
				try {
					// Chunks and attributes are recorded in insertion order; restoreFromCache
					// relies on the two lists staying index-aligned.
					toCache.put(parser.getCurrentBlock(), parser.getCurrentAttributes());
					insertString(getLength(), parser.getCurrentBlock(), parser.getCurrentAttributes());
				} catch (BadLocationException e) {
					// ignored
				}
				parser.readBlock();
			}
			if (autoFormatting) {
				CACHE.put(originalSource, toCache);
			}
		}
	}

	private void restoreFromCache() {
		synchronized (CACHE) {
			// get also marks the entry as most recently used.
			ParsedCacheEntry toRestore = CACHE.get(source);
			for (int i = 0; i < toRestore.getChunks().size(); i++) {
				try {
					insertString(getLength(), toRestore.getChunks().get(i), toRestore.getAttributes().get(i));
				} catch (BadLocationException e) {
					// ignored
				}
			}
		}
	}

	/** Exchanges the special tokens with appropriate text for the medium */
	public abstract String replaceTokens(TokenExchanger tokenExchanger);
	
	
	protected static String replaceTokens(TokenExchanger tokenExchanger, TeXLexer lexer){
		StringBuilder sb = new StringBuilder();
		synchronized (CACHE) {
			while(lexer.hasNext()) {
				StringToken nextToken = lexer.nextToken();
				sb.append(tokenExchanger.exchangeToken(nextToken));
			}
		}
		return sb.toString();
	}
	
	@Override
	public String toString(){
		return source;
	}
	
	@Override
	public boolean isFormatted(){
		// True whenever stripping the formatting tokens changes the text.
		return !getDeFormattedContent().equals(source);
	}
	
	@Override
	public boolean isDefaultEscaped(){
		// Compares against the source with every backslash removed, so escape characters do not
		// count as formatting.
		return getDeFormattedContent().equals(source.replace("\\",""));
	}

	@Override
	public String getDeFormattedContent() {
		return replaceTokens(new EmptyTokenExchanger());
	}

	/**
	 * Equality is decided by length, by the text and by the attribute set at each character offset.
	 */
	public boolean equals(Object o){
		if(o instanceof AbstractTeXDocument){
			AbstractTeXDocument tex = (AbstractTeXDocument)o;
			if(getLength()!=tex.getLength())return false;
			try {
				if(!getText(0, getLength()).equals(tex.getText(0, tex.getLength())))return false;
			} catch (BadLocationException e) {
				return false;
			}
			for (int i = 0; i < getLength(); i++) {
				if(!getCharacterElement(i).getAttributes().isEqual(tex.getCharacterElement(i).getAttributes())){
					return false;
				}
			}
			return true;
		}
		return false;
	}

	public int hashCode(){
		try {
			return getText(0, getLength()).hashCode();
		} catch (BadLocationException e) {
			return getLength();
		}
	}

	/*called by the super class upon change*/	
	public void insertUpdate(DocumentEvent e) {
		rebuildSource();		
	}


	public void removeUpdate(DocumentEvent e) {
		rebuildSource();		
	}

	public void changedUpdate(DocumentEvent e) {
		rebuildSource();		
	}

	/**
	 * Rebuilds the TeX source from the styled content elements. A styled block becomes style
	 * tokens plus block-open, text, block-close. When a plain block follows a styled one, a
	 * normal-text token is emitted first. Bold "H" followed by plain "2" yields bold, open, "H",
	 * close, normal, "\2".
	 */
	private void rebuildSource() {
		StringBuffer newSource = new StringBuffer();
		ElementIterator eit = new ElementIterator(this);
		Element contentEl = eit.first();
		boolean inLast=false;
		while (contentEl != null){						
			if(contentEl.getName().equals(AbstractDocument.ContentElementName)){
				String contentBlock = null;
				try {
					contentBlock = getText(contentEl.getStartOffset(), contentEl.getEndOffset()-contentEl.getStartOffset());
				} catch (BadLocationException e) {
					e.printStackTrace();
					// On an offset error the rebuilt text is discarded and the source falls back
					// to the original input.
					source = originalSource;
					return;
				}
				// Whitespace-only blocks are skipped and do not reset inLast, so the style state
				// carries across them.
				if(contentBlock.trim().isEmpty()) {
					contentEl = eit.next();
					continue;
				}
				boolean effectsOn = inLast;
				inLast = false;
				AttributeSet attrs = contentEl.getAttributes();
				//style change
				if(StyleConstants.isBold(attrs)){
					newSource.append(tokenExchanger.getBoldTextToken());
					inLast = true;
				}
				if(StyleConstants.isItalic(attrs)){
					newSource.append(tokenExchanger.getItalicTextToken());
					inLast = true;
				}
				if(StyleConstants.isUnderline(attrs)){
					newSource.append(tokenExchanger.getUnderlineTextToken());
					inLast = true;
				}
				if(StyleConstants.isSubscript(attrs)){
					newSource.append(tokenExchanger.getSubTextToken());
					inLast = true;
				}
				if(StyleConstants.isSuperscript(attrs)){
					newSource.append(tokenExchanger.getSuperTextToken());
					inLast = true;
				}
				
				if(!inLast && effectsOn){
					newSource.append(tokenExchanger.getNormalTextToken());
				}
				
				//escape all numeric and charges
				if(!inLast || !autoFormatting){
					// Each digit, "+" and "-" is escaped individually so a re-parse does not
					// auto-format it as a sub- or superscript. With auto formatting off, styled
					// blocks are escaped too.
					contentBlock = contentBlock.replaceAll("([0-9]|\\+|-)", "\\\\$1");
				}
				
				if(inLast){
					newSource.append(tokenExchanger.getBlockOpenToken());
				}
				newSource.append(contentBlock.trim());
				if(inLast){
					newSource.append(tokenExchanger.getBlockCloseToken());
				}							
			}
			contentEl = eit.next();
		}
		source =  newSource.toString().trim();			
	}
		
	/**
	 * Keeps parsed chunks in least recently used order. Eviction happens only when more than
	 * MAX_SIZE entries are held, so up to MAX_SIZE + 1 can remain.
	 */
	static private class ParsedCache {
		private final static int MAX_SIZE = 100;
		
		private LinkedList<String> order = new LinkedList<String>();
		private Map<String, ParsedCacheEntry> entries = new HashMap<String, ParsedCacheEntry>();
		
		public synchronized void put(String source, ParsedCacheEntry toCache) {
			if (entries.size() > MAX_SIZE) {
				entries.remove(order.peek());
				order.removeFirst();
			}
			order.add(source);
			entries.put(source, toCache);
		}
	
		public synchronized void remove(String source) {
			order.remove(source);
			entries.remove(source);
		}
					
		public synchronized ParsedCacheEntry get(String source) {
			order.remove(source);
			order.add(source);
			return entries.get(source);
		}
		
		public synchronized boolean contains(String source) {
			// A key counts as present only if both the map and the order list hold it.
			return entries.containsKey(source) && order.contains(source);
		}

	}
	
	/**
	 * Two parallel lists; index i of each describes the same inserted chunk.
	 */
	static private class ParsedCacheEntry {
		
		private List<String> chunks = new LinkedList<String>();
		private List<AttributeSet> attributes = new LinkedList<AttributeSet>();
		
		public void put(String chunk, AttributeSet att) {
			chunks.add(chunk);
			attributes.add(att);
		}
		
		public List<String> getChunks() {
			return chunks;
		}
		
		public List<AttributeSet> getAttributes() {
			return attributes;
		}
	}

	@Override
	public void disableAutoFormatting() {
		// The cached entry is dropped because it is keyed only by the source text and would replay
		// chunks parsed under the other formatting mode.
		autoFormatting  = false;
		source = originalSource;
		CACHE.remove(originalSource);
		parseAndCache(getParser());
	}
	
	@Override
	public void enableAutoFormatting() {
		autoFormatting  = true;
		source = originalSource;
		CACHE.remove(originalSource);
		parseAndCache(getParser());
	}
	
	/**
	 * Very crude method of escaping character commands and numbers.
	 * @param src a linear expression containing maybe linear expressions
	 * @return a word containing with escaped characters.
	 */
	public static String escape(String src) {		
		// Each run of digits gets a single backslash, e.g. "C12H5+" becomes "C\12H\5\+".
		// rebuildSource instead escapes every digit on its own.
		return src.replaceAll("([0-9]+|\\-|\\+)", "\\\\$1");
	}

}
