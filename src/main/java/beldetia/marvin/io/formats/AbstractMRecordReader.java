/*
 * Base for readers that split a text stream into records: it owns the underlying MolInputStream,
 * tracks the current record index and, for each record, the stream line count seen at each
 * appended line. A subclass reads through readLine, skipLine and putBackLine, adds text to the
 * record buffer with appendLine or appendLines, and calls endRecord once per record to collect the
 * line offsets and advance the index. detectRecordPositions scans the whole stream through
 * skipRecord to build start/end position pairs.
 */
package beldetia.marvin.io.formats;

import beldetia.common.util.IntVector;
import beldetia.common.util.LongVector;
import beldetia.common.util.MProgressMonitor;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MRecordReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * parses an input stream and extracts records
 */
public abstract class AbstractMRecordReader
    implements MRecordReader 
{
	private int recordIndex;
	private String optionString;
    private MolInputStream molStream;
    /**
     * Holds one stream line count for each line appended to the current record; endRecord clears
     * it.
     */
    private IntVector lineCounts;
	
	/**
	 * creates a new MRecordReader
	 * 
	 * @param in an input stream which data to read
	 * @param format format of records inside the stream
	 */
	public AbstractMRecordReader(InputStream in, String format)
	throws IOException
	{
        this(in, format, null);
	}
	
	/**
	 * Creates a new reader instance.
	 * @param in the input stream to read from
	 * @param format a (Marvin) format string for the records in the stream
	 * @param baseURL a base URL for resolving relative references in records
	 */
    protected AbstractMRecordReader(InputStream in, String format, String baseURL)
    throws IOException
    {
    	// parts[0] is the format given to a newly wrapped stream and parts[1] is the option
    	// string; a stream that is already a MolInputStream is reused as it stands, and parts[0]
    	// is not applied to it.
    	String[] parts = MFileFormatUtil.splitFormatAndOptions(format);
    	
    	MolInputStream mis;
      
        if(in instanceof MolInputStream)
            mis = (MolInputStream)in;
        else
            mis = new MolInputStream(in, parts[0], (String)null, baseURL);
        
        optionString = parts[1];
        this.recordIndex = 0;
        this.molStream = mis;
        this.lineCounts = new IntVector();
    }
    
    public void setProgressMonitor(MProgressMonitor prog) {
    
    }
	
    /**
     * 
     * normally returns the same format that was given
     * in the constructor.
     * 
     * @return an internal format string
     */

    public String getRecognizedFormat() {
        return molStream.getFormat();
    }
    
    public String getHeaderAsString() {
        return "";
    }

    public String getFooterAsString() {
        return "";
    }
    
    public String getOptions() {
        return optionString;
    }
    
	/**
	 * readLine and skipLine return null or false once molStream is null, which only happens after
	 * close fails.
	 */
	protected String readLine() 
	throws IOException 
	{
		MolInputStream mis = molStream;
		if (mis != null) {
			return mis.readLine();
		} else {
			return null;
		}
	}
	
	protected boolean skipLine()
	throws IOException
	{
		MolInputStream mis = molStream;
		if (mis != null) {
			return mis.skipLine();
		} else {
			return false;
		}
	}
	
	protected void putBackLine()
	throws IOException
	{
		MolInputStream mis = molStream;
		if (mis != null) {
			mis.putBackLine();
		} else {
			throw new IOException("cannot put line back into closed input stream");
		}
	}
	
	/**
	 * Returns 0 followed by the stored counts; for example, three lines appended at counts 5, 6
	 * and 7 give {0, 5, 6, 7}. Even with forgetLineCounts the counts are cleared and the record
	 * index advances, so this must be called once per record.
	 */
	protected int[] endRecord(boolean forgetLineCounts) {
		int[] result;
		if(forgetLineCounts)
			result = null;
		else {
			int sz = lineCounts.size();
			result = new int[sz+1];
			result[0] = 0; // line offset of header
			for(int i = 0; i < sz; i++) {
				result[i+1] = lineCounts.get(i);
			}
		}
		lineCounts.clear();
		recordIndex++;
		return result;
	}
	
    public void close() {
        MolInputStream mis = molStream;
        if(mis != null) {
        	try {
	            mis.close();
        	} catch (IOException e) {
        		/* cannot read from that input any more */
        		molStream = null;
        	}
        }
    }

    public MRecordReader getEncapsulatedReader() {
      return null;
    }
  
    public MolInputStream getMolInputStream() {
      return this.molStream;
    }
  
    public long getFilePointer() {
      return this.getMolInputStream().getFilePointer();
    }
    
    public int getLineCount() {
      return this.getMolInputStream().getLineCount();
    }
    
    public boolean isSeekable() {
      // A subclass whose getMolInputStream returns a different stream makes this reader report
      // itself as not seekable.
      if (molStream == this.getMolInputStream()) {
        return molStream.isSeekable();
      } else {
        return false;
      }
    }

    public void seek(long pos, int lineCount, int recordIdx)
    throws IOException {
      molStream.seek(pos, lineCount);
      // Resets the index so that getPosition and endRecord keep counting from the record at the
      // new position.
      this.recordIndex = recordIdx;
    }
  
    protected MRecordReader.Position getPosition() {
			// Record numbers reported here are one-based.
			return new MRecordReader.Position(recordIndex+1, molStream.getLineCount());
    }

		/**
		 * appends lines synchronous with the actually read lines
		 */
    protected void appendLines(StringBuffer recordData, String lines) 
		{
			int offset = 0;
			MolInputStream mis = molStream;
			int lc = (mis != null) ? mis.getLineCount() : 0;
			if(recordData != null) {
				int nl;
				// Each newline in lines records the same count, the stream's line count at call
				// time. For "a\nb", two counts are recorded, and because the text lacks a final
				// newline, the stream's last end-of-line sequence is appended.
				while((nl = lines.indexOf('\n', offset)) >= offset) {
					lineCounts.add(lc);
					offset = nl + 1;
				}
				recordData.append(lines);
				if(!lines.endsWith("\n")) {
					lineCounts.add(lc);
					recordData.append(mis.getLastEOL());
				}
			}
		}
		
		protected void appendLine(StringBuffer recordData, String line) 
		{
			// A null buffer stores nothing, so no count is recorded for the line.
			if(recordData != null) {
				MolInputStream mis = molStream;
				int lc = (mis != null) ? mis.getLineCount() : 0;
				lineCounts.add(lc);
				recordData.append(line);
				if(mis != null) {
					recordData.append(mis.getLastEOL());
				}
			}
		}

		/**
		 * This implementation returns always <code>false</code>.
		 */
		public boolean isPropertyRecord()
		{
			return false;
		}
    
    public LongVector detectRecordPositions(IntVector lineOffsets)
    throws MolFormatException
    {
	    LongVector positions = new LongVector();
	    MRecord rec;
	    try {
		    for(;;) {
			    rec = skipRecord();
			    if(rec == null) {
				    break;
			    }
				// Positions hold a start/end pair for each record, so two records give four
				// entries; lineOffsets, when given, gets one start line count per record.
				positions.add(rec.getStartPosition());
				positions.add(rec.getEndPosition());
				if(lineOffsets != null) {
					lineOffsets.add(rec.getStartLineCount());
				}
		    }
		    return positions;
	    } catch(MRecordParseException e) {
		    throw new MolFormatException(e);
	    } catch(IOException e) {
		    throw new MolFormatException(e);
	    }
    }

}
