package beldetia.marvin.swing;

import beldetia.common.util.MProgressMonitor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * This class is for displaying and updating progress (As its name suggests,
 * this class is similar to <code>javax.swing.ProgressMonitor</code>). Methods
 * of this class can be invoked from any threads, but the interaface to the
 * user can be accesed only by the Swing event dispatch thread.
 */
public class MDialogProgressMonitor implements MProgressMonitor{
	private Component parentComponent = null;
    private boolean canceled = false;
    private int levelCount = 1;
    private Child child = null;

    private JDialog dialog;
    private JOptionPane optionPane;
	
    /**
     * True, if the dialog is shown.
     */
    private boolean shown;
	
    /**
     * JProgressBar instance of each level.
     */
    private JProgressBar[] progressBars;

    /**
     * Labels for each level, showing the current value.
     */
    private JLabel[] labels;

    /**
     * Messages displayed at each level.
     * <code>'%k'</code> is going to be replaced with the current progress value,
     * <code>'%M'</code> is going to be replaced with the maximum value.
     */
    private String[] messages;

    /**
     * The top level message.
     */
    private Object message;
    
    /**
     * Options of the dialog: the Cancel button.
     */
    private Object[] options = null;
    
    // time variables below are used to decide if a dialog should be popped up
    /**
     * Time, when the current level started.
     * PROBLEM: this is a time for the top level, but the time for the
     * inner levels can be later.
     */
    private long startTime;
    
    /**
     * Time in milliseconds by which the code decides to pop up the dialog.
     */
    private int millisToDecideToPopup = 500;
	
    /**
     * Time to pop up.
     */		
    private int millisToPopup = 2000; //2 seconds as default
    
    /**
     * Minimum values for each level.
     */	
    private int[] minimums;

    /**
     * Maximum values for each level.
     */		
    private int[] maximums;

    /**
     * Values for each level.
     */		
    private int[] values;
    
    /**
     * The last displayed values for each level.
     */	
    private int[] lastValues;

    /**
     * Increments for each level.
     */		
    private int[] increments;
	
    private boolean modal = false; //the dialog is non-modal by default
		
    /*
     * define a class that implements the interface 
     * MProgressMonitor
     */
    public class Child implements MProgressMonitor{
    	private int level;
    	private Child child;
    	
    	private Child(int level){
    		this.level = level;
    		if(levelCount-1 > level){
    			child = new Child(level+1);
    		}
    	}
    	
		public MProgressMonitor getChild() {			
			return child;
		}

		public int getLevel() {
			return level;
		}

		/**
		 * A new view of the same level, sharing the outer monitor's state and dialog.
		 */
		public MProgressMonitor newInstance() {
			return new Child(level);
		}

		public void initProgressMonitor(String pm, int min, int max) {
			initLevel(pm, min, max, level);						
		}

		public boolean setProgressValue(int value) {
			return setLevelProgress(value, level);			
		}

		/**
		 * The arrays exist only after some level has been initialized. Before that this throws
		 * NullPointerException.
		 */
		public int getMaximum() {
			return maximums[level];
		}

		public void setMaximum(int maxvalue) {
			setLevelMaximum(maxvalue, level);			
		}

		public boolean isCanceled() {	
			return MDialogProgressMonitor.this.isCanceled();
		}

		public boolean isDialogVisible() {			
			return MDialogProgressMonitor.this.isDialogVisible();
		}    	
    }
    
    /**
     * Constructs a new instance with the specifed parent component
     * and message, using a single level.
     *
     * @param parentComponent of the dialog box
     * @param message is the description displayed on the current level
     */
    public MDialogProgressMonitor(Component parentComponent, Object message){
    	this(parentComponent, message, 1);
    }
    
