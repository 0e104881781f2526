// Stand-in for the kd.bos host platform: the level of an operation or validation message.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error,
    Warning
}
