/*
 * Plain data for an image anchored between two cells; getMap flattens it into string values keyed
 * by name.
 */
package com.alvator.opc.xls;

import java.util.HashMap;
import java.util.Map;

public class TwoCellAnchor {

    public Map<String, String> getMap() {
        // relId must be set and not blank, otherwise this throws; gid is stored as is, so a null
        // gid gives a null map value.
        if (relId == null || relId.trim().length() == 0) throw new IllegalStateException("No relId");
        Map<String, String> res = new HashMap<>();
        // topLeft and bottomRight must be non-null, or this throws NullPointerException.
        res.put("fromCol", String.valueOf(topLeft.x));
        res.put("fromRow", String.valueOf(topLeft.y));
        res.put("toCol", String.valueOf(bottomRight.x));
        res.put("toRow", String.valueOf(bottomRight.y));
        res.put("gid", gid);
        res.put("relId", String.valueOf(relId));
        res.put("x", String.valueOf(x));
        res.put("y", String.valueOf(y));
        res.put("width", String.valueOf(width));
        res.put("height", String.valueOf(height));
        return res;
    }

    public Location topLeft, bottomRight;
    public long x, y, width, height;
    public String imageLocation;
    public String relId;
    public String gid;
}
