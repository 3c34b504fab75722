/*
 * Adds NextUpdateTimeSpan to BaseNdData; toString prints only that field on one line, which
 * StyleFormData.toString builds on.
 */
package com.lorvotor.trial.netprotocol;

public class SuperByteNdData extends BaseNdData {
    private static final long serialVersionUID = 1L;
    
    public int NextUpdateTimeSpan;
    
    @Override
    public String toString() {
        return "NextUpdateTimeSpan: " + NextUpdateTimeSpan + "\n";
    }
}
