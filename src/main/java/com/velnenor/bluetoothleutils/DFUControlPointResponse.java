/*
 * Holds an operation code and a response value from a DFU Control Point response; both are set
 * only by the constructor.
 */
package com.velnenor.bluetoothleutils;

/**
 * Class to represent a DFU Control Point response
 */
public class DFUControlPointResponse {
    private int mOperationCode;
    private int mResponseValue;

    public DFUControlPointResponse(int opCode, int responseValue) {
        mOperationCode = opCode;
        mResponseValue = responseValue;
    }

    public int getOperationCode() {
        return mOperationCode;
    }

    public int getResponseValue() {
        return mResponseValue;
    }
}
