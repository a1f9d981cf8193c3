// Stand-in for the host platform's validation message level (kd.bos API); not the real platform.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error
}
