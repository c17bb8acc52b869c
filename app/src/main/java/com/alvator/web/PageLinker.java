package com.alvator.web;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Generates a set of links so that users can traverse search result pages and pass in search criteria.
 */
public class PageLinker implements IPageLinker {
  /**
   * Also serves as the array type for toArray, so an empty result is this same shared array.
   */
  public Link[] NO_LINKS = new Link[0];
  /**
   * One shared instance is added for every gap, so callers must not mutate it.
   */
  public Link   DOTS = new Link("...", null, false);
  public static final int MAX_CONSECUTIVE = 10;

  /**
   * Generate a set of text/links to display in a page.
   * @param p_CurPage current page (1 is first page).
   * @param p_Pages total number of pages.
   * @param p_URLPattern pattern of URL that is turned into link.  Must use parameter {0} as the argument to change for page selected,
   *   for example, link.jsp?start=\{0}.
   * @return array of links for the page range.  For example, if user is on page 10 out of 100
   *   pages, this returns an array of links like:
   *     (prev, 1, ..., 6, 7, 8, 9, 10, 11, 12, 13, ..., 100, next)
   */
  public Link[] generatePageLinks(int p_CurPage, int p_Pages, String p_URLPattern) {
    // validate arguments.
    if(p_CurPage<0) throw new IllegalArgumentException("currentPage<0");
    if(p_Pages<0) throw new IllegalArgumentException("pageCount<0");
    // A current page beyond the count is rejected only when there are pages.
    if(p_CurPage>p_Pages && p_Pages>0) throw new IllegalArgumentException("currentPage > pageCount");
    // With zero or one page no navigation is produced.
    if(p_Pages<=1) return NO_LINKS;

    // generate links.
    List<Link> ret = new ArrayList<Link>();
    // generate ( prev ...
    if(p_CurPage>1) ret.add(new Link ("prev", substitute(p_URLPattern, p_CurPage, p_CurPage - 1), false));
    ret.add(new Link("1", substitute(p_URLPattern, p_CurPage, 1), p_CurPage==1));

    // if total number of links is <= MAX_CONSECUTIVE, construct list of links kind of like this:
    // 1 2 3 4 5 6 7 8 9 10
    //              *
    if(p_Pages <= MAX_CONSECUTIVE){
      // Page 1 and the last page are added outside this loop, so it covers only 2 to p_Pages-1.
      for(int i = 2; i<p_Pages; i++){
        ret.add(new Link(String.valueOf(i), substitute(p_URLPattern, p_CurPage, i), p_CurPage==i));
      }
    }
    // otherwise show the first page, a run of MAX_CONSECUTIVE - 2 pages around the current page and the last page,
    // with ... wherever pages are skipped.
    else{
      // compute first page of the run.
      int leftPage = p_CurPage - MAX_CONSECUTIVE/2 + 1;
      // Keeps the run from overlapping page 1.
      if(leftPage<2) leftPage = 2;
      // Keeps the run from reaching the last page; for page 99 of 100, leftPage becomes 92, giving
      // 92 to 99.
      if(leftPage+MAX_CONSECUTIVE - 2 > p_Pages) leftPage = p_Pages - MAX_CONSECUTIVE + 2;

      // Adds dots only when pages between 1 and leftPage are skipped.
      if(leftPage > 2) ret.add(DOTS);
      for(int i = leftPage; i<leftPage+MAX_CONSECUTIVE - 2; i++){
        ret.add(new Link(String.valueOf(i), substitute(p_URLPattern, p_CurPage, i), p_CurPage==i));
      }
      // Adds dots only when pages between the run and the last page are skipped.
      if(leftPage+MAX_CONSECUTIVE - 2 < p_Pages) ret.add(DOTS);
    }
    ret.add(new Link(String.valueOf(p_Pages), substitute(p_URLPattern, p_CurPage, p_Pages), p_CurPage==p_Pages));

    // ... next )
    if(p_CurPage<p_Pages) ret.add(new Link("next", substitute(p_URLPattern, p_CurPage, p_CurPage + 1), false));

    return ret.toArray(NO_LINKS);
  }

  private static String substitute(String p_URLPattern, int p_CurPage, int p_Page){
    // The #-pattern stops MessageFormat grouping numbers, so 1000 is written as 1000, not 1,000.
    String format = p_URLPattern.replace("{0}", "{0,number,#}");

    // The current page gets a null link, so it is not clickable.
    if(p_CurPage == p_Page) return null;
    else return MessageFormat.format(format, p_Page);
  }

}