	public MDialogProgressMonitor(Component parentComponent, Object message, int levelCount){
		this.parentComponent = parentComponent;	
		this.message = message;
		this.options = new Object[1];
		this.options[0] = "Cancel";
		this.levelCount = levelCount;
        // Level 0 is this object itself, so the child chain starts at level 1.
        this.child = levelCount>1 ? new Child(1) : null;
	}
    
    public void setModal(boolean modal) {
		this.modal = modal;
	}

	/**
	 * Copies only the parent, message, level count and popup timings. The modal flag and all
	 * progress state start fresh.
	 */
	public MProgressMonitor newInstance() {
    	MDialogProgressMonitor dpm = new MDialogProgressMonitor(parentComponent, message, levelCount);
    	dpm.setMillisToDecideToPopup(this.millisToDecideToPopup);
    	dpm.setMillisToPopup(millisToPopup);    	
    	return dpm;
    }
	
    public MProgressMonitor getChild() {		
		return child;
	}

	public int getLevel() {		
		return 0;
	}    
    
    /**
     * Option pane with the single "Cancel" option. isCanceled compares the pane's value against
     * that option.
     */
    private class ProgressOptionPane extends JOptionPane {
        ProgressOptionPane(Object messageList){
            super(messageList,JOptionPane.INFORMATION_MESSAGE,JOptionPane.DEFAULT_OPTION,null,
                MDialogProgressMonitor.this.options,null);
        }

        /**
         * JOptionPane wraps string messages at this many characters per line.
         */
        public int getMaxCharactersPerLineCount(){
            return 60;  
        }

