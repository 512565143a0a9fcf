/*
 * Builds codes from a short form of a class name, a second-resolution timestamp and a three-digit
 * random suffix. Both single-code methods give this form, and getClassEncodes builds one prefix
 * and adds distinct suffixes to it.
 */
package edu.bratato.platform.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.springframework.stereotype.Service;

/**
 * generate encoding
 *
 */
@Service
public class EncodingGenerator {

    public String getClassEncode(String className) {
        return getSimpleImplement(className) + genRandom();
    }

    public String getItemEncode(String className) {
        return getSimpleImplement(className) + genRandom();
    }

    public List<String> getClassEncodes(String className, int size) {
        List<String> result = new ArrayList<String>();
        String code = getSimpleImplement(className);
        // The suffix has only 1000 values, 000 to 999, and all codes here share one prefix, so a
        // larger size could never finish; a size of zero or less returns an empty list.
        if (size > 1000)
            throw new IllegalArgumentException("size must not exceed 1000");
        while (result.size() < size) {
            String newCode = code + genRandom();
            if (result.indexOf(newCode) == -1)
                result.add(newCode);
        }
        return result;
    }

    protected String getSimpleImplement(String className) {
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        String formattedDate = format.format(date);
        String shortForm = "";
        //获取其中的大写,识别驼峰
        for (int i = 0; i < className.length(); i++) {
            char c = className.charAt(i);
            if (c >= 'A' && c <= 'Z') {
                shortForm += c;
            }
        }
        // Examples: "OrderItem" gives "OI", and "user" has no capitals and gives "US". "ABCDE" has
        // five capitals and is cut to "ABC", while exactly four capitals, as in "ABCD", are kept.
        // A one-letter class name with no capital leaves the short form empty.
        if (shortForm.length() <= 1 && className.length() >= 2)
            //如果大写字母太少，就使用类名的头两个字母作为编码
            shortForm = className.substring(0, 2).toUpperCase();
        else if (shortForm.length() > 4)
            shortForm = shortForm.substring(0, 3);
        String result = shortForm + formattedDate;
        return result;
    }

    protected String genRandom() {
        Random random = new Random();
        int value = random.nextInt(1000);
        String result = String.valueOf(value);
        // Left-pads to three digits, so 7 becomes "007" and 42 becomes "042".
        switch (result.length()) {
            case 1:
                return "00" + result;
            case 2:
                return "0" + result;

        }
        return result;
    }

}
