package com.alvator.opc.docprocessor;

/**
 * This class pairs a backtrack with a textual comment about its
 * context.
 */
public class BTInfo {
    /**
     * Both fields are final and stored as given; either may be null, and toString then prints
     * "null".
     */
    public final Backtrack bt;
    public final String info;

    public BTInfo(Backtrack bt, String info) {
        this.bt = bt;
        this.info = info;
    }
    
    public String toString() {
        return "BTInfo("+bt+" "+info+")";
    }

}
