/*
 * Builds two lookup tables that turn an enum constant's ordinal into a small case number for
 * switch statements, filled once when the class is initialized.
 */
package app.purchase.sync;

import com.talvotix.sdk.handler.PurchaseVerificationResultCode;
import com.talvotix.sdk.handler.RepeatState;

/**
 * Ordinal-to-case tables used by switches over [PurchaseVerificationResultCode] and [RepeatState].
 */
public abstract class ResultCodeMaps {
    /**
     * Indexed by PurchaseVerificationResultCode ordinal: Success gives 1, InvalidPurchase 2 and
     * DoesntSupport 3, while any other constant keeps the default 0.
     */
    public static final int[] RESULT_CODE_CASES;
    public static final int[] REPEAT_STATE_CASES;

    static {
        int[] resultCodes = new int[PurchaseVerificationResultCode.values().length];
        // Each assignment is guarded so that a constant missing from the enum at run time leaves
        // its slot at 0 instead of failing class initialization.
        try {
            resultCodes[PurchaseVerificationResultCode.Success.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            resultCodes[PurchaseVerificationResultCode.InvalidPurchase.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            resultCodes[PurchaseVerificationResultCode.DoesntSupport.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        RESULT_CODE_CASES = resultCodes;

        int[] repeatStates = new int[RepeatState.values().length];
        try {
            repeatStates[RepeatState.Retry.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            repeatStates[RepeatState.Wait.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            repeatStates[RepeatState.Finish.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        REPEAT_STATE_CASES = repeatStates;
    }
}