        public JDialog createDialog(Component parentComponent, String title) {
            Frame frameForComponent = JOptionPane.getFrameForComponent(parentComponent);
            final JDialog dialog = new JDialog(frameForComponent, title, false);
            dialog.setModal(modal);
            Container contentPane = dialog.getContentPane();
            contentPane.setLayout(new BorderLayout());
            contentPane.add(this, BorderLayout.CENTER);
            dialog.pack();
            dialog.setLocationRelativeTo(parentComponent);
			
            /*
             * adds the window listener to the dialog
             *-------------------------------------------------------
             */
            dialog.addWindowListener(new WindowAdapter() {
                boolean initialValueSelected = false;
				
                public void windowClosing(WindowEvent we) {
                    // Closing the window counts as pressing Cancel.
                    setValue(options[0]);
                }
				
                public void windowActivated(WindowEvent we) {
                    if (!initialValueSelected) {
                        selectInitialValue();
                        initialValueSelected = true;
                    }
                }
            });
			
            /*
             * closes the dialog once a value is chosen
             *--------------------------------------------------------
             */					
			
            this.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent event) {
                    Object source = event.getSource();
                    String prop = event.getPropertyName();
					
                    // Any chosen value from this pane hides and disposes the dialog. The cancel
                    // state stays readable from the pane's value.
                    if (dialog.isVisible() &&
                        source == ProgressOptionPane.this &&
                        (prop.equals(VALUE_PROPERTY) ||
                         prop.equals(INPUT_VALUE_PROPERTY))) {
                        dialog.setVisible(false);
                        dialog.dispose();
                    }
                }
            });
			
            return dialog;
        }	
    }
	
    /**
     * Disposes the progress monitor. This method can be also used to close the dialog.
     */
    public void close() {
        // Runs on the event dispatch thread, so close may be called from any thread. Clearing
        // dialog, optionPane and shown lets a later show build a new dialog.
        SwingUtilities.invokeLater(
            new Runnable() {
                public void run() {
                    if (dialog != null) {
                        dialog.setVisible(false);
                        dialog.dispose();
                        dialog = null;
                        optionPane = null;
                        progressBars = null;
                        shown = false;		
                    }
                }
            }
            );
    }

    /**
     * Returns true if the user closed the dialog.
     */
    public boolean isCanceled() {
        if (canceled)
            return true;
        if (optionPane == null)
            return false;
        // After close clears optionPane this returns false. setLevelProgress therefore latches the
        // result into canceled.
        final Object v = optionPane.getValue();
        return ((v != null) && (options.length == 1) &&
                (v.equals(options[0])));
    }

    /**
     * Millis between invoking initProgressMonitor() and deciding to show or not show (but later
     * it can be completed, than dialog won't be shown for long processes too.) the dialog.
     * @param l millis between initializing
     */
    public void setMillisToDecideToPopup(int l) {
        this.millisToDecideToPopup = l;
    }	
	
    public int getMillisToDecideToPopup() {
        return millisToDecideToPopup;
    }	
	
    public void setMillisToPopup(int l) {
        this.millisToPopup = l;
    }	
	
    public int getMillisToPopup() {
        return millisToPopup;
    }	

    /**
     * Initializes this progress monitor for work.
     * 
     * @param messageFormat is the message displayed on &quot;the current level&quote; of the progress bar (<code>'%k'</code> is going 
     * to be replaced with the current progress value,
     * <code>'%M'</code> is going to be replaced with the maximum value as in the example below)
     * <pre>
     * initProgressMonitor("Characters %k out of %M.", 0, 84)
     * </pre>
     * Empty string controls that there won't be label for corresponding level. However, the label will be there as an 
     * empty space.
     * 
     * @param min is the minimum progress value
     * @param max maximum progress value
     */
	public void initProgressMonitor(String messageFormat, int min, int max){
		initLevel(messageFormat, min, max, 0);
	}
	
	private void initLevel(String messageFormat, int min, int max, int level){
		// All arrays are allocated once, on the first init of any level. Later inits touch only
		// their own index. Labels are filled only by show.
		if(values == null){
			values = new int[levelCount];
			minimums = new int[levelCount];
			maximums = new int[levelCount];
			lastValues = new int[levelCount];
			increments = new int[levelCount];
			labels = new JLabel[levelCount];
			messages = new String[levelCount];
		}
		
		// The value restarts at 0, not at min. lastValues is kept, but a lower value still forces
		// a redraw.
		values[level] = 0;
		minimums[level] = min;
		maximums[level] = max;
		// Redraw step is about 1% of the range. For 0..1000 it is 10. For 0..84, or an empty or
		// negative range, it is clamped to 1.
		increments[level] = (max-min)/100;
		if(increments[level]<1){
			increments[level]=1;
		}
		messages[level] = messageFormat;
		// Only level 0 restarts the popup timer and clears the cancel latch. Inner levels reuse
		// the top-level start time.
		if(level == 0){
			startTime = System.currentTimeMillis();
			canceled = false;
		}
	}

    /**
     * Updates the current progress.
     * 
     * @param val is the new value of the progress
     */
	public boolean setProgressValue(int val){
		return setLevelProgress(val, 0);
	}
	
    /**
     * Updates to the 'level'th progress
     * 
     * @param val the new progress at level 'level'
     * @param level, the level to be updated
     */
	private boolean setLevelProgress(int val, int level){
		values[level] = val;	
		// Reaching the maximum closes the dialog only on level 0. Inner levels just stay at their
		// maximum.
		if(level == 0 && val >= maximums[0]){
			close();
		}else if(val >= (lastValues[level] + increments[level]) || (val < lastValues[level])){
			lastValues[level] = val;

			if(shown){				
				updateLabel(level);
				JProgressBar[] B = progressBars;
				JProgressBar progressBar = B != null ? B[level] : null;
				if(progressBar != null){
					progressBar.setValue(val);
				}
			}else{
				// After millisToDecideToPopup, the total time is extrapolated linearly. At 600 ms,
				// range 0..100, value 20: 600*100/20 = 3000 >= 2000, so the dialog pops up. With
				// no progress past min it pops up at once.
				long millis = (int)(System.currentTimeMillis()-startTime);
				if(millis >= millisToDecideToPopup){
					int diff = maximums[level] - minimums[level];
					if (val > minimums[level]) {
					  // estimated total time of the level
					  int finish = (int)(millis * diff / (val - minimums[level]));                        
					  if(finish >= millisToPopup){
						show();					    
					  }
					} else {//very soon
					  show();					    
					}
				}
			}
		}		
		// Checked on every call, even when nothing was redrawn. A false result tells the caller to
		// stop.
		if (isCanceled()) {
			canceled = true;
			return false;
		} else
			return true;
	}
	
    /**
     * Returns the global maximum progress value.
     * 
     * @return global maximum value
     */		
	public int getMaximum(){
		return maximums[0];
	}
	
    /**
     * Updates the global maximum progress value.
     * 
     * @param maxvalue, the new maximum value
     */
	public void setMaximum(int maxvalue){
		setLevelMaximum(maxvalue, 0);
	}
	
    /**
     * Updates the maximum progress value for level 'level'.
     * 
     * @param maxvalue, the new maximum value
     * @param level
     */	
	private void setLevelMaximum(int maxvalue, int level){
		// A maximum equal to the current one is ignored. The level-0 close check runs only once
		// the bars exist.
		if(maximums[level] != maxvalue){
			maximums[level] = maxvalue;
			updateLabel(level);
			JProgressBar[] B = progressBars;
			if(B!=null){
				if(B[level] != null){
					B[level].setMaximum(maxvalue);
					if(level==0 && values[0]>=maxvalue){
						close();
					}
				}
			}
		}
	}
	
    /**
     * Shows this dialog
     */
    public void show() {
	    
        // The message comes first, then a label and bar per level. Level levelCount-1 is placed
        // first and level 0 last.
        final Object[] par = new Object[1+2*levelCount+1]; 
        par[0] = message;
		
        // shown and the bar array are set at once on the caller's thread, but the bars are filled
        // later on the event thread. Until then the entries are null, which the update code
        // checks.
        progressBars = new JProgressBar[levelCount];
        shown = true;

        SwingUtilities.invokeLater(
            new Runnable() {
                public void run() {
                    for(int k=0;k<levelCount;k++){
                        progressBars[k] = new JProgressBar();
                        progressBars[k].setMinimum(minimums[k]);
                        progressBars[k].setMaximum(maximums[k]);
                        progressBars[k].setValue(values[k]);	
				    
                        labels[k] = new JLabel();
                        updateLabel(k);
				    
                        par[1+2*(levelCount-1-k)] = labels[k];
                        par[2+2*(levelCount-1-k)] = progressBars[k];
                    }

                    optionPane = new ProgressOptionPane(par);	
				
                    dialog = optionPane.createDialog(parentComponent, "Progress..." );
                    dialog.setVisible(true);
                }
            }
            );
    }
	
    /**
     * Replaces %k with the value and %M with the maximum. Any other "%x" and a trailing '%' are
     * copied unchanged. "Characters %k out of %M." with 12 and 84 gives "Characters 12 out of
     * 84.". This does nothing until show has created the labels.
     */
    private void updateLabel(int level) {
        if (labels != null && labels[level] != null) {
            String s = messages[level];
            StringBuilder sb = new StringBuilder();
            for (int a = 0; a < s.length(); a++) {
                char c = s.charAt(a);
                if (c != '%' || a >= s.length()-1) {
                    sb.append(c);
                } else {
                    c = s.charAt(a + 1);
                    if (c == 'k') {
                        sb.append(values[level]);
                        a++;
                    } else if (c == 'M') {
                        sb.append(maximums[level]);
                        a++;
                    } else {
                        sb.append('%');
                        sb.append(c);
                        a++;
                    }
                }
            }
            labels[level].setText(sb.toString());
        }		
    }
	
    /**
     * Returns true, if the dialog is visible.
     * 
     * @return true, if the dialog is open
     */		
    public boolean isDialogVisible() {
        return dialog != null && dialog.isVisible();
    }	
}
