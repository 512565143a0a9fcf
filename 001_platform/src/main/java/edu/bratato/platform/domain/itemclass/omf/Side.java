/*
 * Two relation ends; another() maps Left to Right and Right to Left.
 */
package edu.bratato.platform.domain.itemclass.omf;

/**
 * 关系两端枚举
 */
public enum Side {
    Left,
    Right;

    public Side another() {
        return this.equals(Right) ?  Left : Right;
    }
}
