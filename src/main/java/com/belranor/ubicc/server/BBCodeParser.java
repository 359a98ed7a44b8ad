/*
 * Applies a fixed list of regex rewrites in order, each to the whole result of the one before, and
 * returns the last result.
 */
package com.belranor.ubicc.server;

import java.util.regex.Pattern;

/**
 * Turns forum BBCode into HTML. The forum marks each tag of a post with the post's uid, e.g.
 * "[b:1x2y]bold[/b:1x2y]" or "[url=http://a.example:1x2y]a link[/url:1x2y]".
 */
public class BBCodeParser {

    public static String translateBBcodeToHtml(String text, String bbcodeUid) {
        // Quoted so the uid matches literally; every tag rule needs it, so a tag with another uid
        // or with none stays as it is.
        String uid = ":" + Pattern.quote(bbcodeUid);
        // For example [b:1x2y]hi[/b:1x2y] takes an empty string or / as $1 and b as $2, giving
        // <b>hi</b>. Closing list tags carry :u or :o before the uid, which picks </ul> or </ol>.
        String[][] rules = {
                {"\\[(/?)(b|i|u)" + uid + "\\]", "<$1$2>"},
                {"\\[url" + uid + "\\](.*?)\\[/url" + uid + "\\]", "<a href=\"$1\">$1</a>"},
                {"\\[url=(.*?)" + uid + "\\](.*?)\\[/url" + uid + "\\]", "<a href=\"$1\">$2</a>"},
                {"\\[img" + uid + "\\](.*?)\\[/img" + uid + "\\]", "<img src=\"$1\">"},
                {"\\[quote=(?:&quot;|\")(.*?)(?:&quot;|\")" + uid + "\\]", "<blockquote><b>$1 wrote:</b><br>"},
                {"\\[quote" + uid + "\\]", "<blockquote>"},
                {"\\[/quote" + uid + "\\]", "</blockquote>"},
                {"\\[list" + uid + "\\]", "<ul>"},
                {"\\[list=1" + uid + "\\]", "<ol>"},
                {"\\[/list:u" + uid + "\\]", "</ul>"},
                {"\\[/list:o" + uid + "\\]", "</ol>"},
                {"\\[\\*" + uid + "\\]", "<li>"},
                {"\\[/\\*:m" + uid + "\\]", "</li>"},
                {"\n", "<br>"},
        };
        String html = text;
        for (String[] rule : rules) {
            html = Pattern.compile(rule[0], Pattern.DOTALL).matcher(html).replaceAll(rule[1]);
        }
        return html;
    }
}
