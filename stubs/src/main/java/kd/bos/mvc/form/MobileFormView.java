/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.mvc.form;

import kd.bos.form.ClientMethod;

public class MobileFormView extends FormView {
    /** Asks the mobile app to run one of its functions (e.g. scan a QR code). */
    public void callClientAppMethod(ClientMethod method, Object args) {
        clientActions.add(new Object[] {method.getValue(), args});
    }
}
