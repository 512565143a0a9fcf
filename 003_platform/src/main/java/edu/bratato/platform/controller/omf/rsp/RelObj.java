/*
 * Mutable holder pairing a left object and a right object with the relation object linking them.
 * All three are untyped so any value can be carried.
 */
package edu.bratato.platform.controller.omf.rsp;

public class RelObj {
    Object leftObj;
    Object rightObj;
    Object relationObj;

    public Object getLeftObj() {
        return leftObj;
    }

    public void setLeftObj(Object leftObj) {
        this.leftObj = leftObj;
    }

    public Object getRightObj() {
        return rightObj;
    }

    public void setRightObj(Object rightObj) {
        this.rightObj = rightObj;
    }

    public Object getRelationObj() {
        return relationObj;
    }

    public void setRelationObj(Object relationObj) {
        this.relationObj = relationObj;
    }
}
