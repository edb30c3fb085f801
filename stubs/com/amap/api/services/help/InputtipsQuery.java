/*
 * Stand-in for the AMap search SDK's InputtipsQuery (com.amap.api:search), whose service cannot be
 * reached here: the keyword to look for.
 */
package com.amap.api.services.help;

public class InputtipsQuery {
    final String keyword;

    /** The city only ranks tips upstream; the table is small, so every city is searched. */
    public InputtipsQuery(String keyword, String city) {
        this.keyword = keyword;
    }
}
