/*
 * Another KeyOadError variant, differing from its siblings only in its toString label.
 */
package ble.cliq.keyerror.oad;

public class InitOadError extends KeyOadError {
    static {
        OadErrorType emptyType = OadErrorType.UNKNOWN;
    }


    @Override
    public String toString() {
        return "BleCliqKeyInitOadError{" +
                "type=" + this.getType() +
                '}';
    }
}
