// Stand-in for the kd.bos host platform: pinyin spellings of Chinese text (by pinyin4j).
package kd.bos.lang;

import java.io.UnsupportedEncodingException;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class HZPinyin {

    // The full spelling: each Chinese character's first reading (lower case, no tones), the syllables joined by the
    // separator; other characters as they are.
    public static String getFullSpell(String text, String separator) throws UnsupportedEncodingException {
        return spell(text, separator, false);
    }

    // The first letter of each Chinese character's reading; other characters as they are.
    public static String getFirstSpell(String text) {
        return spell(text, "", true);
    }

    private static String spell(String text, String separator, boolean firstLetters) {
        if (text == null) {
            return null;
        }
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        StringBuilder spell = new StringBuilder();
        boolean lastSyllable = false;
        for (char c : text.toCharArray()) {
            String[] readings;
            try {
                readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
            boolean syllable = readings != null && readings.length > 0;
            if (syllable && lastSyllable) {
                spell.append(separator);
            }
            spell.append(!syllable ? String.valueOf(c) : firstLetters ? readings[0].substring(0, 1) : readings[0]);
            lastSyllable = syllable;
        }
        return spell.toString();
    }
}
