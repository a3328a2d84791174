package beldetia.marvin.common.swing.modules;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;

/**
 * A message above a list of options, one of which the user chooses with radio buttons.
 */
public class MessagePanel extends JPanel {

    private static final long serialVersionUID = -3806785342616962416L;

    private final JRadioButton[] buttons;

    /**
     * @param message the message, may have several lines
     * @param options the texts of the options
     * @param initialValue the option selected first; the first one if it is none of them
     */
    public MessagePanel(String message, String[] options, String initialValue) {
        super(new BorderLayout(0, 10));
        JTextArea text = new JTextArea(message);
        text.setEditable(false);
        text.setOpaque(false);
        add(text, BorderLayout.NORTH);
        JPanel optionPanel = new JPanel(new GridLayout(options.length, 1));
        optionPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        ButtonGroup group = new ButtonGroup();
        buttons = new JRadioButton[options.length];
        for (int i = 0; i < options.length; i++) {
            buttons[i] = new JRadioButton(options[i]);
            group.add(buttons[i]);
            optionPanel.add(buttons[i]);
            buttons[i].setSelected(options[i].equals(initialValue));
        }
        if (group.getSelection() == null && buttons.length > 0) {
            buttons[0].setSelected(true);
        }
        add(optionPanel, BorderLayout.CENTER);
    }

    /**
     * Returns the index of the chosen option.
     */
    public int getSelectedIndex() {
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i].isSelected()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Shows a modal dialog with the message and the options.
     *
     * @param parent the component the dialog belongs to, may be null
     * @param title the title of the dialog
     * @param message the message
     * @param options the texts of the options
     * @param initialValue the option selected first
     * @return the index of the chosen option, or -1 if the dialog was cancelled or closed
     */
    public static int showOptionDialog(Component parent, String title, String message,
                                       String[] options, String initialValue) {
        MessagePanel panel = new MessagePanel(message, options, initialValue);
        int answer = JOptionPane.showConfirmDialog(parent, panel, title,
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        return answer == JOptionPane.OK_OPTION ? panel.getSelectedIndex() : -1;
    }
}
