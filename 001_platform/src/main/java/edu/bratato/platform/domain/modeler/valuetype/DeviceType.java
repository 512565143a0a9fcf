package edu.bratato.platform.domain.modeler.valuetype;

/**
 * 视图客户端(设备)类型, default actPc. Persisted and compared by name, and bound from requests
 * such as devices/actPc; the values are the ones MetaViewBO documents for its API.
 */
public enum DeviceType {
    actPc,
    actIpad,
    actIpadH,
    actPhone,
    actPhoneH
}
