package com.belranor.ubicc.entity;

/**
 * A forum post: its subject, its formatted time and its text as HTML.
 */
public class NewsPost {
    private String subject;
    private String time;
    private String html;

    public NewsPost(String subject, String time, String html) {
        this.subject = subject;
        this.time = time;
        this.html = html;
    }

    public String getSubject() {
        return subject;
    }

    public String getTime() {
        return time;
    }

    public String getHtml() {
        return html;
    }
}
