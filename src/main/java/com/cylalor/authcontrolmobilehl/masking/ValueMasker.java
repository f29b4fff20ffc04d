package com.cylalor.authcontrolmobilehl.masking;

public class ValueMasker {

    /**
     * Example: "abcdef" with 2 gives "a b c d ef". Input shorter than totalInputStrength throws.
     */
    public static String maskValue(String maskedValue, int totalInputStrength){
        String valueContainer = "";
        for (int i = 0; i < maskedValue.length() - totalInputStrength; i++) {
            valueContainer += "" + maskedValue.toCharArray()[i] + " ";
        }
        // append the last totalInputStrength characters without spacing
        valueContainer += maskedValue.substring(maskedValue.length() - totalInputStrength);
        return valueContainer;
    }
}
