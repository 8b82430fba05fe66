package com.calrotec.blecommunicator.com.calrotec.Utils;

import java.util.HashMap;

/**
 * Texts of the Report Reference descriptor (0x2908): report ID and report type.
 */
public class ReportAttributes {

    /**
     * Report type shown when the descriptor carries the report ID only.
     */
    public static String REPORT_TYPE = "Not specified";

    private static final HashMap<String, String> reportTypes = new HashMap<>();

    static {
        reportTypes.put("1", "Input Report");
        reportTypes.put("2", "Output Report");
        reportTypes.put("3", "Feature Report");
    }

    /**
     * @param id the ID byte as a signed decimal string
     * @return the ID as an unsigned number, e.g. "-128" gives "128"
     */
    public static String lookupReportReferenceID(String id) {
        return String.valueOf(Integer.parseInt(id) & 0xFF);
    }

    /**
     * @param type the type byte as a signed decimal string
     * @return the report type name, "Reserved" for other values
     */
    public static String lookupReportReferenceType(String type) {
        String name = reportTypes.get(type);
        return name == null ? "Reserved" : name;
    }
}
