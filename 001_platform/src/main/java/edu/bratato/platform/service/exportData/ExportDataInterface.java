/*
 * Contract for a spreadsheet exporter: getType names the class category it handles, and exportData
 * writes that class's records to the HTTP response.
 */
package edu.bratato.platform.service.exportData;

import edu.bratato.platform.domain.modeler.valuetype.ClassCategory;
import edu.bratato.platform.service.org.bo.Environment;

import javax.servlet.http.HttpServletResponse;

public interface ExportDataInterface {
    ClassCategory getType();
    void exportData(Environment env, String classname, String attributes, Boolean joinToOneSheet, HttpServletResponse response);
}
