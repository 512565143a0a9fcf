/*
 * Event kinds a subscription can target; OPERATION_EVENT changes which fields are required.
 */
package edu.bratato.platform.service.omf.subscribe.obj.model;

public enum OmfEventType {
    OBJ_CREATE,
    OBJ_UPDATE,
    OBJ_DELETE,
    OPERATION_EVENT
}
