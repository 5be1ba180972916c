/*
 * Puts a DocumentFilter on the field's own document, so typing, pasting and setText all pass
 * through the same digit filter.
 */
package ru.cynelin.agent.gui;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Text field that takes only the digits 0-9, at most limit of them. Other characters are dropped
 * and input past the limit is cut.
 */
public class LimitDigitalTextField extends JTextField {

    public LimitDigitalTextField(int limit) {
        super(limit);
        ((AbstractDocument) getDocument()).setDocumentFilter(new DocumentFilter() {
            @Override
            public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
                // Insertion is sent to replace with length 0, so both paths share one filter.
                replace(fb, offset, 0, string, attr);
            }

            @Override
            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                String digits = text == null ? "" : text.replaceAll("[^0-9]", "");
                // Room is the limit minus the text that remains after the replaced span is
                // removed. For example, with limit 5 and "1234", selecting "23" and pasting "a789"
                // leaves the digits "789"; room is 5 minus 2, which is 3, so the result is
                // "17894". Math.max keeps room at 0 when the document is already over the limit.
                int room = Math.max(0, limit - (fb.getDocument().getLength() - length));
                if (digits.length() > room) {
                    digits = digits.substring(0, room);
                }
                super.replace(fb, offset, length, digits, attrs);
            }
        });
    }
}
