/*
 * Wraps a FormEntity from a response and defines equality through a text dump. toString prefixes
 * SuperByteNdData's NextUpdateTimeSpan line to the form's ID, Name, Caption and each item's
 * StyleForm text, and equals compares those strings.
 */
package com.lorvotor.trial.netprotocol;

import com.lorvotor.trial.style.form.FormEntity;
import com.lorvotor.trial.style.form.StyleForm;

public class StyleFormData extends SuperByteNdData {
    private static final long serialVersionUID = 1L;

    public FormEntity Form;
    
    /**
     * Fields left out of toString do not count, so subclasses such as NdActionData compare equal
     * whenever form and NextUpdateTimeSpan match, whatever their own Status or Description.
     */
    @Override
    public boolean equals(Object o) {
        boolean is = false;
        
        if (o != null) {
            if (o == this) {
                is = true;
            } else if (o instanceof StyleFormData) {
                StyleFormData other = (StyleFormData) o;
                is = this.toString().equals(other.toString());
            }
        }
        
        return is;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        
        if (Form != null) {
            sb.append("ID: ");
            sb.append(Form.ID);
            sb.append(", ");
            sb.append("Name: ");
            sb.append(Form.Name);
            sb.append(", ");
            sb.append("Caption: ");
            sb.append(Form.Caption);
            sb.append(":\n");
            
            StyleForm sForm;
            // Form.Items must be non-null whenever Form is set; a null item is skipped but still
            // gets a separator, so three items with the middle one null yield two separators.
            int len = Form.Items.size();
            for (int i = 0; i < len; ++i) {
                sForm = Form.Items.get(i);
                if (sForm != null) {
                    sb.append("  ");
                    sb.append(sForm.toString());
                }
                
                if (i < len - 1) {
                    sb.append("=========\n");
                }
            }
        }
        
        return sb.toString();
    }
}
