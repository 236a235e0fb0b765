/*
 * Maps the lowercased android.os.Build.MODEL to a ModelName by substring match, defaulting to
 * UNKNOWN.
 */
package com.ixveza.teoscontrol;

//A class to handle the different device models
class DeviceModels {
    public enum ModelName {
        UNKNOWN, APPC10DSQ, TEPTX5
    }

    static ModelName CurrentModel() {
        ModelName selectedModel=ModelName.UNKNOWN;
        if (android.os.Build.MODEL.toLowerCase().contains("appc-10dsq") || android.os.Build.MODEL.toLowerCase().contains("teos-book")) {
            selectedModel = ModelName.APPC10DSQ;
        }
        // Checked last, so a model string matching both patterns resolves to TEPTX5.
        if(android.os.Build.MODEL.toLowerCase().contains("tep-tx5")){
            selectedModel = ModelName.TEPTX5;
        }

        return selectedModel;
    }
}
