/*
 * Holds a list of related-word strings in Rows on SuperByteNdData.
 */
package com.lorvotor.trial.netprotocol;

import java.util.ArrayList;

public class SearchRelateWordData extends SuperByteNdData {
    private static final long serialVersionUID = 1L;
    
    public ArrayList<String> Rows;
}
