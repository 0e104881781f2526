// Stand-in for the kd.bos host platform: the languages a text can be kept in.
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US
}
