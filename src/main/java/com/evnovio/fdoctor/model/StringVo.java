/*
 * Wraps one string so that lists of them sort by the class's first-character rule, and turns such
 * lists back into plain string arrays. The data is mutable through setData, so changing it while
 * an instance sits in a sorted collection can break that collection's order.
 */
package com.evnovio.fdoctor.model;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

/**
 * Orders by first character: letters, case aside, before other characters. The whole string is
 * compared when the first characters rank alike.
 */
public class StringVo implements Comparable<StringVo>, Serializable {

    private static final long serialVersionUID = 3603867949973886012L;

    private String data;

    public StringVo(String data) {
        super();
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public int compareTo(StringVo another) {
        // Both strings must be non-null and non-empty, since charAt(0) throws otherwise.
        char x = this.data.charAt(0);
        char y = another.data.charAt(0);
        if (x == y) {
            return this.data.compareTo(another.data);
        } else if (isLetter(x) && isLetter(y) && Character.toLowerCase(x) != Character.toLowerCase(y)) {
            return String.valueOf(x).toLowerCase(Locale.ENGLISH).compareTo(String.valueOf(y).toLowerCase(Locale.ENGLISH));
        } else if ((isLetter(x)) && (!isLetter(y))) {
            return -1;
        } else if ((!isLetter(x)) && (isLetter(y))) {
            return 1;
        }
        // Also reached for the same letter in different case. "apple" against "Apple" falls
        // through to a plain compare, where 'A' (65) sorts before 'a' (97).
        return this.data.compareTo(another.data);
    }

    private boolean isLetter(char c) {
        return ((c >= 'A') && (c <= 'Z')) || ((c >= 'a') && (c <= 'z'));
    }

    public static String[] toStringArray(List<StringVo> list) {
        // Stays null for a null or empty list, so callers get null rather than an empty array.
        String[] strArray = null;
        if (list != null && list.size() != 0) {
            strArray = new String[list.size()];
            int i = 0;
            for (StringVo stringVo : list) {
                strArray[i++] = stringVo.getData();
            }
        }
        return strArray;
    }
}
