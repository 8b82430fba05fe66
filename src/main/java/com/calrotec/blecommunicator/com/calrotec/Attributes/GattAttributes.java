package com.calrotec.blecommunicator.com.calrotec.Attributes;

import java.util.HashMap;

/**
 * Names of the format codes of the Characteristic Presentation Format descriptor (0x2904).
 */
public class GattAttributes {

    private static final HashMap<String, String> presentationFormats = new HashMap<>();

    static {
        String[] names = {"Reserved", "Boolean", "unsigned 2-bit integer", "unsigned 4-bit integer",
                "unsigned 8-bit integer", "unsigned 12-bit integer", "unsigned 16-bit integer",
                "unsigned 24-bit integer", "unsigned 32-bit integer", "unsigned 48-bit integer",
                "unsigned 64-bit integer", "unsigned 128-bit integer", "signed 8-bit integer",
                "signed 12-bit integer", "signed 16-bit integer", "signed 24-bit integer",
                "signed 32-bit integer", "signed 48-bit integer", "signed 64-bit integer",
                "signed 128-bit integer", "IEEE-754 32-bit floating point",
                "IEEE-754 64-bit floating point", "IEEE-11073 16-bit SFLOAT",
                "IEEE-11073 32-bit FLOAT", "IEEE-20601 format", "UTF-8 string", "UTF-16 string",
                "Opaque Structure"};
        for (int i = 0; i < names.length; i++) {
            presentationFormats.put(String.valueOf(i), names[i]);
        }
    }

    /**
     * @param formatByteDecimal the format byte as a decimal string, e.g. "4"
     * @return the format name, "Reserved" for codes without one
     */
    public static String lookCharacteristicPresentationFormat(String formatByteDecimal) {
        String name = presentationFormats.get(formatByteDecimal);
        return name == null ? "Reserved" : name;
    }
}
