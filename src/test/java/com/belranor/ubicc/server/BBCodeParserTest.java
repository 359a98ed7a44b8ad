/*
 * Checks that BBCodeParser turns BBCode into HTML only for tags marked with the given post uid,
 * here "3k2j", covering styles, links, images, quotes, lists and line breaks.
 */
package com.belranor.ubicc.server;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BBCodeParserTest {

    private static String html(String bbcode) {
        return BBCodeParser.translateBBcodeToHtml(bbcode, "3k2j");
    }

    @Test
    public void styleTagsOfThePostBecomeHtml() {
        assertEquals("<b>bold</b> <i>it</i> <u>under</u>", html("[b:3k2j]bold[/b:3k2j] [i:3k2j]it[/i:3k2j] [u:3k2j]under[/u:3k2j]"));
    }

    @Test
    public void linksAndImagesBecomeAnchorsAndImages() {
        assertEquals("<a href=\"http://a.example\">http://a.example</a>", html("[url:3k2j]http://a.example[/url:3k2j]"));
        assertEquals("see <a href=\"http://b.example/x\">the page</a>", html("see [url=http://b.example/x:3k2j]the page[/url:3k2j]"));
        assertEquals("<img src=\"http://c.example/i.png\">", html("[img:3k2j]http://c.example/i.png[/img:3k2j]"));
    }

    @Test
    public void quotesAndListsKeepTheirStructure() {
        // The quoted author arrives HTML-escaped, as &quot;Ann&quot;, and becomes a bold "Ann
        // wrote:" header.
        assertEquals("<blockquote><b>Ann wrote:</b><br>hi</blockquote>", html("[quote=&quot;Ann&quot;:3k2j]hi[/quote:3k2j]"));
        assertEquals("<blockquote>hi</blockquote>", html("[quote:3k2j]hi[/quote:3k2j]"));
        assertEquals("<ul><li>one</li><li>two</li></ul>", html("[list:3k2j][*:3k2j]one[/*:m:3k2j][*:3k2j]two[/*:m:3k2j][/list:u:3k2j]"));
        assertEquals("<ol><li>one</li></ol>", html("[list=1:3k2j][*:3k2j]one[/*:m:3k2j][/list:o:3k2j]"));
    }

    @Test
    public void tagsOfAnotherPostAndLineBreaks() {
        // Tags with another uid stay as text, while the newline still becomes <br>.
        assertEquals("[b:zzzz]no[/b:zzzz]<br>next", html("[b:zzzz]no[/b:zzzz]\nnext"));
    }
}
