/*
 * Struts dispatch action in this package, declaring no handlers itself.
 */
package mivovan.ict.dx.mms;

import org.apache.struts.actions.DispatchAction;

public class SendMMSAction extends DispatchAction {

}
