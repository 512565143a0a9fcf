/*
 * Turns Chinese text into a plain ASCII string of pinyin letters and digits.
 */
package edu.bratato.platform.service.quickstart.components.release.components;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

public class Pinyin4jUtils {

    /**
     * 汉字转为小写无声调拼音(ü写作v)，英文字母和数字原样保留，其他字符去掉。
     * 例如 "订单编号1" -> "dingdanbianhao1"；null 返回 null
     */
    public static String getStringPinYin(String str) {
        if (str == null) {
            return null;
        }
        // Lowercase, no tone marks and v for ü keep the output to ASCII letters, so 绿 gives lv.
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        StringBuilder sb = new StringBuilder();
        for (char c : str.toCharArray()) {
            // ASCII letters keep their case and only pinyin is lowercased: "Ab中" gives "Abzhong".
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
                continue;
            }
            try {
                String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
                // Characters with no reading get null or an empty array and add nothing.
                if (pinyins != null && pinyins.length > 0) {
                    sb.append(pinyins[0]); //多音字取第一个读音
                }
            } catch (Exception e) {
                // 无法转换的字符略过
            }
        }
        // An empty input gives an empty string.
        return sb.toString();
    }
}
