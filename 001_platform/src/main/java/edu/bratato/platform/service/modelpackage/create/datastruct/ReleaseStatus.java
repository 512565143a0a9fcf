/*
 * Release outcome stored in Header; setMap parses it by exact constant name.
 */
package edu.bratato.platform.service.modelpackage.create.datastruct;

public enum ReleaseStatus {
    ToDo,
    FullSuccess, 
    PartSuccess
}
