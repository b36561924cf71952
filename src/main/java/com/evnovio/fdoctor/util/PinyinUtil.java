/*
 * Shortens text to pinyin initials with pinyin4j: each char above 128 becomes the first letter of
 * its first reading, and other chars are kept. For example, "张a" becomes "za". A null input, or a
 * format error from pinyin4j, yields null.
 */
package com.evnovio.fdoctor.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public final class PinyinUtil {
    private PinyinUtil() {
    }

    /**
     * 只输出每个汉字第一个拼音字母
     * 
     * @param sourceStr
     * @return String
     */
    public static String converterToPinYin(String sourceStr) {
        if(sourceStr == null) {
            return null;
        }
        
        // Built by string concatenation, one char per step, so the output has the same length as
        // the input.
        String result = "";
        char[] srcChar = sourceStr.toCharArray();
        // 汉语拼音格式化输出类
        HanyuPinyinOutputFormat hanYuPinYinFormat = new HanyuPinyinOutputFormat();
        try {
            for (int i = 0; i < srcChar.length; i++) {
                // 如果字符是中文,则将中文转为汉语拼音
                if (srcChar[i] > 128) {
                    // 转成汉语拼音
                    String[] strHanYuPinYin = PinyinHelper.toHanyuPinyinStringArray(srcChar[i], hanYuPinYinFormat);
                    // For a character with several readings, only the first in the returned array
                    // is used.
                    if (strHanYuPinYin != null && strHanYuPinYin.length > 0) {
                        // 只取一个首字母
                        result += strHanYuPinYin[0].charAt(0);
                    } else {
                        // 没有拼音的非ASCII字符原样保留
                        result += srcChar[i];
                    }
                } else {
                    // 如果字符不是中文,则不转换
                    result += srcChar[i];
                }
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            e.printStackTrace();
            // A format error discards any partial result; nothing is returned but null.
            return null;
        }
        return result;
    }
}
