/*
 * Static helpers that store field names in a node's user property as one comma-joined string and
 * parse that string back into a set or a list. Both the set pair and the list pair use the same
 * format: {"a","b"} is stored as "a,b", and on reading, empty pieces such as the middle one in
 * "a,,b" are skipped.
 */
package com.alvator.ensemble.canvas;

import com.alvator.arch.StringUtil;
import com.alvator.canvas.graph.Node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class GOUtil
{
  public static void setDiscardSet(Node n, String ppname, Set<String> fields)
  {
    // An empty collection stores the empty string, and the getters read that back as an empty
    // collection.
    StringBuilder b = new StringBuilder();
    for (Iterator<String> it = fields.iterator(); it.hasNext();)
    {
      String f = it.next();
      b.append(f);
      if (it.hasNext())
        b.append(',');
    }
    n.setUserProperty(ppname, b.toString());
  }


  public static Set<String> getDiscardSet(Node n, String ppname)
  {
    String p = n.getUserProperty(ppname);
    // Empty pieces from doubled or trailing commas are dropped. Because the result is a HashSet,
    // duplicates collapse and the order is lost.
    if (StringUtil.notEmpty(p))
    {
      Set<String> s = new HashSet<String>();
      for (String f : p.split(","))
        if (StringUtil.notEmpty(f))
          s.add(f);
      return s;
    }
    else
      return Collections.emptySet();
  }


  public static void setOrderList(Node n, String ppname, List<String> fields)
  {
    StringBuilder b = new StringBuilder();
    for (Iterator<String> it = fields.iterator(); it.hasNext();)
    {
      String f = it.next();
      b.append(f);
      if (it.hasNext())
        b.append(',');
    }
    n.setUserProperty(ppname, b.toString());
  }


  public static List<String> getOrderList(Node n, String ppname)
  {
    String p = n.getUserProperty(ppname);
    // Unlike the set, the list keeps both order and duplicates. An empty property gives an
    // immutable empty list.
    if (StringUtil.notEmpty(p))
    {
      List<String> s = new ArrayList<String>();
      for (String f : p.split(","))
        if (StringUtil.notEmpty(f))
          s.add(f);
      return s;
    }
    else
      return Collections.emptyList();
  }
}
