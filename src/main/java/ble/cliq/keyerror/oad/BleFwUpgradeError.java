/*
 * KeyOadError variant whose only addition is its own toString label; type, equality and hashing
 * come from the base class.
 */
package ble.cliq.keyerror.oad;

public class BleFwUpgradeError extends KeyOadError {

    static {
        OadErrorType emptyType = OadErrorType.UNKNOWN;
    }


    @Override
    public String toString() {
        return "BleCliqKeyBleFwUpgradeError{" +
                "type=" + this.getType() +
                '}';
    }
}
