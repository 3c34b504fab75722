/*
 * Plain serializable envelope: status text, numeric status code, description and the Output
 * payload kept as a JSON string.
 */
package com.lorvotor.trial.netprotocol;

import java.io.Serializable;

public class BaseData implements Serializable {
    public String Status;
    public int StatusCode;
    public String StatusDescription;
    public String Output;
    
}
