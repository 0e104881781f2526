// Stand-in for the kd.bos host platform: pinyin spellings of Chinese text.
package kd.bos.lang;

import java.io.UnsupportedEncodingException;

public class HZPinyin {

    public static String getFullSpell(String text, String separator) throws UnsupportedEncodingException {
        throw new UnsupportedOperationException("issue 9: Yunzhijia sync (pinyin)");
    }

    public static String getFirstSpell(String text) {
        throw new UnsupportedOperationException("issue 9: Yunzhijia sync (pinyin)");
    }
}
